// Plain stand-in for the Unisound speech SDK's SpeechUnderstander (com.unisound.client), which can't be had here.
// There is no microphone and no recognition cloud: what the user says is a small text file, named by the system
// property unisound.speech.file (default stubs/com/unisound/client/speech.txt). start() "hears" it a character
// each 100 ms, on the main thread: event 1101 (speech begins), then per character event 1122 (volume, option 1045)
// and a result 1201 {"net_asr":[{"result_type":"partial","recognition_result":<the text heard so far>}]}, then
// event 1103 (speech ends). stop() ends listening: event 1102, the "full" result of what was heard, event 1108
// (recognition ends). cancel() drops the session without a result. With nothing to hear, onError reports it.
package com.unisound.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeechUnderstander {
    private static final int STEP_MS = 100;
    private static final int RESULT_NET = 1201;
    private static final int EVENT_SPEECH_START = 1101;
    private static final int EVENT_RECORDING_STOP = 1102;
    private static final int EVENT_SPEECH_END = 1103;
    private static final int EVENT_RECOGNITION_END = 1108;
    private static final int EVENT_VOLUME = 1122;
    private static final int OPTION_VOLUME = 1045;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object> options = new HashMap<>();
    private SpeechUnderstanderListener listener;
    private String speech = "";
    private int heard;
    private boolean listening;

    private final Runnable hear = new Runnable() {
        @Override
        public void run() {
            if (!listening) {
                return;
            }
            if (heard < speech.length()) {
                char c = speech.charAt(heard++);
                options.put(OPTION_VOLUME, 30 + c % 60);
                listener.onEvent(EVENT_VOLUME, 0);
                listener.onResult(RESULT_NET, result("partial", speech.substring(0, heard)));
                handler.postDelayed(this, STEP_MS);
            } else {
                listener.onEvent(EVENT_SPEECH_END, 0);
            }
        }
    };

    public SpeechUnderstander(Context context, String appKey, String secret) {
    }

    public void setOption(int key, Object value) {
        options.put(key, value);
    }

    public Object getOption(int key) {
        return options.get(key);
    }

    public void setListener(SpeechUnderstanderListener listener) {
        this.listener = listener;
    }

    /** Always ready: 0. */
    public int init(String jsonConfig) {
        return 0;
    }

    public void start() {
        handler.removeCallbacks(hear);
        String text = read();
        speech = text == null ? "" : text.trim();
        heard = 0;
        if (speech.isEmpty()) {
            listening = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(-30002, "no speech");
                }
            });
            return;
        }
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listening) {
                    listener.onEvent(EVENT_SPEECH_START, 0);
                    hear.run();
                }
            }
        });
    }

    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        handler.removeCallbacks(hear);
        final String said = speech.substring(0, heard);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(EVENT_RECORDING_STOP, 0);
                listener.onResult(RESULT_NET, result("full", said));
                listener.onEvent(EVENT_RECOGNITION_END, 0);
            }
        });
    }

    public void cancel() {
        listening = false;
        handler.removeCallbacks(hear);
    }

    private static String result(String type, String text) {
        try {
            return new JSONObject().put("net_asr", new JSONArray().put(new JSONObject()
                    .put("result_type", type).put("recognition_result", text))).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read() {
        File file = new File(System.getProperty("unisound.speech.file", "stubs/com/unisound/client/speech.txt"));
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

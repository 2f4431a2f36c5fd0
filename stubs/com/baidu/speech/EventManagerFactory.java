// Plain stand-in for the Baidu speech SDK's EventManagerFactory (com.baidu.speech), which can't be had here
// (its recognition is an outside service). create(context, "asr") gives a recognizer that takes the command
// "asr.start" with JSON params whose "infile" names the audio: "#pkg.Class.method()" (a static method giving an
// InputStream, called as the SDK calls it) or a file path. The speech in this stand-in's audio is its text: the
// audio's bytes read as UTF-8. On a worker thread it reads the whole stream, then, on the main thread, tells the
// listeners "asr.partial" with {"results_recognition":[text],"best_result":text,"result_type":"final_result"} and
// "asr.finish" with {"error":0,...}; audio that can't be read gives "asr.finish" with error 3, and audio without
// words (empty, or bytes that are not UTF-8 text) error 7 ("no match"), as the SDK numbers them.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            return null;
        }
        return new Recognizer();
    }

    private static final class Recognizer implements EventManager {
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void registerListener(EventListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if (!"asr.start".equals(name)) {
                return;
            }
            final String infile;
            try {
                infile = new JSONObject(params == null ? "{}" : params).optString("infile", null);
            } catch (JSONException e) {
                finish(3, "bad params: " + e.getMessage());
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recognize(infile);
                }
            }, "asr-stand-in").start();
        }

        private void recognize(String infile) {
            byte[] audio;
            try {
                InputStream in = open(infile);
                try {
                    audio = readAll(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                finish(3, "audio error: " + e);
                return;
            }
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(audio)).toString().trim();
            } catch (CharacterCodingException e) {
                text = "";
            }
            if (text.isEmpty()) {
                finish(7, "No recognition result match");
                return;
            }
            try {
                JSONObject result = new JSONObject();
                result.put("results_recognition", new JSONArray().put(text));
                result.put("best_result", text);
                result.put("result_type", "final_result");
                post("asr.partial", result.toString());
            } catch (JSONException e) {
                finish(3, e.getMessage());
                return;
            }
            finish(0, "Speech Recognize success.");
        }

        /** "#pkg.Class.method()": the static method's stream; else the file at that path. */
        private static InputStream open(String infile) throws Exception {
            if (infile == null || infile.isEmpty()) {
                throw new IOException("no infile");
            }
            if (infile.startsWith("#")) {
                String call = infile.substring(1).replace("()", "");
                int dot = call.lastIndexOf('.');
                Method method = Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1));
                InputStream in = (InputStream) method.invoke(null);
                if (in == null) {
                    throw new IOException(infile + " gave no stream");
                }
                return in;
            }
            return new FileInputStream(infile);
        }

        /** Reads to the end; a read of 0 bytes (a paced stream ahead of its clock) is tried again. */
        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private void finish(int error, String desc) {
            try {
                JSONObject result = new JSONObject();
                result.put("error", error);
                result.put("sub_error", error == 0 ? 0 : error * 1000 + 1);
                result.put("desc", desc);
                post("asr.finish", result.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void post(final String name, final String params) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onEvent(name, params, null, 0, 0);
                    }
                }
            });
        }
    }
}

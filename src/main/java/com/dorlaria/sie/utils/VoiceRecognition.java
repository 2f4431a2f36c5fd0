/*
 * Wraps a SpeechUnderstander engine for speech recognition. The constructor sets engine options,
 * registers a listener and initializes the engine. Engine events update the status field and are
 * passed on to the callback as recording start, volume, partial text and end of recognition.
 * start() reads the status to stop or cancel a session still in progress before starting the
 * engine again, so status must follow the engine's events.
 */
package com.dorlaria.sie.utils;

import android.content.Context;

import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import org.json.JSONObject;

public class VoiceRecognition {

    private SpeechUnderstander mUnderstander;
    /**
     * Status is written only by the engine listener and by start(). stop() and cancel() leave it
     * unchanged, and it changes later when the engine reports events.
     */
    private AsrStatus statue = AsrStatus.idle;
    private OnVoiceRecognizeCallBack mCallBack;


    /**
     * callBack must not be null, because every listener path calls it without a check.
     */
    public VoiceRecognition(final Context context, OnVoiceRecognizeCallBack callBack) {
        mCallBack = callBack;
        mUnderstander = new SpeechUnderstander(context, "YOUR_APP_KEY",
                "YOUR_APP_SECRET");
        mUnderstander.setOption(1008, "general");
        mUnderstander.setOption(1020, false);
        mUnderstander.setListener(new SpeechUnderstanderListener() {
            @Override
            public void onResult(int i, String s) {
                // Only result code 1201 is handled. The first entry of net_asr is read, and its
                // text is passed on only when result_type is "partial", so other result types are
                // dropped. If parsing fails, an empty string is delivered.
                if (i == 1201) {
                    try {
                        JSONObject result = new JSONObject(s);
                        JSONObject item = result.getJSONArray("net_asr").getJSONObject(0);
                        String resultType = item.getString("result_type");
                        if (resultType.equals("partial")) {
                            mCallBack.onResultNet((String) item.get("recognition_result"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCallBack.onResultNet("");
                    }
                }
            }

            @Override
            public void onEvent(int event, int ret) {
                switch (event) {
                    case 1101:    //检测到用户的已经开始说话
                        statue = AsrStatus.recording;
                        mCallBack.onRecordingStart();
                        break;
                    case 1103:     //检测到用户的已经停止说话
                        // stop() only asks the engine to stop. The status moves on when the engine
                        // sends its next events.
                        stop();
                        break;
                    case 1102:
                        statue = AsrStatus.recognizing;
                        break;
                    case 1108:       //识别结束
                    case 1119:       //识别结束
                        statue = AsrStatus.idle;
                        mCallBack.onRecognzeEnd();
                        break;
                    case 1122: //录音音量变化回调
                        // The volume is read back from an engine option, not from the event's ret
                        // argument.
                        int volume = (int) mUnderstander.getOption(1045);
                        mCallBack.onVolumeChange(volume);
                        break;
                }
            }

            @Override
            public void onError(int i, String s) {
                // Errors are reported as the end of recognition, so callers get the same signal as
                // when recognition finishes normally.
                mCallBack.onRecognzeEnd();
            }
        });
        mUnderstander.init("");
    }

    public void start() {
        if (statue == AsrStatus.recording) {    //正在录音，先停止，然后重新开始录音
            stop();
        } else if (statue == AsrStatus.recognizing) {
            cancel();
            statue = AsrStatus.idle;
        }
        mUnderstander.start();
    }

    public void stop() {
        if (mUnderstander != null) {
            mUnderstander.stop();
        }
    }

    public void cancel() {
        if (mUnderstander != null) {
            mUnderstander.cancel();
        }
    }

    // 名称      状态
    enum AsrStatus {
        idle,      //引擎空闲
        recording, //正在录音
        recognizing, //正在识别
    }

    /**
     * The listener calls these methods on the engine's callback path. In the shown code,
     * onRecordingStart, onVolumeChange, onResultNet and onRecognzeEnd are the ones invoked.
     */
    public interface OnVoiceRecognizeCallBack {
        void onRecordingStart();        //正在说话

        void onVolumeChange(int vol);   //音量变化

        void onRecordingStop();         //停止说话

        void onResultNet(String result); //识别结果

        void onRecognzeEnd();           //识别结束

    }
}

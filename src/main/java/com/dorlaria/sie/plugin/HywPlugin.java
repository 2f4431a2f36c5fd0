/*
 * Cordova plugin that gives the web layer three actions: OCR of a photo, voice input and playing a
 * sound. OCR works in two stages: the first call fetches an access token and then opens the OCR
 * camera screen, which writes the photo to FileUtil's shared path, and onActivityResult then
 * recognizes that image. Later calls skip the token step, because hasGotToken stays true once set.
 * Each execute call replaces the stored callbackContext, so asynchronous results go to the most
 * recent caller, and an overlapping request takes over the reply meant for an earlier one.
 */
package com.dorlaria.sie.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.sie.activity.VoiceWindow;
import com.dorlaria.sie.ocr.FileUtil;
import com.dorlaria.sie.ocr.RecognizeService;
import com.dorlaria.sie.utils.MediaPlayerUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class HywPlugin extends CordovaPlugin {
    public static final String PLUGIN_ACTION_GET_OCR = "ocr";
    public static final String PLUGIN_ACTION_GET_VOICEINPUT = "voiceInput";

    /**
     * Callback of the latest execute call; the voice, token, OCR and play paths all share it, so
     * it is valid only for the most recent request.
     */
    CallbackContext callbackContext = null;

    private static final int REQUEST_CODE_VOICE = 106;
    /**
     * onActivityResult acts only on this code together with RESULT_OK, so a cancelled capture gets
     * no reply.
     */
    private static final int REQUEST_CODE_GENERAL = 105;


    /**
     * Set after the first successful token fetch and never reset; until then, every ocr call
     * repeats the token request.
     */
    private boolean hasGotToken = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {
            this.callbackContext = callbackContext;
            // Action names are matched without regard to case, so "OCR" and "ocr" both start
            // recognition.
            if (action.equalsIgnoreCase(PLUGIN_ACTION_GET_OCR)) {
                if (!hasGotToken) {
                    // On success the token callback opens the camera itself, so the first ocr call
                    // needs no second invocation.
                    initAccessToken();

                } else {
                    toOcrCameraScan();
                }
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_GET_VOICEINPUT)) {
                doVoice();
            }else if(ACTION_PLAY.equalsIgnoreCase(action)){
                play(args);
            } else {
                return false;
            }

        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
        // Returns false for unrecognized actions so Cordova reports them as invalid, and
        // exceptions are reported through error.
        return true;
    }


    private void doVoice() {
        // VoiceWindow is attached to the activity's content view, so it is created and shown
        // through runOnUiThread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new VoiceWindow(cordova.getActivity(), new VoiceWindow.IResult() {
                    @Override
                    public void onRegnize(String regnizestr) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, regnizestr);
                        callbackContext.sendPluginResult(result);
                        callbackContext.success(regnizestr);
                    }
                }).showAtLocation((android.view.View) cordova.getActivity().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
            }
        });
    }

    private void toOcrCameraScan() {
        // The camera activity writes its photo to the outputFilePath extra, and onActivityResult
        // reads the same path back, so both places must use FileUtil.getSaveFile.
        Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
        intent.putExtra("outputFilePath",
                FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath());
        intent.putExtra("contentType", "general");
        // Passing this plugin as the receiver sends the result to onActivityResult with
        // REQUEST_CODE_GENERAL.
        cordova.startActivityForResult(this,intent,REQUEST_CODE_GENERAL);
    }

    private void initAccessToken() {
        OCR.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                // The returned token string is not stored here; only the flag records that the
                // fetch succeeded.
                result.getAccessToken();
                hasGotToken = true;
                toOcrCameraScan();
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                // A token failure is reported with Status.ERROR and the error message.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, error.getMessage());
                callbackContext.sendPluginResult(result);
                callbackContext.error(error.getMessage());
            }
        }, cordova.getActivity(), "YOUR_OCR_API_KEY", "YOUR_OCR_SECRET_KEY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GENERAL && resultCode == Activity.RESULT_OK) {

            // The token flag is checked again; without it, the caller receives an error result.
            if (hasGotToken) {
                RecognizeService.recGeneral(FileUtil.getSaveFile(cordova.getActivity()).getAbsolutePath(),
                        new RecognizeService.ServiceListener() {
                            @Override
                            public void onResult(String result) {
                                // The raw JSON result is not forwarded; only the joined text
                                // handled below reaches JavaScript.
                                Log.e("tag", "");
                            }

                            @Override
                            public void onResultGeneralResult(String result) {
                                // If the recognized text is empty, nothing is sent and the
                                // JavaScript call gets no reply.
                                if (TextUtils.isEmpty(result)) {
                                } else {
                                    try {
                                        PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                                        callbackContext.sendPluginResult(pr);
                                        callbackContext.success(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            } else {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "识别出错！");
                callbackContext.sendPluginResult(pr);
                callbackContext.success("识别出错！");
            }
        }
    }

    /**
     * Action name for play, which execute checks after ocr and voiceInput.
     */
    protected static final String ACTION_PLAY="play";
    private void play(JSONArray args) throws JSONException {
        try{
            // Null or empty args end the call without any reply.
            if(args != null && args.length() > 0){
                // Reads "type" from the first element; a missing key or an element that is not an
                // object throws JSONException, which the catch below turns into an error reply.
                String type = args.getJSONObject(0).getString("type");
                if(TextUtils.isEmpty(type)){
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "type empty");
                    callbackContext.sendPluginResult(pr);
                    callbackContext.error("type empty");
                }else{
                    // Type "0" is accepted but sends no reply, "1" plays the fail sound, and any
                    // other value gets an error reply.
                    if("0".equals(type)){
                    }else if("1".equals(type)) {
                        MediaPlayerUtil.player(cordova.getActivity(), R.raw.fail);
                    }else{
                        PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "type empty");
                        callbackContext.sendPluginResult(pr);
                        callbackContext.error("type error");
                    }
                }

            }
        }catch (JSONException e){
            e.printStackTrace();
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pr);
            callbackContext.error(e.toString());
        }
    }

}

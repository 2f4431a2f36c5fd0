/*
 * Checks camera and microphone access, either by opening the hardware or by asking the permission
 * system, and warns the user with toasts when a permission is off. The probe methods return false
 * whenever opening fails for any reason, not only when a permission is missing.
 */
package com.dorlaria.meeting.util;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dorlaria.activity.BaseActivity;

public class PermissionUtil {

    public static boolean isCameraPermission(Context context) {
        boolean canUse = true;
        try {
            // Camera.open returns null when there is no back-facing camera, so release then throws
            // and the check also reports false.
            Camera camera = Camera.open();
            camera.release();
        } catch (Exception e) {
            canUse = false;
        }
        return canUse;
    }

    public static boolean isVoicePermission(Context context) {
        boolean result = true;
        int sampleRate = 22050;
        AudioRecord audioRecord = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            audioRecord.startRecording();
            // A recorder that is still stopped after startRecording did not start, and that counts
            // as no microphone access.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            // Released in finally so the microphone is freed on every path, including failures.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        return result;
    }

    public static void requestPermission(BaseActivity activity, Context context) {
        int ret = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        // Zero is PERMISSION_GRANTED; any other value shows a long toast asking the user to enable
        // the permission, and nothing is requested from the system.
        if (ret != 0) {
            Toast.makeText(context,"相机权限未开启，请设置",Toast.LENGTH_LONG).show();
        }
        int ret2 = ContextCompat.checkSelfPermission(context, Manifest
                .permission.RECORD_AUDIO);
        if (ret2!=0){
            Toast.makeText(context,"麦克风权限尚未开启，请设置",Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Gives callers a single camera for a call by owning a background HandlerThread with a
 * CameraHandler on it and turning open, close, switch, stream and mute calls into messages for it.
 * An AtomicInteger shared with the handler counts open requests: only an open made with no request
 * outstanding sends OPEN, only the close taking the count from 1 to 0 clears queued messages and
 * sends RELEASE, and stream and mute calls are ignored unless the count is positive. As an
 * OrientationEventListener it recomputes display and video rotation when auto-rotate is on and the
 * display rotation has changed, and hands both to the handler by a direct call rather than a
 * message.
 */
package com.valvirex.module.call.camera;

import android.content.Context;
import android.hardware.Camera;
import android.log.L;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicInteger;

public class CameraHolder extends OrientationEventListener {
    /**
     * Display rotation in degrees seen by needNotification; starts as ORIENTATION_UNKNOWN (-1), so
     * the first check always reports a change.
     */
    private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private Context mContext;
    private static final String TAG = "CameraHolder";

    private final AtomicInteger mOpenReqCount;

    private final Handler mHandler;
    /**
     * Camera id for OPEN, SWITCH_CAMERA and the orientation maths; the facing constants are used
     * as ids.
     */
    private int mCameraId;

    public CameraHolder(Context context) {
        super(context);
        HandlerThread thread = new HandlerThread("CameraHolderThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mOpenReqCount = new AtomicInteger(0);
        mHandler = new CameraHandler(thread.getLooper(), mOpenReqCount,context);
        if (supportMultipleCamera()){
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT; // front camera
        }else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK; // back camera
        }
        mContext=context;
    }
    
    @Override
    public void onOrientationChanged(int orientation) {
        // Short-circuit order means needNotification, and so the stored rotation, updates only for
        // a known orientation with auto-rotate enabled.
        if (orientation != ORIENTATION_UNKNOWN && Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1 && needNotification()) {
            L.i(TAG, "onOrientationChanged setCameraOrientation ");
            setCameraOrientation();
        }
    }

    public void setCameraOrientation(){
        //make sure the camera and the display is at the same direction, every preview and capture frame 
        int displayDegree = getCameraDisplayOrientationDegree(mContext, mCameraId);
        int videoDegree = getCameraVideoOrientationDegree(mContext);
        L.i(TAG, "setCameraOrientation mVideoRotationDegree:displayDegree + videoDegree :::" + displayDegree+videoDegree);
        L.i(String.format("CameraOrientationListener send orientation event, displayDegree:%d, videoDegree:%d", displayDegree, videoDegree));
        ((CameraHandler) mHandler).setCameraDisplayOrientation(displayDegree, videoDegree);
    }

    private boolean needNotification() {
        int degrees = getDisplayRotation(mContext);
        if ( degrees != lastOrientation) {
            lastOrientation = degrees;
            return true;
        } else {
            return false;
        }
    }

    /**
     * If getCameraInfo fails, info keeps its zero defaults and is treated as a back camera with
     * sensor orientation 0. Example front: sensor 270, display 90 gives (270+90)%360 = 0, then
     * (360-0)%360 = 0. Example back: sensor 90, display 90 gives (90-90+360)%360 = 0.
     */
    protected int getCameraDisplayOrientationDegree(Context context, int cameraType) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraType, info);
        }catch (RuntimeException e){
            e.printStackTrace();
            L.e("Get camera info error.",e);
        }
        int degree = getDisplayRotation(context);
        int displayDegrees;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayDegrees = (info.orientation + degree) % 360;
            displayDegrees = (360 - displayDegrees) % 360;  // compensate the mirror
        } else{  // back-facing
            displayDegrees = (info.orientation - degree + 360) % 360;
        }
        return displayDegrees;
    }
    /**
     * Same as the display case without the mirror step, and it reads mCameraId rather than a
     * parameter. Example back: sensor 90, display 270 gives (360-270+90)%360 = 180.
     */
    protected int getCameraVideoOrientationDegree(Context context){
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(mCameraId, info);
        }catch (RuntimeException e){
            e.printStackTrace();
            L.e("Get camera info error.",e);
        }
        int degree = getDisplayRotation(context);
        int videoDegrees;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            videoDegrees = (info.orientation + degree) % 360;
        } else{  // back-facing
            videoDegrees = (360-degree+info.orientation) % 360;
        }
        return videoDegrees;
    }

    /**
     * Maps the Surface rotation constant to degrees; any other value counts as 0.
     */
    protected int getDisplayRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean supportMultipleCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    public void openCamera() {
        L.i(TAG, "openCamera Enter");
        // getAndIncrement returns the prior count, so only an open with no request outstanding
        // queues OPEN; later opens just raise the count.
        if (mOpenReqCount.getAndIncrement() <= 0) {
            //before open camera make sure the camera and the display is at the same direction, every preview and capture frame 
            setCameraOrientation();
            mHandler.obtainMessage(CameraHandler.OPEN, mCameraId).sendToTarget();
        }
    }

    public void switchCamera(boolean isFrontCamera) {
        L.i(TAG, "before switch camera id == "+mCameraId);
        // Passing false picks back (id 0) even on single-camera devices; the id is recorded before
        // the handler has reopened the camera.
        mCameraId = isFrontCamera ?Camera.CameraInfo.CAMERA_FACING_FRONT :Camera.CameraInfo.CAMERA_FACING_BACK;
        L.i(TAG, "after switch camera id == "+mCameraId);
        //make sure the camera and the display is at the same direction, every preview and capture frame
        setCameraOrientation();
        mHandler.obtainMessage(CameraHandler.SWITCH_CAMERA, mCameraId).sendToTarget();
    }

    public void closeCamera() {
        L.i(TAG, "closeCamera");
        if (mOpenReqCount.getAndDecrement() == 1) {
            // Dropping queued messages first discards a pending OPEN, its delayed retries and
            // stream or mute messages, so nothing reopens the camera after this RELEASE.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(CameraHandler.RELEASE).sendToTarget();
        } else {
            L.e(TAG, "ignore close, since request count = " + mOpenReqCount.get());
            // A prior count of 0 or less is reset to 0 without sending RELEASE.
            if (mOpenReqCount.get() < 0) {
                mOpenReqCount.set(0);
            }
        }
    }

    public void requestVideoStream(String sourceId, int width, int height) {
        L.i(TAG, String.format("requestVideoStream: source=%s, width=%d, height=%d", sourceId, width, height));
        if (isCameraOpen()) {
            //make sure the camera and the display is at the same direction, every preview and capture frame
            setCameraOrientation();
            // 1280 and 720 travel in arg1 and arg2, but the handler reads only the source id from
            // obj.
            mHandler.obtainMessage(CameraHandler.REQUEST_STREAM, 1280, 720, sourceId).sendToTarget();
        } else {
            L.i(TAG, "requestVideoStream: camera is closed ignore requestVideoStream");
        }
    }

    public void releaseVideoStream(String sourceId) {
        L.i(TAG, "releaseVideoStream: " + sourceId);
        if (isCameraOpen()) {
            //make sure the camera and the display is at the same direction, every preview and capture frame
            setCameraOrientation();
            mHandler.obtainMessage(CameraHandler.RELEASE_STREAM, sourceId).sendToTarget();
        } else {
            L.i(TAG, "releaseVideoStream: camera is closed ignore requestVideoStream");
        }
    }


    /**
     * Reflects outstanding requests only, not whether Camera.open actually succeeded on the
     * handler thread.
     */
    private boolean isCameraOpen() {
        return mOpenReqCount.get() > 0;
    }

    /**
     * RELEASE resets mute to false; SWITCH_CAMERA keeps it.
     */
    public void mute() {
        if (isCameraOpen()) {
            mHandler.obtainMessage(CameraHandler.MUTE).sendToTarget();
        }
    }

    public void unmute() {
        if (isCameraOpen()) {
            mHandler.obtainMessage(CameraHandler.UNMUTE).sendToTarget();
        }
    }
}

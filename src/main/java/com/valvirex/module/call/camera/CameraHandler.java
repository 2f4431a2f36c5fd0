/*
 * Runs the legacy android.hardware.Camera on the looper it is given, turning queued message codes
 * (open, release, mute, unmute, stream request and release, switch) into camera calls in arrival
 * order. Opening picks a preview size near 720p, prefers NV21, caps the frame rate at 15 fps,
 * binds an offscreen SurfaceTexture and registers this object as a buffered preview callback. Each
 * frame of the expected length is forwarded to NativeDataSourceManager, unless muted, and its
 * buffer is then handed back to the camera. An AtomicInteger of open requests, supplied and
 * updated by the caller, decides whether OPEN and RELEASE act.
 */
package com.valvirex.module.call.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.log.L;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import vulture.module.call.nativemedia.NativeDataSourceManager;

class CameraHandler extends Handler implements Camera.PreviewCallback {

    private static final String TAG = "CameraHandler";
    /**
     * onPreviewFrame compares the old counter value against this, so the status line appears on
     * the 152nd frame after each reset (old value 151 > 150), about every ten seconds at 15 fps.
     */
    private static final int LOG_FRAME_COUNT = 150;
    /**
     * Message codes: OPEN and SWITCH_CAMERA carry the camera id in msg.obj, and REQUEST_STREAM
     * carries the source id String.
     */
    static final int OPEN = 0;
    static final int RELEASE = 1;
    static final int MUTE = 2;
    static final int UNMUTE = 3;
    static final int REQUEST_STREAM = 4;
    static final int RELEASE_STREAM = 5;
    static final int SWITCH_CAMERA =6;
    /**
     * Number of callback buffers queued per start; with one buffer, the camera has nowhere to
     * write the next frame until onPreviewFrame returns this one.
     */
    private static final int BUFFER_SIZE = 1;
    /**
     * Dimensions reported to native code with each frame: the requested size, or the compatible
     * size chosen when the request is unsupported.
     */
    protected int captureWidth;
    protected int captureHeight;
    private Camera mCamera;
    private Context mContext;
    /**
     * Preview size last applied to the camera; zeroed on release and switch so the next
     * setParameters call does not treat the size as unchanged.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Bytes in one NV21 frame at mWidth x mHeight; used both to allocate callback buffers and to
     * reject frames of any other length.
     */
    private int mBufferLength;
    private int mPreviewCount;
    private boolean mMute;
    private Camera.Parameters mParams;
    private String mSourceId;
    private SurfaceTexture mSurfaceTexture;
    private int mCameraId;
    /**
     * Read only here; the owner increments and decrements it.
     */
    private final AtomicInteger mRequestCount;

    public CameraHandler(Looper looper, AtomicInteger requestCount, Context context) {
        super(looper);
        mRequestCount = requestCount;
        mContext = context;
    }
    private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private volatile int mDisplayRotationDegree = 0;
    private volatile int mVideoRotationDegree = 0;

    /**
     * Created on first use and reused for every later open and switch, so all cameras preview into
     * the same texture.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = initSurfaceTexture();
        }
        return mSurfaceTexture;
    }

    private SurfaceTexture initSurfaceTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        return new SurfaceTexture(textures[0]);
    }

    @Override
    public void handleMessage(Message msg) {
        L.i(TAG, String.format("handleMessage %d", msg.what));

        switch (msg.what) {
            case OPEN: {
                // A delayed retry or late OPEN stops here once the outstanding requests have
                // dropped to zero.
                if (mRequestCount.get() <= 0) {
                    L.i(TAG, "All open request has been cancelled");
                    break;
                }

                if (mCamera == null ) {
                    int cameraId = (int) msg.obj;
                    // open the camera
                    boolean success = tryOpen(cameraId);
                    if (!success) {
                        L.e(TAG, "open Camera error, retry in 3 seconds.");
                        // A copy is sent because the original message is recycled after dispatch;
                        // returning early also skips the "done" log line.
                        sendMessageDelayed(Message.obtain(msg), 3000);
                        return;
                    }
                    // try set the camera parameters
                    mParams = mCamera.getParameters();
                    setParameters(Resolution.RESOLUTION_720P.width, Resolution.RESOLUTION_720P.height);
                    mCameraId = cameraId;
                    L.i(TAG, "camera open.");
                } else {
                    L.w(TAG, "ignore open camera request since camera was open already.");
                }

                // Reached on both the fresh-open and already-open paths, so a repeated OPEN queues
                // another buffer and starts the preview again.
                try {
                    mCamera.setPreviewTexture(getSurfaceTexture());
                } catch (IOException e) {
                    L.e(TAG, "onCameraOpen: error when setPreviewTexture");
                }
                fillBuffer();
                mCamera.startPreview();
                L.i(TAG, "camera preview start");
                break;
            }
            case RELEASE: {
                int count = mRequestCount.get();
                // Acts only if no open request is outstanding; an openCamera call arriving after
                // the RELEASE was queued raises the count and makes this a no-op.
                if (count <= 0) {
                    // close camera
                    if (mCamera != null) {
                        try {
                            mCamera.stopPreview();
                            mCamera.setPreviewCallbackWithBuffer(null);
                            mCamera.release();
                            mWidth = 0;
                            mHeight = 0;
                            mMute = false;
                        } catch (Exception e) {
                            L.e(TAG, "ignore camera release error. " + e.getMessage());
                        }
                        // Cleared even when release threw, so the next OPEN always tries a fresh
                        // Camera.open.
                        mCamera = null;
                        L.i(TAG, "camera release.");
                    }
                    L.i(TAG, "camera released.");
                } else {
                    L.e(TAG, "ignore release since open request count is " + count);
                }
                break;
            }
            case MUTE: {
                mMute = true;
                break;
            }
            case UNMUTE: {
                mMute = false;
                break;
            }
            case REQUEST_STREAM: {
                mSourceId = (String) msg.obj;
                break;
            }
            case RELEASE_STREAM: {
                mSourceId = null;
                break;
            }
            case SWITCH_CAMERA: {
                L.i(TAG, "switch camera");
                // close the current camera
                try {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.release();
                    mWidth = 0;
                    mHeight = 0;
                } catch (Exception e) {
                    L.e(TAG, "ignore camera release error. " + e.getMessage());
                }
                mCamera = null;
                int cameraId = (int) msg.obj;
                // open the camera
                boolean success = tryOpen(cameraId);
                if (!success) {
                    L.e(TAG, "open Camera error, retry in 3 seconds.");
                    sendMessageDelayed(Message.obtain(msg), 3000);
                    return;
                }
                // try set the camera parameters
                mParams = mCamera.getParameters();
                setParameters(Resolution.RESOLUTION_720P.width, Resolution.RESOLUTION_720P.height);
                mCameraId = cameraId;
                L.i(TAG, "camera open.");

                try {
                    mCamera.setPreviewTexture(getSurfaceTexture());
                } catch (IOException e) {
                    L.e(TAG, "onCameraOpen: error when setPreviewTexture");
                }
                fillBuffer();
                mCamera.startPreview();
                L.i(TAG, "camera preview start");
                break;
            }
        }
        L.i(TAG, String.format("handleMessage %d done", msg.what));
    }

    private boolean tryOpen(int camera) {
        try {
            mCamera = Camera.open(camera);
        } catch (RuntimeException e) {
            L.e(TAG, "Camera open error", e);
            return false;
        }
        return true;
    }

    private void fillBuffer() {
        for (int i = 0; i < BUFFER_SIZE; i++) {
            mCamera.addCallbackBuffer(new byte[mBufferLength]);
        }
        mCamera.setPreviewCallbackWithBuffer(this);
        mPreviewCount = 0;
    }

    /**
     * Returns false, skipping format, focus and frame-rate setup and leaving mBufferLength as it
     * was, when the chosen size equals the size already applied.
     */
    private boolean setParameters(int requestWidth, int requestHeight) {
        // capture size is fixed to the requested size
        Camera.Size requestSize = mCamera.new Size(requestWidth, requestHeight);

        captureWidth = requestSize.width;
        captureHeight = requestSize.height;

        mCamera.getParameters().setPreviewSize(captureWidth, captureHeight);


        List<Camera.Size> sizes = mParams.getSupportedPreviewSizes();
        // Example: if 1280x720 appears in the supported list it is used directly; otherwise
        // Resolution picks a substitute and captureWidth/captureHeight follow it.
        if (Resolution.hasMatchedSize(sizes, requestWidth, requestHeight)) {
            if (requestWidth == mWidth && requestHeight == mHeight) {
                // parameter not change, no need set
                return false;
            }
            mParams.setPreviewSize(requestWidth, requestHeight);
            mWidth = requestWidth;
            mHeight = requestHeight;
        } else {
            Resolution compatibleResolution = Resolution.getCompatibleResolution(sizes, requestWidth, requestHeight);
            captureWidth = compatibleResolution.width;
            captureHeight = compatibleResolution.height;
            if (compatibleResolution.width == mWidth && compatibleResolution.height == mHeight) {
                // parameter not change, no need set
                return false;
            }
            mParams.setPreviewSize(compatibleResolution.width, compatibleResolution.height);
            mWidth = compatibleResolution.width;
            mHeight = compatibleResolution.height;
        }

        List<Integer> formatList;
        try {
            formatList = mParams.getSupportedPreviewFormats();
        } catch (Exception e) {
            formatList = Collections.emptyList();
            L.e(TAG, "Camera get supported preview formats error , " + e.getMessage());
        }
        if (formatList.contains(ImageFormat.NV21)) {
            mParams.setPreviewFormat(ImageFormat.NV21);
        } else {
            L.e(TAG, "preview format unspported!");
        }
        // NV21 is 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400 bytes.
        mBufferLength = mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;

        // Set continuous video focus mode when supported
        List<String> focusModes = mParams.getSupportedFocusModes();
        if (focusModes != null && focusModes.size() > 0) {
            for (String focusMode : focusModes) {
                if (focusMode.equals(mParams.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    mParams.setFocusMode(focusMode);
                    break;
                }
            }
        }

        try {
            L.i(TAG, String.format("frame format is %d, width is %d, height is %d, buf size is %d",
                    ImageFormat.NV21, mWidth, mHeight, mBufferLength));
            // Size, format and focus are committed before the frame-rate steps, so a rejected
            // frame-rate setting cannot undo them.
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            L.e(TAG, "CameraHolder setParameter exception", e);
        }


        // Set fps range
        int[] fpsRange = new int[2];
        mParams.getPreviewFpsRange(fpsRange);
        // max fps is 15
        int fps = Math.min(fpsRange[1], 15000);
        try {
            fpsRange[1] = fps;
            mParams.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            L.w(TAG, "setPreviewFpsRange failed, " + Arrays.toString(fpsRange));
        }
        try {
            // The older API takes whole frames per second, so 15000 becomes 15.
            mParams.setPreviewFrameRate(fps / 1000);
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            L.w(TAG, "setPreviewFrameRate failed, fps=" + fps / 1000);
        }

        return true;
    }

    public int getCameraId() {
        return mCameraId;
    }
    
    /**
     * Called from the holder's thread, hence the volatile fields; the video degree is always
     * stored, while the display orientation is pushed to the camera only when it changes and a
     * camera exists.
     */
    public void setCameraDisplayOrientation(int displayOrientation, int videoOrientation) {
        mVideoRotationDegree = videoOrientation;
        L.i(TAG, "onPreviewFrame mVideoRotationDegree:displayDegrees+videoDegrees:::" + displayOrientation+videoOrientation);
        if (mDisplayRotationDegree != displayOrientation) {
            mDisplayRotationDegree = displayOrientation;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && mCamera != null) {
                    mCamera.setDisplayOrientation(mDisplayRotationDegree);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(data == null) return;
        // A buffer whose length differs from the current frame size is dropped and, because of the
        // early return, never re-queued.
        if (data.length != mBufferLength) {
            L.i(TAG, String.format("onPreviewFrame: drop buffer length %d(%d)", data.length, mBufferLength));
            return;
        }

        if (mPreviewCount++ > LOG_FRAME_COUNT) {
            L.i(TAG, String.format("onPreviewFrame%d: mSourceId=%s, mWidth=%d, mHeight=%d, mBufferLength=%d", LOG_FRAME_COUNT,
                    mSourceId, mWidth, mHeight, mBufferLength));
            mPreviewCount = 0;
        }
        L.i(TAG, "onPreviewFrame mVideoRotationDegree:" + mVideoRotationDegree);
        if(!mMute) {
            // rotation code passed to native: 0 = none, 1 = 90, 3 = 270
            int orientation = 0;
            boolean front = isFrontCamera();
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (front) {
                    orientation = 3;
                } else {
                    orientation = 1;
                }
            }
            if (mSourceId != null) {
                // The length argument is the NV21 size of the capture dimensions, 1280*720*3/2 =
                // 1,382,400, which equals mBufferLength when the capture size matches the preview
                // size.
                NativeDataSourceManager.putVideoData(mSourceId, data, captureWidth * captureHeight * 3 / 2, captureWidth, captureHeight, orientation,isFrontCamera());
            }
            NativeDataSourceManager.putVideoData("LocalPreviewID", data, captureWidth * captureHeight * 3 / 2, captureWidth, captureHeight, orientation,isFrontCamera());
        }
        // Returning the single buffer is what lets the camera deliver the next frame.
        camera.addCallbackBuffer(data);
    }

    private boolean isFrontCamera() {
        // Id 1 is treated as front, matching the holder, which uses CAMERA_FACING_FRONT (1)
        // directly as a camera id.
        return mCameraId == 1;
    }

}

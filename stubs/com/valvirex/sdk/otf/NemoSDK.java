// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.NemoSDK). It drives the SDK code of the
// project: init makes the Rxbus and the CallModuleManager (with CallModuleProcessor and the native call layer's
// stand-in) and reports the network; sign-in signs its request with RequestSigner (the conferencing server is not
// here, so no request leaves), brings the push channel up and sends the provision; calls, hang-up, mic, camera and
// mode go to the CallModuleManager as bus messages; the call states and layouts it posts back are handed to the
// app's listener on the main thread.
package com.valvirex.sdk.otf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.NetworkState;

import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.LayoutChange;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.msg.Msg;
import com.valvirex.msg.Rxbus;
import com.valvirex.sdk.crypto.RequestSigner;
import com.valvirex.sdk.module.CallModuleManager;
import com.valvirex.sdk.module.config.CallConfig;
import com.valvirex.util.Booleans;

import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import vulture.module.call.sdk.CallSdkImpl;

public class NemoSDK {
    private static final String LOGIN_URL = "https://dev.api.example/api/rest/external/v3/user/login";
    private static NemoSDK instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Settings settings;
    private Rxbus bus;
    private CallConfig callConfig;
    private CallModuleManager callModule;
    private NemoSDKListener listener;
    private String nemoId;

    public static synchronized NemoSDK getInstance() {
        if (instance == null) {
            instance = new NemoSDK();
        }
        return instance;
    }

    public void init(Context context, Settings settings) {
        this.settings = settings;
        if (bus != null) return;
        bus = new Rxbus.Builder().build();
        callConfig = new CallConfig();
        callModule = new CallModuleManager(context.getApplicationContext(), bus, callConfig);
        // read on the posting thread (the session posted is the call's own, which later states change), told on the
        // main thread
        bus.register(new Integer[]{3004, 3025, 3097, 3098, 3099}, this::onBusMessage, Schedulers.trampoline());
        bus.post(Msg.obtain(1000, networkState(context)));
    }

    private static NetworkState networkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkState.NO_NETWORK;
        }
        return new NetworkState(info.getType(), InetAddress.getLoopbackAddress(), "");
    }

    public void setNemoSDKListener(NemoSDKListener listener) {
        this.listener = listener;
    }

    /** Signs the sign-in request; a signed account gets its device number, token and push channel. */
    public void loginExternalAccount(final String account, String password, final ConnectNemoCallback callback) {
        String appId = settings == null ? null : settings.getAppId();
        String deviceCode = "ext-" + account;
        String body = "{\"account\":\"" + account + "\",\"password\":\"" + password + "\"}";
        final String signature = appId == null || bus == null ? null
                : new RequestSigner().sign(body, deviceCode, appId, LOGIN_URL + "?deviceCode=" + deviceCode + "&appId=" + appId);
        if (signature == null || account == null || account.isEmpty()) {
            main.post(() -> callback.onFailed(1));
            return;
        }
        nemoId = String.valueOf(Math.abs((long) account.hashCode()));
        callConfig.setCallerNumber(deviceCode);
        callConfig.setDeviceId(nemoId);
        callConfig.setDeviceToken(signature);
        callConfig.setTokenExpireTime(System.currentTimeMillis() + 24L * 3600 * 1000);
        bus.post(Msg.obtain(2000, 1, null));
        bus.post(Msg.obtain(4000));
        main.post(() -> callback.onSuccess(nemoId));
    }

    public void makeCall(String number, String password) {
        if (bus == null) {
            if (listener != null) listener.onCallFailed(-1);
            return;
        }
        bus.post(Msg.obtain(3000, number));
    }

    public void hangup() {
        if (bus != null) bus.post(Msg.obtain(3085, "CANCEL"));
    }

    public void switchCamera(boolean front) {
        if (bus != null) bus.post(Msg.obtain(4160, Booleans.b2i(front)));
    }

    public void enableMic(boolean mute, boolean notifyOthers) {
        if (bus != null) bus.post(Msg.obtain(5000, Booleans.b2i(mute), Booleans.b2i(notifyOthers), "MeidaType_Audio"));
    }

    public void switchCallMode(boolean audioOnly) {
        if (bus != null) bus.post(Msg.obtain(3091, Booleans.b2i(audioOnly)));
    }

    public String getLocalVideoStreamID() {
        return CallSdkImpl.LOCAL_SOURCE_ID;
    }

    /** The call module of this SDK (its statistics). */
    public CallModuleManager getCallModule() {
        return callModule;
    }

    private void onBusMessage(Msg msg) {
        switch (msg.what()) {
            case 3004: {
                CallSession session = (CallSession) msg.obj();
                final NemoSDKListener.CallState state = callState(session.state());
                final String reason = session.reason() == null ? "" : session.reason();
                if (state != null) {
                    tell(l -> l.onCallStateChange(state, reason));
                }
                break;
            }
            case 3025: {
                LayoutChange change = (LayoutChange) msg.obj();
                final List<VideoInfo> infos = new ArrayList<>();
                for (SDKLayoutInfo info : change.layoutInfos) {
                    infos.add(new VideoInfo(info.getParticipantId(), info.getDataSourceId(), info.getRemoteName(),
                            info.isContent(), info.isAudioMute(), info.isVideoMute()));
                }
                tell(l -> l.onVideoDataSourceChange(infos));
                break;
            }
            case 3097:
                tell(l -> l.onContentStateChanged(NemoSDKListener.ContentState.ON_START));
                break;
            case 3098:
                tell(l -> l.onContentStateChanged(NemoSDKListener.ContentState.ON_STOP));
                break;
            case 3099: {
                final Bitmap bitmap = (Bitmap) msg.obj();
                tell(l -> l.onNewContentReceive(bitmap));
                break;
            }
            default:
                break;
        }
    }

    private interface Event {
        void to(NemoSDKListener listener);
    }

    /** Tells the listener set at that time, on the main thread. */
    private void tell(final Event event) {
        main.post(() -> {
            NemoSDKListener l = listener;
            if (l != null) event.to(l);
        });
    }

    private static NemoSDKListener.CallState callState(String state) {
        if ("CALL_STATE_CONNECTING".equals(state)) return NemoSDKListener.CallState.CONNECTING;
        if ("CALL_STATE_CONNECTED".equals(state)) return NemoSDKListener.CallState.CONNECTED;
        if ("CALL_STATE_DISCONNECTED".equals(state)) return NemoSDKListener.CallState.DISCONNECTED;
        return null;
    }
}

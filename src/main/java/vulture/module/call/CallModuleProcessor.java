/*
 * Connects the app's Rxbus message bus to a call SDK behind ICallSdk. Commands such as make,
 * answer, drop, mute, mode change, network and config updates are forwarded to the SDK, and SDK
 * callbacks arriving through ICallSdkObserver are turned into bus messages. The shared state is a
 * SparseArray of CallSession keyed by call index. Sessions are added by makeCall or
 * addIncomingCallSession, updated by state callbacks, and removed on drop, exception or
 * disconnect. The camera opens when makeCall creates a session and closes when the last session is
 * removed. Many entry points first call checkThread, which throws when the ThreadValidator reports
 * the wrong thread.
 */
package vulture.module.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.log.L;
import android.os.Message;
import android.util.Log;
import android.util.NetworkState;
import android.util.SparseArray;
import android.utils.BaseUtils;

import com.valvirex.module.call.camera.CameraHolder;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.LayoutChange;
import com.valvirex.module.call.data.Provision;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;
import com.valvirex.msg.Msg;
import com.valvirex.msg.Rxbus;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;
import com.valvirex.util.Optionals;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;

import vulture.module.audio.AudioModule;
import vulture.module.audio.IAudioConfig;
import vulture.module.call.sdk.CallSdkImpl;
import vulture.module.call.sdk.ICallSdk;
import vulture.module.call.sdk.ICallSdkObserver;

/**
 * The SDK delivers its callbacks to this class as an ICallSdkObserver. The constructor builds its
 * own CallSdkImpl, AudioModule and CameraHolder, so each processor instance has separate SDK,
 * audio and camera objects.
 */
public class CallModuleProcessor implements ICallSdkObserver {

    private static final String TAG = "CallModuleProcessor";

    private Context mContext;
    private Rxbus mBus;
    private Provision mProvision;
    private NetworkState mNetworkState;
    /**
     * Gates network reporting: while false, adjustNotifyNetworkChange tells the SDK NO_NETWORK
     * whatever mNetworkState holds.
     */
    private boolean mPushActive;
    private ICallSdk mSdkWrap;
    /**
     * Keys are SDK call indexes from prepareCall or from the incoming-call path.
     * notifyCallSessionChanged posts this same instance, not a snapshot built here.
     */
    private final SparseArray<CallSession> sessions = new SparseArray<>();
    /**
     * Holds the last layout list from onLayoutChanged and stays null until the first one arrives.
     * The next callback compares against it to detect leaving observer mode.
     */
    private ArrayList<SDKLayoutInfo> mLayoutInfos = null;
    /**
     * May be null, in which case checkThread accepts every thread.
     */
    private ThreadValidator mValidator;
    private AudioModule mAudioProcessor;
    private IAudioConfig audioConfig;
    private CameraHolder mCameraHolder;
    private Callback mCallback;

    public final static int AUDIO_FEATURE = 0x015E;

    public CallModuleProcessor(Context context, Rxbus bus, ThreadValidator validator, IAudioConfig audioConfig, Callback callback) {
        this.mSdkWrap = new CallSdkImpl();
        this.mContext = context;
        this.mBus = bus;
        this.mValidator = validator;
        this.audioConfig = audioConfig;
        this.mAudioProcessor = new AudioModule(context, audioConfig);
        this.mCameraHolder = new CameraHolder(context);
        this.mCallback = callback;

        // These bus subscriptions are set up once in the constructor and convert arg1 with
        // Booleans.i2b. They do not call checkThread, so they run on whatever thread the bus
        // delivers on.
        this.mBus.observe(3078)
                .subscribe(msg -> setContentSupport(Booleans.i2b(msg.arg1())));

        this.mBus.observe(4120)
                .subscribe(msg -> handleSendCDRResult(Booleans.i2b(msg.arg1()), msg.arg2()));

        this.mBus.observe(4160)
                .subscribe(msg -> {
                    L.e(TAG, "try to switch camera");
                    mCameraHolder.switchCamera(Booleans.i2b(msg.arg1()));
                });
    }

    /**
     * common init
     */
    public void initSdk() {
        checkThread();
        mSdkWrap.setLayoutConfig("kLayoutModeNemoApp");
    }

    public void disableAiModule() {
        checkThread();
        mSdkWrap.setAIModuleConfig(0);
    }

    public void initSurfaceTexture() {
        checkThread();
    }

    /**
     * Unlike the neighbouring init methods, this one skips checkThread.
     */
    public void initAudioModule() {
        mSdkWrap.setAudioFeature(1, AUDIO_FEATURE, 0);
    }

    //call module.
    public void heartbeat(long heartbeatPeriod) {
        checkThread();

        mSdkWrap.heartbeat(heartbeatPeriod);
    }

    public int makeCall(String remoteURI, String remoteUser) {
        checkThread();
        // The session is registered before mSdkWrap.makeCall. A state callback for this index then
        // finds a session rather than being dropped as unknown by onCallStateChanged.
        int callIndex = mSdkWrap.prepareCall();

        // direction 0: outgoing
        onSessionCreated(callIndex, 0, "CallMode_AudioVideo", remoteURI);

        mSdkWrap.makeCall(callIndex, remoteURI, null, "PeerType_Peer", "CallMode_AudioVideo", remoteUser, "app_contact");

        // Posts the updated map only after both the session entry and the SDK call are in place.
        notifyCallSessionChanged();

        return callIndex;
    }

    /**
     * Removes the session at once instead of waiting for a DISCONNECTED callback, and closes the
     * camera if this was the last call. No 3080 update is posted here.
     */
    public void dropCall(int callIndex, String reason) {
        L.i(TAG, "user drop call index == " + callIndex);
        mSdkWrap.dropCall(callIndex, reason);
        onSessionRemove(callIndex);
    }

    /**
     * Unlike dropCall, this leaves any session entry in the map and the camera state as they are.
     */
    public void autoRefuseCall(int callIndex, String reason) {
        L.i(TAG, "auto drop call index == " + callIndex);
        mSdkWrap.dropCall(callIndex, reason);
    }

    /**
     * The index must have a session, because callSession.callMode() is read straight away.
     * Example: with audioOnly true and current mode CallMode_AudioVideo, the camera is muted and
     * the mode becomes CallMode_AudioOnly. A repeated request returns early. A session in
     * CallMode_Observed counts as neither mode, so either request switches it.
     */
    public void changeCallModule(int callIndex, boolean audioOnly) {
        String callMode_AudioOnly = "CallMode_AudioOnly";
        String callMode_AudioVideo = "CallMode_AudioVideo";

        final CallSession callSession = sessions.get(callIndex);
        String currentCallMode = callSession.callMode();
        String callMode;
        if (audioOnly) {
            if (!callMode_AudioOnly.equals(currentCallMode)) {
                callMode = callMode_AudioOnly;
                mCameraHolder.mute();
            } else {
                L.e("CallModuleProcessor", "ignore this request because is already in audioMode and callMode is " + currentCallMode);
                return;
            }
        } else {
            if (!callMode_AudioVideo.equals(currentCallMode)) {
                callMode = callMode_AudioVideo;
                mCameraHolder.unmute();
            } else {
                L.e("CallModuleProcessor", "ignore this request because is already in videoMode and callMode is " + currentCallMode);
                return;
            }
        }

        // The SDK is told first, and the session's recorded mode is updated only after that call
        // returns.
        mSdkWrap.changeCallMode(callIndex, callMode);
        callSession.setCallMode(callMode);
    }

    public void dropCurrentCall(String reason) {
        int count = sessions.size();
        L.i(TAG, "sessions size == " + count);

        // iterate backwards since sessions are removed while looping
        for (int i = count - 1; i >= 0; i--) {
            int callIndex = sessions.keyAt(i);
            // Each session is dropped in the SDK and removed locally. Removing the last one closes
            // the camera, but no 3080 update is posted.
            mSdkWrap.dropCall(callIndex, reason);
            onSessionRemove(callIndex);
            L.e(TAG, "drop call at index:" + callIndex);
        }
    }

    /**
     * Only opens the camera and answers through the SDK. The session entry is expected to exist
     * already from addIncomingCallSession.
     */
    public void answerCall(int callIndex, CallInfo callInfo) {
        mCameraHolder.openCamera();
        mSdkWrap.answerCall(callIndex, callInfo.getRemoteURI(), callInfo.getPeerType(), callInfo.getCallMode(), false/*isAllAgree*/);
    }

    public void addIncomingCallSession(int callIndex, CallInfo callInfo) {
        checkThread();
        L.i(TAG, "add incoming call session");
        // A second registration for the same index is a hard error, so an existing entry is never
        // overwritten on the incoming path.
        CallSession session = sessions.get(callIndex);
        if (session != null) {
            throw new IllegalStateException("call index is duplicated: " + callIndex);
        }
        L.i(TAG, "add incoming call session");
        String callMode = callInfo.getCallMode();
        String remoteUri = callInfo.getRemoteURI();
        // direction 1: incoming
        session = new CallSession(callIndex, remoteUri, 1, callMode);
        sessions.put(callIndex, session);
    }

    /**
     * The SDK is queried twice, so the logged string and the returned one come from separate
     * calls.
     */
    public String getStatisticsInfo() {
        L.i(TAG, "getStatisticsInfo, info is " + mSdkWrap.getStatisticsInfo());

        return mSdkWrap.getStatisticsInfo();
    }

    public void onUnbind() {
        // Resets the SDK config by serializing a Provision built from nulls and -1 values through
        // the same JSON path as a normal provision.
        onProvisionChanged(new Provision(null, null, -1L, -1L));
    }

    public void onNetworkStateChanged(NetworkState networkState) {
        checkThread();
        // Only stored and reapplied here. If push is inactive, the SDK still receives NO_NETWORK.
        mNetworkState = networkState;
        adjustNotifyNetworkChange();
    }

    /**
     * set layout force target
     *
     * @param remoteId remote id
     */
    public void setLayoutForceTarget(int remoteId) {
        L.i(TAG, "set layout force target, id = " + remoteId);
        mSdkWrap.setLayoutForceTarget(remoteId);
    }

    //network.
    public void onPushStateChanged(boolean pushIsActive, InetAddress pushAddress) {
        checkThread();
        mPushActive = pushIsActive;
        // The address is replaced only when push is active, an address was given, a network state
        // is already known, and the host addresses differ ignoring case. Type and MAC are kept
        // from the old state.
        if (pushIsActive && pushAddress != null && mNetworkState != null && !pushAddress.getHostAddress().equalsIgnoreCase(mNetworkState.mAddress.getHostAddress())) {
            L.i(TAG, "onPushStateChanged: reset localAddress according to websocket callback. original is " + mNetworkState.mAddress.getHostAddress() + ", current is " + pushAddress.getHostAddress());
            mNetworkState = new NetworkState(mNetworkState.mType, pushAddress, mNetworkState.mMac);
        }
        adjustNotifyNetworkChange();
    }

    public void adjustNotifyNetworkChange() {
        // Example: mPushActive false gives NO_NETWORK; mPushActive true passes mNetworkState,
        // which is null if onNetworkStateChanged never ran.
        NetworkState networkState = NetworkState.NO_NETWORK;
        if (mPushActive) {
            networkState = mNetworkState;
        }
        mSdkWrap.notifyNetworkChanged(networkState);
    }

    public void setContentSupport(boolean contentSupport) {
        mSdkWrap.setContentSupport(contentSupport);
    }

    public void handleSendCDRResult(boolean result, int id) {
        mSdkWrap.notifyCDRResult(result, id);
    }

    public void setAudioFlowControl(int enable) {
        mSdkWrap.setAudioConfig("enableNewFc", enable);
    }

    /**
     * Returns true if any session has outgoing direction. Null values are skipped, and an empty
     * map returns false.
     */
    public boolean isOutgoing() {
        int size = sessions.size();
        if (size > 0) {
            CallSession callSession;
            for (int i = 0; i < size; i++) {
                callSession = sessions.valueAt(i);
                if (callSession == null) {
                    continue;
                }
                if (callSession.isOutgoing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once any session has reached CALL_STATE_CONNECTED. Sessions still offering or ringing
     * do not count.
     */
    public boolean isInMutualCall() {
        int size = sessions.size();
        for (int i = 0; i < size; i++) {
            CallSession callSession = sessions.valueAt(i);
            if ("CALL_STATE_CONNECTED".equals(callSession.state())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts any registered session whatever its state, including ones not yet connected.
     */
    public boolean isInCall() {
        return sessions.size() != 0;
    }

    /**
     * Iterates over a copy of the list. An empty list returns true, since no entry breaks the
     * rule. Example: states [Observing, Observing] give true; [Observing, Receiving] gives false
     * on the second entry.
     */
    public static boolean isAllRemoteObserverMode(ArrayList<SDKLayoutInfo> layoutInfos) {
        ArrayList<SDKLayoutInfo> copy = new ArrayList<>(layoutInfos);
        for (SDKLayoutInfo layoutInfo : copy) {
            if (!"kLayoutStateObserving".equals(layoutInfo.getLayoutVideoState())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCallException(int callIndex, String[] info, String errorState) {
        checkThread();

        final CallSession session = sessions.get(callIndex);

        // A NO_MEDIA exception is only logged and the call keeps its session. Every other error
        // state removes the session and posts the updated map.
        if ("NO_MEDIA_EXCEPTION".equalsIgnoreCase(errorState)) {
            L.i(TAG, "CMP, handleCallException, NO_MEDIA_EXCEPTION");
        } else {
            onSessionRemove(callIndex);
            notifyCallSessionChanged();
        }
    }

    @Override
    public void onCallStateChanged(int callIndex, String callState, String reason, String meetingId, String remoteURI, String vcNumber) {
        checkThread();
        L.i(TAG, "onCallStateChanged: callIndex: " + callIndex +
                ", state:" + callState +
                ", reason:" + reason +
                ", , meetingId:" + meetingId +
                ", remoteURI:" + remoteURI +
                ", vcnumber:" + vcNumber);

        L.i(TAG, "current call state == " + callState + " reason == " + reason);
        // The audio module sees every state change before the session lookup, including changes
        // for indexes with no session.
        mAudioProcessor.handlerCallStateChanged(callState);

        CallSession session = sessions.get(callIndex);
        if (session != null) {
            final String state = session.state();
            // An incoming session is marked accepted the first time it reaches OFFERING or
            // CONNECTED. The flag is never cleared here.
            if (session.direction == 1 &&
                    ("CALL_STATE_OFFERING".equals(callState) ||
                            "CALL_STATE_CONNECTED".equals(callState))) {
                session.setAccepted(true);
            }
            session.setReason(reason);
            session.setMeetingId(meetingId);
            session.setState(callState);
            if ("CALL_STATE_DISCONNECTED".equals(callState)) {
                // A disconnect is posted as 3004 for outgoing calls, and for incoming calls only
                // if they were accepted. An incoming call that never got that far is removed
                // silently.
                if (session.direction != 1 || session.isAccepted()) {
                    this.mBus.postSticky(Msg.obtain(3004, session));
                }
                onCallDisconnect(callIndex, reason, session);
                L.i(TAG, "onCallStateChanged: session size " + sessions.size());
            } else {
                L.i(TAG, "not disconnected state" + session.toString());
                this.mBus.postSticky(Msg.obtain(3004, session));
            }
            // Runs after any removal in onCallDisconnect, so listeners get the map without the
            // disconnected call.
            notifyCallSessionChanged();
        } else {
            if ("CALL_STATE_DISCONNECTED".equals(callState)) {
                // For an unknown index, a placeholder session (index -1, direction 0, empty URI
                // and mode) carries the reason, so 3004 listeners still learn of the disconnect.
                session = new CallSession(-1, "", 0, "");
                session.setReason(reason);
                session.setState(callState);
                this.mBus.postSticky(Msg.obtain(3004, session));
            } else {
                L.e(TAG, "onCallStateChanged: ignore since session is null and not disconnected state");
            }
        }
    }

    private void onCallDisconnect(int callId, String reason, CallSession session) {
        // Session removal is all that happens here; camera closing follows from onSessionRemove
        // when the map empties.
        onSessionRemove(callId);
    }

    private void onSessionCreated(int id, int direction, String callModeAudioVideo, String remoteUri) {
        // put replaces any entry with the same id. The camera is asked to open on every creation,
        // not just the first.
        CallSession session = new CallSession(id, remoteUri, direction, callModeAudioVideo);
        sessions.put(id, session);
        mCameraHolder.openCamera();
        L.i(TAG, "onSessionCreated: session size " + sessions.size());
    }

    private void onSessionRemove(int id) {
        // Removing an absent key leaves a SparseArray unchanged. The camera is closed only when
        // this leaves the map empty.
        sessions.remove(id);
        if (sessions.size() == 0) {
            mCameraHolder.closeCamera();
        }
    }

    private void notifyCallSessionChanged() {
        // Sticky posting means late subscribers also receive the latest map.
        mBus.postSticky(Msg.obtain(3080, sessions));
    }


    @Override
    public void onConfereeStateChanged(String id, boolean micMute, String callMode) {
        throw new IllegalArgumentException("No implementation");
    }

    @Override
    public void onConfCall(int id, CallInfo callInfo) {
        throw new IllegalArgumentException("No implementation");
    }

    @Override
    public void onCallReplace(CallReplaceEvent callReplaceEvent) {
        throw new IllegalArgumentException("No implementation");
    }

    @Override
    public void onIncommingCall(int id, CallInfo callInfo) {
        // The session must already be registered through addIncomingCallSession, because toString
        // is called on it without a null check.
        CallSession session = sessions.get(id);
        L.i(TAG, "callsession:" + session.toString());
        mBus.postSticky(Msg.obtain(3094, id, session));
    }

    @Override
    public void onConfMgmtStateChanged(int callIndex, String currentOperation, boolean openManageMode, boolean bMuteDisable, boolean bFeccDisable, boolean bContentDisable) {
        // The current input mute is read from the audio module at callback time and bundled with
        // the SDK flags. Receivers must read the keys exactly as spelled, including "opeartion".
        final boolean muteInput = mAudioProcessor.isMuteInput();
        Message msg = Message.obtain();
        msg.what = 3101;
        msg.getData().putInt("callIndex", callIndex);
        // A null operation from the SDK goes through BaseUtils.toStr with an empty-string default.
        msg.getData().putString("opeartion", BaseUtils.toStr(currentOperation, ""));
        msg.getData().putBoolean("muteDisable", bMuteDisable);
        msg.getData().putBoolean("feccDisable", bFeccDisable);
        msg.getData().putBoolean("contentDisable", bContentDisable);
        msg.getData().putBoolean("chairmanMode", openManageMode);
        msg.getData().putBoolean("muteInput", muteInput);
        L.i(TAG, "isMuteDisable:" + bMuteDisable);
        mBus.postSticky(Msg.obtain(3101, msg));
    }

    @Override
    public void onVideoStreamRequested(String remoteID, int localTarget, int remoteTarget, float aspect) {
        mCameraHolder.requestVideoStream(remoteID, localTarget, remoteTarget);
    }

    @Override
    public void onVideoStreamReleased(String remoteID) {
        mCameraHolder.releaseVideoStream(remoteID);
    }

    @Override
    public void onRecordStatusNotification(int callIndex, boolean flag, String displayName) {
        // Record status goes into an Android Message bundle under callIndex, isStart and
        // displayname, then is wrapped in a sticky 3005 bus message.
        Message msg = Message.obtain();
        msg.what = 3005;
        msg.getData().putInt("callIndex", callIndex);
        msg.getData().putBoolean("isStart", flag);
        msg.getData().putString("displayname", displayName);
        mBus.postSticky(Msg.obtain(3005, msg));
    }

    @Override
    public void onAudioStreamRequested(String remoteId) {
        mAudioProcessor.onAudioStreamRequested(remoteId);
    }

    @Override
    public void onAudioStreamReleased(String remoteId) {
        mAudioProcessor.onAudioStreamReleased(remoteId);
    }

    @Override
    public void onAudioStreamReceived(String remoteId, int receivingPeople) {
        mAudioProcessor.onAudioStreamReceived(remoteId, receivingPeople);
    }

    @Override
    public void onAudioStreamRemoved(String remoteId, int receivingPeople) {
        mAudioProcessor.onAudioStreamRemoved(remoteId, receivingPeople);
    }

    @Override
    public void onCDRReport(CdrEvent cdrEvent) {
        // Posted non-sticky. The result returning on bus 4120 reaches the SDK through
        // handleSendCDRResult with its id.
        mBus.post(Msg.obtain(3008, cdrEvent));
    }

    @Override
    public void onLayoutChanged(boolean video, boolean content, boolean mixMode, int nodeCount, final ArrayList<SDKLayoutInfo> layoutInfos) {
        // Example: the previous layout had every remote Observing and the new one has a remote not
        // Observing. The first connected session in CallMode_Observed becomes CallMode_AudioVideo,
        // the map is posted, and 3083 carries its index. Only that one session changes because of
        // the break.
        if (!Optionals.isEmtpy(layoutInfos)) {
            // With no previous layout the old mode counts as false, so the first layout never
            // triggers the switch.
            boolean oldObserverMode = !Optionals.isEmtpy(mLayoutInfos) ? isAllRemoteObserverMode(mLayoutInfos) : false;
            boolean currentObserverMode = isAllRemoteObserverMode(layoutInfos);
            if (oldObserverMode && !currentObserverMode) {
                for (int i = 0; i < sessions.size(); i++) {
                    CallSession callSession = sessions.valueAt(i);
                    if ("CALL_STATE_CONNECTED".equals(callSession.state()) && "CallMode_Observed".equals(callSession.callMode())) {
                        callSession.setCallMode("CallMode_AudioVideo");
                        notifyCallSessionChanged();
                        mBus.post(Msg.obtain(3083, callSession.callIndex));
                        break;
                    }
                }
            }
        }

        // Stored even when the incoming list is empty, so an empty list becomes the baseline for
        // the next comparison.
        this.mLayoutInfos = layoutInfos;
        Log.i(TAG, "layout info is " + mLayoutInfos.toString());

        // The 3025 post runs on the io scheduler, after this method returns. LayoutChange uses the
        // layoutInfos parameter rather than re-reading the field.
        Observable.just(mLayoutInfos).observeOn(Schedulers.io()).subscribe(
                layoutChanges -> mBus.postSticky(Msg.obtain(3025, new LayoutChange(video, content, mixMode, nodeCount, layoutInfos))));
    }

    @Override
    public void onVideoStatusChange(int status) {
        throw new IllegalArgumentException("No implementation");
    }

    @Override
    public void onEventReport(String event) {
        // Posted non-sticky, unlike session and layout updates, so only current subscribers see
        // it.
        mBus.post(Msg.obtain(3029, event));
    }

    @Override
    public void onCallEventReport(int callIndex, String event, String params) {
        throw new IllegalArgumentException("No implementation");
    }

    @Override
    public void onContentStateChanged(ContentStateInfo contentStateInfo) {
        L.e(TAG, "content info = " + contentStateInfo.toString());
        mBus.post(Msg.obtain(3067, contentStateInfo));
    }

    @Override
    public void switchSpeakerOnMode(boolean flag) {
        L.e(TAG, "switchSpeakerOnMode flag = " + flag);
        mAudioProcessor.switchSpeakerOnMode(flag);
    }

    /**
     * network.
     */
    public void onSignaling(String data) {
        // Raw signaling text from the network side goes straight to the SDK without parsing here.
        mSdkWrap.notifyCallMsgReceived(data);
    }

    //provision.

    /**
     * @param provision provision
     */
    public void onProvisionChanged(Provision provision) {
        // Provision is serialized to JSON and goes through the same setConfig entry point as
        // setNetConfig.
        mSdkWrap.setConfig(JsonUtil.toJson(provision));
    }

    /**
     * Passes a raw config string to the SDK.
     *
     * @param configs config
     */
    public void setNetConfig(String configs) {
        L.i(TAG, "set net config call, config: " + configs);
        mSdkWrap.setConfig(configs);
    }

    private void checkThread() {
        if (mValidator != null) {
            // A true result from invalidate means the calling thread is wrong, and the method is
            // aborted with IllegalArgumentException.
            boolean invalidate = mValidator.invalidate();
            if (invalidate) {
                throw new IllegalArgumentException("Method must be called in process handler thread");
            }
        }
    }

    public void requestMediaMute(int callIndex, boolean mute, boolean isNeedNotifyToSdk, String mediaType) {
        CallSession callSession = sessions.get(callIndex);
        if (callSession == null) {
            L.e(TAG, "ignore requestMediaMute: session is null, callIndex: " + callIndex);
            return;
        }
        // The case labels match the literal "MeidaType_" spelling, so callers must pass exactly
        // these strings. Any other value is only logged.
        switch (mediaType) {
            case "MeidaType_Audio":
                callSession.setMicMute(mute);
                // For audio, the session flag, the audio module and the SDK audio event are always
                // updated. The SDK mute call happens only when isNeedNotifyToSdk is set.
                mAudioProcessor.setMicMute(mute);
                L.i(TAG, "request audio mute call, mute == " + mute);
                String audioEvent;
                if (mute) {
                    audioEvent = "microphone mute";
                } else {
                    audioEvent = "microphone unmute";
                }
                mSdkWrap.setAudioEvent(audioEvent);
                if (isNeedNotifyToSdk) {
                    mSdkWrap.mute(callIndex, mediaType, mute);
                }
                mBus.post(Msg.obtain(3084, Booleans.b2i(mute), mediaType));
                break;
            case "MeidaType_PeopleVideo":
                L.i(TAG, "request video mute call, mute == " + mute);
                if (mute) {
                    mCameraHolder.mute();
                } else {
                    mCameraHolder.unmute();
                }
                callSession.setVideoMute(mute);
                // For video, the SDK is told unconditionally, unlike the audio branch. Both
                // branches post 3084 with mute converted by Booleans.b2i.
                mSdkWrap.mute(callIndex, mediaType, mute);
                mBus.post(Msg.obtain(3084, Booleans.b2i(mute), mediaType));
                break;
            default:
                L.i(TAG, "requestMediaMute: unknown media type: " + mediaType);
                break;
        }
    }

    /**
     * Supplied by the owner through the constructor and kept in mCallback.
     */
    public interface Callback {

        Drawable getContactAvatar(String remoteId);

        void handleObserverChanged(SparseArray<CallSession> sessions);
    }
}

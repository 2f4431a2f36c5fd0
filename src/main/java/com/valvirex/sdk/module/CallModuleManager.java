/*
 * Runs the call module on its own looper thread: the constructor creates that thread, wires a
 * CallModuleProcessor, content controller and JNI listener to the shared Rxbus, and registers
 * handleMessage for a fixed set of message codes observed on that thread. handleMessage dispatches
 * each code to the processor or to a helper, some of which post sticky results back to the bus.
 * Incoming calls are screened by handleIncomingCall, which queues session creation and busy or
 * authentication drops onto the call thread. currentCallIndex is shared state, set by outgoing or
 * answered calls and read by drop, mute and module-change requests.
 */
package com.valvirex.sdk.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.log.L;
import android.util.NetworkState;
import android.util.SparseArray;
import android.util.ThreadedHandler;

import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.Provision;
import com.valvirex.module.call.data.RemoteUri;
import com.valvirex.msg.Msg;
import com.valvirex.msg.Rxbus;
import com.valvirex.sdk.conference.ConferenceListener;
import com.valvirex.sdk.module.config.CallConfig;
import com.valvirex.sdk.module.content.ContentController;
import com.valvirex.sdk.module.content.ContentFrame;
import com.valvirex.sdk.module.content.ContentFrameHandler;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import vulture.module.call.CallModuleProcessor;
import vulture.module.call.ThreadValidator;
import vulture.module.call.sdk.CallSdkJniListener;

public class CallModuleManager implements ContentController.Listener, CallModuleProcessor.Callback {
    /**
     * Scheduler built from the call thread's looper; bus messages and queued call actions run on
     * it.
     */
    private final Scheduler mainScheduler;
    /**
     * False unless setThreadValidation enables it; when true, the ThreadValidator given to the
     * processor reports calls made off the call thread.
     */
    private boolean threadValidationEnabled;
    private Rxbus eventBus;
    @Inject
    ConferenceListener conferenceListener;
    private ContentController contentController;
    /**
     * Index returned by makeCall or chosen when answering; used as the target for 3082, 5000 and
     * 3091 requests.
     */
    private int currentCallIndex;
    private boolean handlingIncoming = false;
    private Context context;
    private final CallConfig callConfig;
    private CallObserver callObserver;
    protected CallSdkJniListener jniListener;
    private ThreadedHandler callHandler;
    private CallModuleProcessor callProcessor;
    private ContentFrameHandler contentFrameHandler;

    @Inject
    public CallModuleManager(Context context, Rxbus rxbus, CallConfig callConfig) {
        this.context = context;
        this.callConfig = callConfig;
        this.eventBus = rxbus;
        // create the call module thread
        callHandler = ThreadedHandler.create("CallModuleThread", 10);
        // The validator returns true only when validation is enabled and the current thread is not
        // the call thread.
        ThreadValidator threadValidator = this::isOffCallThreadWhenEnabled;
        callProcessor = new CallModuleProcessor(context, rxbus, threadValidator, callConfig, this);
        contentController = new ContentController(this);
        //noinspection JniInvalidReferenceJNI
        jniListener = new CallSdkJniListener(callHandler, callProcessor, rxbus);
        contentFrameHandler = new ContentFrameHandler();

        mainScheduler = AndroidSchedulers.from(callHandler.getLooper());
        // Rxbus matches codes with Arrays.binarySearch, so getInterests must stay ascending; with
        // the bus's validation on, an unsorted array throws IllegalArgumentException here.
        rxbus.register(getInterests(), CallModuleManager.this::handleMessage, mainScheduler);

        // init sdk and audio module
        callProcessor.initSdk();
        callProcessor.initAudioModule();

    }

    public void setContentTimestamp(long timestamp) {
        contentController.setTimestamp(timestamp);
    }

    public void setCallObserver(CallObserver callObserver) {
        this.callObserver = callObserver;
    }

    public String getStatisticsInfo() {
        return callProcessor.getStatisticsInfo();
    }

    public void setConferenceListener(ConferenceListener conferenceListener) {
        this.conferenceListener = conferenceListener;
    }

    public void setThreadValidation(boolean enable) {
        this.threadValidationEnabled = enable;
    }

    /**
     * Keep this array sorted ascending: an out-of-order code may never match in the bus's binary
     * search. A fresh array is returned on each call.
     */
    public static Integer[] getInterests() {
        return new Integer[]{
                1000, 2000, 2005, 3000, 3003, 3059, 3067, 3078, 3080, 3081, 3082, 3083, 3085, 3091, 3095,
                3096, 3100, 4000, 4005, 4006, 4125, 4161, 5000
        };
    }

    /**
     * Runs on the call thread through mainScheduler. Each case unpacks arg1, arg2 and obj with
     * casts that throw ClassCastException if a sender uses other types.
     */
    public void handleMessage(Msg msg) {
        switch (msg.what()) {
            case 1000:
                callProcessor.onNetworkStateChanged((NetworkState) msg.obj());
                break;
            // push service changed
            case 2000:
                // obj is an InetAddress or null, and null is passed on as is.
                callProcessor.onPushStateChanged(Booleans.i2b(msg.arg1()), msg.obj() != null ? (InetAddress) msg.obj() : null);
                break;
            case 2005:
                callProcessor.onSignaling(msg.obj().toString());
                break;

            case 4000:
                // Codes 4000 and 4006 both rebuild the provision from the current CallConfig
                // values.
                sendProvision();
                break;

            case 4006:
                sendProvision();
                break;
            // make call

            case 3000:
                Map<String, String> otherCallParams = new HashMap<>();
                String callNumber = (String) msg.obj();
                String device = callConfig.getCallerNumber();
                // caller_number is the text after the first hyphen: 'ab-1234' gives '1234'; with
                // no hyphen indexOf returns -1, so the whole number is kept.
                int hyphenIndex = device.indexOf("-");
                L.i("CallModule", "caller number is " + callConfig.getCallerNumber());
                otherCallParams.put("caller_number", device.substring(hyphenIndex + 1));
                // The returned index becomes currentCallIndex for later drop, mute and module
                // requests.
                currentCallIndex = callProcessor.makeCall(callNumber, JsonUtil.toJson(otherCallParams));
                break;
            // 3081 is received and ignored.
            case 3081:
                break;
            // 3003 has no break and falls through to 3059, so both go to handleIncomingCall.
            case 3003:

            case 3059:
                handleIncomingCall(msg);
                break;

            // drop call
            case 3082:
                // Drops the call in currentCallIndex with obj as the reason string.
                callProcessor.dropCall(currentCallIndex, (String) msg.obj());
                break;

            case 5000:
                // arg1 and arg2 become two boolean flags and obj a String, applied to the current
                // call.
                callProcessor.requestMediaMute(currentCallIndex,
                        Booleans.i2b(msg.arg1()),
                        Booleans.i2b(msg.arg2()),
                        (String) msg.obj());
                break;

            case 3083:
                showConferenceActivity(msg.arg1());
                break;

            case 3091:
                callProcessor.changeCallModule(currentCallIndex, Booleans.i2b(msg.arg1()));
                break;
            case 3085:
                callProcessor.dropCurrentCall((String) msg.obj());
                break;
            case 3095:
                // obj carries the CallInfo, arg1 the call id and arg2 whether answer was pressed.
                answerOrDropCall((CallInfo) msg.obj(), msg.arg1(), Booleans.i2b(msg.arg2()));
                break;

            // set content support
            case 3078:
                callProcessor.setContentSupport(Booleans.i2b(msg.arg1()));
                break;
            case 3067:
                handleContentState(msg);
                break;

            case 3100:
                callProcessor.switchSpeakerOnMode(Booleans.i2b(msg.arg1()));
                break;
            case 4005:
                callProcessor.onUnbind();
                break;
            case 4125:
                callProcessor.setAudioFlowControl(msg.arg1());
                break;
            case 4161:
                applyBandwidthLimit(Booleans.i2b(msg.arg1()));
                break;
            case 3096:
                callProcessor.setLayoutForceTarget(msg.arg1());
                break;

            case 3080:
                // The frame update is moved to the io scheduler, so it runs off the call thread.
                Observable.just((SparseArray) msg.obj())
                        .observeOn(Schedulers.io()).subscribe(sparseArray -> contentFrameHandler.updateFrames(sparseArray));
                break;
            default:
                L.d("CallModule", "unHandle msg = " + msg.what());
                break;

        }
    }

    /**
     * IDLE posts sticky 3098, RECEIVING posts sticky 3097, anything else only logs. Rxbus stores
     * sticky messages per code, so the latest 3097 and 3098 are both replayed to later registrants
     * and one does not clear the other. The controller is told of every state, including ignored
     * ones.
     */
    private void handleContentState(Msg msg) {

        ContentStateInfo contentStateInfo = (ContentStateInfo) msg.obj();
        if ("CONTENT_STATE_IDLE".equals(contentStateInfo.getState())) {
            L.i("CallModule", "on content share stop");
            eventBus.postSticky(Msg.obtain(3098));
        } else if ("CONTENT_STATE_RECEIVING".equals(contentStateInfo.getState())) {
            L.i("CallModule", "on receiving content");
            eventBus.postSticky(Msg.obtain(3097));
        } else {
            L.i("CallModule", "ignore other content state, state is " + contentStateInfo.getState());
        }
        contentController.onContentStateChanged(contentStateInfo);
    }

    /**
     * Copies device identity, token and expiry, current time, device type, frame rate and
     * resolution limits and the ICE, Opus and multi-720P switches from CallConfig into a new
     * Provision, so each send reflects the config at that moment.
     */
    private void sendProvision() {
        String deviceId = callConfig.getDeviceId();
        String deviceToken = callConfig.getDeviceToken();
        long tokenExpireTime = callConfig.getTokenExpireTime();
        long currentSystemTime = callConfig.getCurrentSystemTime();
        Provision provision = new Provision(deviceId, deviceToken, tokenExpireTime, currentSystemTime);
        provision.setDeviceType(callConfig.getDeviceType());

        provision.setMaxFrameRateTx(callConfig.getMaxFrameRateTx());
        provision.setMaxResolutionTx(callConfig.getMaxResolutionTx());
        provision.setMaxFrameRateRx(callConfig.getMaxFrameRateRx());
        provision.setMaxResolutionRx(callConfig.getMaxResolutionRx());

        provision.setEnableIce(callConfig.isEnableIce());
        provision.setEnableOpus(callConfig.isEnableOpus());
        provision.setEnableMulti720P(callConfig.isEnableMulti720P());
        callProcessor.onProvisionChanged(provision);
    }

    /**
     * Sends both link limits as JSON: 512 * 1000 = 512000 each when saving, otherwise 10 * 1024 *
     * 1000 = 10240000 each.
     */
    private void applyBandwidthLimit(boolean isSaveNet) {
        L.i("CallModule", "save net=" + isSaveNet);
        Map<String, Long> netConfig = new HashMap<>(2);
        if (isSaveNet) {
            netConfig.put("KEY_DBA_UP_LINK_LIMIT", 512 * 1000L);
            netConfig.put("KEY_DBA_DOWN_LINK_LIMIT", 512 * 1000L);
        } else {
            netConfig.put("KEY_DBA_UP_LINK_LIMIT", 10 * 1024 * 1000L);
            netConfig.put("KEY_DBA_DOWN_LINK_LIMIT", 10 * 1024 * 1000L);
        }
        callProcessor.setNetConfig(JsonUtil.toJson(netConfig));
    }

    @Override
    public void handleObserverChanged(SparseArray<CallSession> observerSessions) {
        if (callObserver != null) {
            callObserver.onObserverChanged(observerSessions);
        }
    }

    @Override
    public Drawable getContactAvatar(String s) {
        context.getResources();
        return null;
    }

    @Override
    public void onContentBitmapReady(ContentFrame contentFrame, Bitmap[][] bitmaps) {
        contentFrameHandler.setBitmaps(contentFrame, bitmaps);
        eventBus.postSticky(Msg.obtain(3099, contentFrameHandler.getBitmap()));
        L.i("CallModule", "on content bitmap ready, frame is  " + contentFrame.toString());
        L.i("CallModule", "bit map matrix size is " + bitmaps.length);
    }


    /**
     * Screens an incoming call in order: outgoing mode drops it as BUSY; a conference invite
     * during a mutual call is notified if strangers are allowed, else dropped with
     * AUTHENTICATION_ERROR; otherwise, with strangers allowed, it is auto-refused as BUSY when
     * already in a call, else notified, and without them it is dropped with AUTHENTICATION_ERROR.
     * Only the first matching branch runs.
     */
    private void handleIncomingCall(Msg msg) {
        if (msg == null) {
            return;
        }

        int callIndex = msg.arg1();
        boolean isConferenceInvite = Booleans.i2b(msg.arg2());
        CallInfo callInfo = (CallInfo) msg.obj();
        String remoteUri = callInfo.getRemoteURI();
        // addIncomingSession is posted to the call looper, so it runs after this method returns
        // even though handleMessage is already on that thread; drops and refusals queued below run
        // after it in posting order, while notifyIncomingCall runs at once.
        Observable.just(msg).observeOn(AndroidSchedulers.from(callHandler.getLooper())).subscribe(this::addIncomingSession);
        L.e("CallModule", "on incoming call info == " + callInfo);
        RemoteUri callerUri = new RemoteUri(remoteUri);

        boolean PrivacyPassfor = false;
        boolean isInMutualCall = callProcessor.isInMutualCall();
        boolean isOutgoingMode = callProcessor.isOutgoing();
        boolean allowStrangerCall = callConfig.isAllowStrangerCall();
        boolean isObserverCall = "CallMode_Observed".equals(callInfo.getCallMode());
        boolean isContentOnlyCall = "CallMode_ContentOnly".equals(callInfo.getCallMode());
        L.i("CallModule", "handleIncomingCallCheckResult status, callIndex:" + callIndex
                + ", isConferenceInvite:" + isConferenceInvite
                + ", checkContact:" + PrivacyPassfor
                + ", checkPrivcacy:" + PrivacyPassfor
                + ", isOutgoingMode:" + isOutgoingMode
                + ", allowStranger:" + allowStrangerCall
                + ", isObserverCall:" + isObserverCall
                + ", isAlreadyIncall:" + isInMutualCall + ", CallMode:" + callInfo.getCallMode());
        // Returns here, so the checks below do not run for the same call.
        if (isOutgoingMode) {
            Observable.just(msg.arg1()).observeOn(AndroidSchedulers.from(callHandler.getLooper())).subscribe(this::dropCallBusy);
            L.i("CallModule", "handleIncomingCallCheckResult drop call because of isOutgoingMode.");
            return;
        }

        // incoming call, check if is conference invite


        if (isConferenceInvite && isInMutualCall) {
            if (!allowStrangerCall) {
                Observable.just(msg.arg1()).observeOn(AndroidSchedulers.from(callHandler.getLooper())).subscribe(this::dropUnauthorizedCall);
                L.i("CallModule", "handleIncomingCallCheckResult drop  conference invite call, because of Authentication Error. check result:" + PrivacyPassfor
                        + ", CallMode:" + callInfo.getCallMode());
            } else {
                notifyIncomingCall(msg.arg1(), (CallInfo) msg.obj());
            }

            return;
        }

        boolean notBusy = !handlingIncoming;
        if (allowStrangerCall) {
            if (callProcessor.isInCall()) {
                Observable.just(msg.arg1()).observeOn(AndroidSchedulers.from(callHandler.getLooper())).subscribe(this::autoRefuseIncomingCall);
                L.i("CallModule", "handleIncomingCall drop call because is in call");
            } else {
                notifyIncomingCall(msg.arg1(), (CallInfo) msg.obj());

            }
        } else {
            Observable.just(msg.arg1()).observeOn(AndroidSchedulers.from(callHandler.getLooper())).subscribe(this::dropCallAuthError);
            L.i("CallModule", "handleIncomingCallCheckResult drop call because of Authentication Error. check result:" + PrivacyPassfor
                    + ", CallMode:" + callInfo.getCallMode());
        }


    }

    /**
     * True when called from any thread other than the call looper's thread.
     */
    public boolean isOffCallThread() {
        return Thread.currentThread() != callHandler.getLooper().getThread();
    }

    private boolean isOffCallThreadWhenEnabled() {
        return threadValidationEnabled && isOffCallThread();
    }


    /**
     * Registers the session under the index from arg1 with the CallInfo from obj.
     */
    final void addIncomingSession(Msg msg) throws Exception {
        callProcessor.addIncomingCallSession(msg.arg1(), (CallInfo) msg.obj());
    }

    private void dropCallBusy(Integer callIndex) throws Exception {
        callProcessor.dropCall(callIndex, "BUSY");
    }

    private void dropCallAuthError(Integer callIndex) throws Exception {
        callProcessor.dropCall(callIndex, "AUTHENTICATION_ERROR");
    }

    private void answerIncomingCall(Msg msg) throws Exception {
        callProcessor.answerCall(msg.arg1(), (CallInfo) msg.obj());
    }

    private void dropUnauthorizedCall(Integer callIndex) throws Exception {
        callProcessor.dropCall(callIndex, "AUTHENTICATION_ERROR");
    }

    private void autoRefuseIncomingCall(Integer callIndex) throws Exception {
        callProcessor.autoRefuseCall(callIndex, "BUSY");
    }

    private void notifyIncomingCall(int callIndex, CallInfo callInfo) {
        callProcessor.onIncommingCall(callIndex, callInfo);
    }

    /**
     * Answering records callId as currentCallIndex first, so later drop, mute and module requests
     * target it; declining drops with the reason 'busy'.
     */
    private void answerOrDropCall(CallInfo callInfo, int callId, boolean isAnswerPressed) {
        if (isAnswerPressed) {
            currentCallIndex = callId;
            callProcessor.answerCall(callId, callInfo);
        } else {
            callProcessor.dropCall(callId, "busy");
        }

    }

    /**
     * Only logs when no ConferenceListener has been injected or set.
     */
    private void showConferenceActivity(int callId) {

        L.i("CallModule", "showConferenceActivity for " + callId);
        if (conferenceListener != null) {
            conferenceListener.showConference(callId);
        }
    }

    @Override
    public void onContentCleared() {

    }
}

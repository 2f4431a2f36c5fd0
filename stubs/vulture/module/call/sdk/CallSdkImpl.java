// Stand-in for the conferencing SDK's native call layer (vulture.module.call.sdk.CallSdkImpl, JNI). The media and
// the conference server are not here: a call to a conference number goes CONNECTING, then CONNECTED (or
// DISCONNECTED when there is no network or no number), and joins the numbers' conference held in this process (a
// device's earlier call to the same number ends, "CALL_REPLACED"); the layout reported is the other calls in that
// conference. A dropped call is reported DISCONNECTED with the reason
// given. Reports go through the CallSdkJniListener, on the call thread.
package vulture.module.call.sdk;

import android.util.NetworkState;

import com.valvirex.module.call.data.SDKLayoutInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CallSdkImpl implements ICallSdk {
    public static final String LOCAL_SOURCE_ID = "LocalPreviewID";
    private static final Map<String, Map<Integer, Call>> conferences = new LinkedHashMap<>();
    private static int nextIndex = 1;

    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private NetworkState network = NetworkState.NO_NETWORK;
    private String config;
    private String layoutConfig;
    private boolean contentSupport;

    private static final class Call {
        final int index;
        final String number;
        final String name;
        String mode;
        boolean audioMute;
        boolean videoMute;
        String state = "CALL_STATE_IDLE";

        Call(int index, String number, String name, String mode) {
            this.index = index;
            this.number = number;
            this.name = name;
            this.mode = mode;
        }
    }

    @Override
    public void setLayoutConfig(String config) {
        layoutConfig = config;
    }

    @Override
    public void setAIModuleConfig(int config) {
    }

    @Override
    public void setAudioFeature(int enable, int feature, int value) {
    }

    @Override
    public void heartbeat(long period) {
    }

    @Override
    public int prepareCall() {
        synchronized (conferences) {
            return nextIndex++;
        }
    }

    @Override
    public void makeCall(final int callIndex, final String remoteUri, String password, String peerType, String callMode, String remoteUser, String source) {
        String name = remoteUser;
        try {
            name = new JSONObject(remoteUser).optString("caller_number", remoteUser);
        } catch (JSONException | NullPointerException e) {
            // a plain name
        }
        final Call call = new Call(callIndex, remoteUri, name, callMode);
        calls.put(callIndex, call);
        state(call, "CALL_STATE_CONNECTING", "");
        if (network == NetworkState.NO_NETWORK || network.mAddress == null) {
            end(call, "NETWORK_UNREACHABLE");
        } else if (remoteUri == null || remoteUri.trim().isEmpty()) {
            end(call, "INVALID_NUMBER");
        } else {
            join(call);
        }
    }

    @Override
    public void answerCall(int callIndex, String remoteUri, String peerType, String callMode, boolean isAllAgree) {
        Call call = new Call(callIndex, remoteUri, remoteUri, callMode);
        calls.put(callIndex, call);
        join(call);
    }

    private void join(final Call call) {
        // a device holds one place in a conference: its earlier call to that number ends, replaced
        for (Call earlier : new ArrayList<>(calls.values())) {
            if (earlier != call && earlier.number.equals(call.number)) {
                end(earlier, "CALL_REPLACED");
            }
        }
        synchronized (conferences) {
            Map<Integer, Call> conference = conferences.get(call.number);
            if (conference == null) {
                conference = new LinkedHashMap<>();
                conferences.put(call.number, conference);
            }
            conference.put(call.index, call);
        }
        state(call, "CALL_STATE_CONNECTED", "");
        report(o -> o.onVideoStreamRequested(LOCAL_SOURCE_ID, 1280, 720, 16f / 9f));
        reportLayout(call);
    }

    private void reportLayout(Call call) {
        final ArrayList<SDKLayoutInfo> infos = new ArrayList<>();
        synchronized (conferences) {
            Map<Integer, Call> conference = conferences.get(call.number);
            if (conference != null) {
                for (Call other : conference.values()) {
                    if (other.index != call.index) {
                        infos.add(new SDKLayoutInfo(other.index, "Remote" + other.index, other.name,
                                "CallMode_AudioOnly".equals(other.mode) || other.videoMute ? "kLayoutStateAudioOnly" : "kLayoutStateReceived",
                                false, other.audioMute, other.videoMute));
                    }
                }
            }
        }
        final boolean video = !"CallMode_AudioOnly".equals(call.mode);
        report(o -> o.onLayoutChanged(video, false, false, infos.size(), infos));
    }

    @Override
    public void dropCall(int callIndex, String reason) {
        Call call = calls.get(callIndex);
        if (call == null) {
            call = new Call(callIndex, "", "", "");
        }
        end(call, reason);
    }

    private void end(final Call call, String reason) {
        calls.remove(call.index);
        synchronized (conferences) {
            Map<Integer, Call> conference = conferences.get(call.number);
            if (conference != null && conference.remove(call.index) != null && conference.isEmpty()) {
                conferences.remove(call.number);
            }
        }
        if ("CALL_STATE_CONNECTED".equals(call.state)) {
            report(o -> o.onVideoStreamReleased(LOCAL_SOURCE_ID));
        }
        state(call, "CALL_STATE_DISCONNECTED", reason);
    }

    private void state(final Call call, final String state, final String reason) {
        call.state = state;
        final String meetingId = "CALL_STATE_CONNECTED".equals(state) ? call.number : null;
        report(o -> o.onCallStateChanged(call.index, state, reason, meetingId, call.number, call.number));
    }

    @Override
    public void changeCallMode(int callIndex, String callMode) {
        Call call = calls.get(callIndex);
        if (call != null) {
            call.mode = callMode;
            reportLayout(call);
        }
    }

    @Override
    public String getStatisticsInfo() {
        JSONArray list = new JSONArray();
        for (Call call : calls.values()) {
            try {
                list.put(new JSONObject().put("callIndex", call.index).put("number", call.number).put("state", call.state)
                        .put("callMode", call.mode).put("audioMute", call.audioMute).put("videoMute", call.videoMute));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list.toString();
    }

    @Override
    public void setLayoutForceTarget(int remoteId) {
    }

    @Override
    public void notifyNetworkChanged(NetworkState networkState) {
        network = networkState == null ? NetworkState.NO_NETWORK : networkState;
    }

    @Override
    public void setContentSupport(boolean support) {
        contentSupport = support;
    }

    @Override
    public void notifyCDRResult(boolean result, int id) {
    }

    @Override
    public void setAudioConfig(String key, int value) {
    }

    @Override
    public void notifyCallMsgReceived(String data) {
    }

    @Override
    public void setConfig(String json) {
        config = json;
    }

    @Override
    public void setAudioEvent(String event) {
    }

    @Override
    public void mute(int callIndex, String mediaType, boolean mute) {
        Call call = calls.get(callIndex);
        if (call == null) return;
        if ("MeidaType_Audio".equals(mediaType)) {
            call.audioMute = mute;
        } else {
            call.videoMute = mute;
        }
    }

    private void report(CallSdkJniListener.Report report) {
        CallSdkJniListener listener = CallSdkJniListener.current();
        if (listener != null) {
            listener.report(report);
        }
    }
}

// Stand-in for the conferencing SDK's native call layer (vulture.module.call.sdk, JNI): what it reports.
package vulture.module.call.sdk;

import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;

import java.util.ArrayList;

public interface ICallSdkObserver {
    void onCallException(int callIndex, String[] info, String errorState);

    void onCallStateChanged(int callIndex, String callState, String reason, String meetingId, String remoteURI, String vcNumber);

    void onConfereeStateChanged(String id, boolean micMute, String callMode);

    void onConfCall(int id, CallInfo callInfo);

    void onCallReplace(CallReplaceEvent callReplaceEvent);

    void onIncommingCall(int id, CallInfo callInfo);

    void onConfMgmtStateChanged(int callIndex, String currentOperation, boolean openManageMode, boolean bMuteDisable, boolean bFeccDisable, boolean bContentDisable);

    void onVideoStreamRequested(String remoteID, int localTarget, int remoteTarget, float aspect);

    void onVideoStreamReleased(String remoteID);

    void onRecordStatusNotification(int callIndex, boolean flag, String displayName);

    void onAudioStreamRequested(String remoteId);

    void onAudioStreamReleased(String remoteId);

    void onAudioStreamReceived(String remoteId, int receivingPeople);

    void onAudioStreamRemoved(String remoteId, int receivingPeople);

    void onCDRReport(CdrEvent cdrEvent);

    void onLayoutChanged(boolean video, boolean content, boolean mixMode, int nodeCount, ArrayList<SDKLayoutInfo> layoutInfos);

    void onVideoStatusChange(int status);

    void onEventReport(String event);

    void onCallEventReport(int callIndex, String event, String params);

    void onContentStateChanged(ContentStateInfo contentStateInfo);

    void switchSpeakerOnMode(boolean flag);
}

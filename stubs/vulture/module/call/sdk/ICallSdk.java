// Stand-in for the conferencing SDK's native call layer (vulture.module.call.sdk, JNI): its interface.
package vulture.module.call.sdk;

import android.util.NetworkState;

public interface ICallSdk {
    void setLayoutConfig(String config);

    void setAIModuleConfig(int config);

    void setAudioFeature(int enable, int feature, int value);

    void heartbeat(long period);

    int prepareCall();

    void makeCall(int callIndex, String remoteUri, String password, String peerType, String callMode, String remoteUser, String source);

    void dropCall(int callIndex, String reason);

    void changeCallMode(int callIndex, String callMode);

    void answerCall(int callIndex, String remoteUri, String peerType, String callMode, boolean isAllAgree);

    String getStatisticsInfo();

    void setLayoutForceTarget(int remoteId);

    void notifyNetworkChanged(NetworkState networkState);

    void setContentSupport(boolean support);

    void notifyCDRResult(boolean result, int id);

    void setAudioConfig(String key, int value);

    void notifyCallMsgReceived(String data);

    void setConfig(String json);

    void setAudioEvent(String event);

    void mute(int callIndex, String mediaType, boolean mute);
}

/*
 * Callbacks for four call outcomes: connected, connecting, and two kinds of disconnect that carry
 * the SDK's call state and reason.
 */
package com.android.xiaoyu.nemointerface;

import com.valvirex.sdk.otf.NemoSDKListener;

/**
 * The call states that MeetingCallStateChangeUtil tells apart.
 */
public interface NemoCallStateListerner {
    void MeetingConnectingSucces();

    void MeetingConnect();

    void MeetingDiconnectCancel(NemoSDKListener.CallState callState, String reason);

    void MeetingDiconnectBusy(NemoSDKListener.CallState callState, String reason);
}

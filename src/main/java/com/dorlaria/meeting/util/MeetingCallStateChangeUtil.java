/*
 * Maps a call-state change onto the callbacks of a NemoCallStateListerner. The state is wrapped in
 * an Observable and handled on a new thread, so the listener methods run asynchronously and off
 * the caller's thread. Connecting and connected each fire one callback, a disconnect fires a
 * cancel or busy callback depending on the reason text, and all other states are ignored.
 */
package com.dorlaria.meeting.util;

import android.util.Log;

import com.valvirex.sdk.otf.NemoSDKListener;
import com.android.xiaoyu.nemointerface.NemoCallStateListerner;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class MeetingCallStateChangeUtil {

    public static void handlerCallStateChange(final NemoSDKListener.CallState state, final String reason, final NemoCallStateListerner listerner) {

        Observable.just(state)
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Consumer<NemoSDKListener.CallState>() {
                    @Override
                    public void accept(NemoSDKListener.CallState callState) throws Exception {
                        switch (callState) {
                            case CONNECTING:
                                if (listerner != null) {
                                    listerner.MeetingConnectingSucces();
                                }
                                Log.i("nemolog", "CONNECTING is " + state);
                                break;
                            case CONNECTED:
                                if (listerner != null) {
                                    listerner.MeetingConnect();
                                }
                                break;
                            case DISCONNECTED:
                                if (listerner == null) return;
                                // The reason must be non-null here; only the exact strings CANCEL
                                // and BUSY reach the listener, and any other reason is only
                                // logged.
                                if (reason.equals("CANCEL"))
                                    listerner.MeetingDiconnectCancel(callState, reason);
                                if (reason.equals("BUSY"))
                                    listerner.MeetingDiconnectBusy(callState, reason);
                                Log.i("nemolog", "reason is " + reason);
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

}

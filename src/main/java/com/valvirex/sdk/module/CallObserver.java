package com.valvirex.sdk.module;

import android.util.SparseArray;

import com.valvirex.module.call.data.CallSession;

/**
 * Told of the calls observed (CallModuleProcessor.Callback.handleObserverChanged).
 */
public interface CallObserver {
    void onObserverChanged(SparseArray<CallSession> sessions);
}

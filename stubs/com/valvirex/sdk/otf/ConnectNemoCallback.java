// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.ConnectNemoCallback): the answer to a sign-in.
package com.valvirex.sdk.otf;

public interface ConnectNemoCallback {
    void onFailed(int errorType);

    void onSuccess(String nemoId);
}

// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.Settings): the app's key for the SDK.
package com.valvirex.sdk.otf;

public class Settings {
    private final String appId;

    public Settings(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}

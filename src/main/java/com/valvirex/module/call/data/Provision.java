/*
 * Carries a device's identity, its token timing and its media limits as plain fields with no
 * getters, so a reflection-based serializer such as the Gson in JsonUtil is how its values get
 * out. The four constructor values are final; every other field stays at the Java default (0, null
 * or false) until its setter runs, and nothing checks the values.
 */
package com.valvirex.module.call.data;

/**
 * The device's provision handed to the call layer as JSON (JsonUtil): device id and token, the
 * token's expiry and the current time, and the media limits.
 */
public class Provision {
    private final String deviceId;
    private final String deviceToken;
    private final long tokenExpireTime;
    /**
     * Taken at construction and never refreshed, so it describes the moment the object was built,
     * not the moment it is serialized.
     */
    private final long currentSystemTime;
    /**
     * Null until setDeviceType runs; Gson leaves null fields out by default, so an unset type is
     * absent from the JSON.
     */
    private String deviceType;
    private int maxFrameRateTx;
    private String maxResolutionTx;
    private int maxFrameRateRx;
    private String maxResolutionRx;
    private boolean enableIce;
    private boolean enableOpus;
    private boolean enableMulti720P;

    public Provision(String deviceId, String deviceToken, long tokenExpireTime, long currentSystemTime) {
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.tokenExpireTime = tokenExpireTime;
        this.currentSystemTime = currentSystemTime;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setMaxFrameRateTx(int maxFrameRateTx) {
        this.maxFrameRateTx = maxFrameRateTx;
    }

    public void setMaxResolutionTx(String maxResolutionTx) {
        this.maxResolutionTx = maxResolutionTx;
    }

    public void setMaxFrameRateRx(int maxFrameRateRx) {
        this.maxFrameRateRx = maxFrameRateRx;
    }

    public void setMaxResolutionRx(String maxResolutionRx) {
        this.maxResolutionRx = maxResolutionRx;
    }

    public void setEnableIce(boolean enableIce) {
        this.enableIce = enableIce;
    }

    public void setEnableOpus(boolean enableOpus) {
        this.enableOpus = enableOpus;
    }

    public void setEnableMulti720P(boolean enableMulti720P) {
        this.enableMulti720P = enableMulti720P;
    }
}

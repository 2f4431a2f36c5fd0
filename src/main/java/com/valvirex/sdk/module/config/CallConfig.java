/*
 * Holds the call settings, with defaults that apply before any sign-in: device type "SOFT", 15 fps
 * and "720P" for sending and receiving, ICE and Opus on, multiple 720P off and stranger calls
 * allowed. Only the caller number, device id, token and expiry have setters here. The media limits
 * and flags have getters alone, so they keep those initial values.
 */
package com.valvirex.sdk.module.config;

import vulture.module.audio.IAudioConfig;

/**
 * The device's call settings: its number and provision (device id, token and its expiry) and
 * the media limits. The SDK fills it when the account signs in.
 */
public class CallConfig implements IAudioConfig {
    /**
     * Starts empty rather than null, unlike deviceId and deviceToken, which stay null until their
     * setters run.
     */
    private String callerNumber = "";
    private String deviceId;
    private String deviceToken;
    private long tokenExpireTime;
    private String deviceType = "SOFT";
    private int maxFrameRateTx = 15;
    private String maxResolutionTx = "720P";
    private int maxFrameRateRx = 15;
    private String maxResolutionRx = "720P";
    private boolean enableIce = true;
    private boolean enableOpus = true;
    private boolean enableMulti720P;
    private boolean allowStrangerCall = true;

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public long getTokenExpireTime() {
        return tokenExpireTime;
    }

    public void setTokenExpireTime(long tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }

    /**
     * Not stored: it reads the wall clock in milliseconds on every call, so two calls can differ,
     * and there is no setter for it.
     */
    public long getCurrentSystemTime() {
        return System.currentTimeMillis();
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getMaxFrameRateTx() {
        return maxFrameRateTx;
    }

    public String getMaxResolutionTx() {
        return maxResolutionTx;
    }

    public int getMaxFrameRateRx() {
        return maxFrameRateRx;
    }

    public String getMaxResolutionRx() {
        return maxResolutionRx;
    }

    public boolean isEnableIce() {
        return enableIce;
    }

    public boolean isEnableOpus() {
        return enableOpus;
    }

    public boolean isEnableMulti720P() {
        return enableMulti720P;
    }

    public boolean isAllowStrangerCall() {
        return allowStrangerCall;
    }
}

// Plain stand-in for the Baidu OCR SDK's AccessToken (com.baidu.ocr.sdk.model), which can't be had here.
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

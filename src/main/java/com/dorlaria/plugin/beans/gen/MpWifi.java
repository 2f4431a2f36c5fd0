package com.dorlaria.plugin.beans.gen;

import java.io.Serializable;

/**
 * A Wi-Fi network of the company: its SSID, password and cipher type ("WEP", "WPA"..., empty for an open network).
 */
public class MpWifi implements Serializable {
    private static final long serialVersionUID = 1L;

    public long wifiId;
    public String wifiName;
    public String password;
    public String wifiCipherType;

    public MpWifi() {
    }
}

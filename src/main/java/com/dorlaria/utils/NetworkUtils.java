package com.dorlaria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.dorlaria.R;

public class NetworkUtils {
    /** True when the device has a connected network. */
    public static boolean checkNet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the device is connected through Wi-Fi. */
    public static boolean checkWifiNet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Like {@link #checkNet}, and when there is no network shows {@code tip} as a toast (a default text when the tip
     * is empty).
     */
    public static boolean checkNetAndTip(Context context, String tip) {
        boolean connected = checkNet(context);
        if (!connected && context != null) {
            String text = StringUtils.isNullOrEmpty(tip) ? context.getString(R.string.utils_network_unavailable) : tip;
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    /** The SSID of the Wi-Fi the device is on (without its quotes), or null. */
    public static String getWifiName(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
    }

    /** The device's MAC address on the Wi-Fi, or null. */
    public static String getWifiMacAddress(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? null : info.getMacAddress();
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}

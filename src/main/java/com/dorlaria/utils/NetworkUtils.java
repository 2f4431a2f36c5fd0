package com.dorlaria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
}

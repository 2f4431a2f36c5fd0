package com.dorlaria.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorlaria.app.VPClient;

/**
 * Facts about the installed app, read from the package manager with the client's context.
 */
public class DeviceUtils {
    /** The app's versionCode, or 0 when the package can't be read. */
    public static int getVersionCode() {
        Context context = VPClient.getInstance().getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}

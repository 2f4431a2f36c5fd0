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

    /** The app's versionName, or "" when the package can't be read. */
    public static String getVersionName() {
        Context context = VPClient.getInstance().getApplicationContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}

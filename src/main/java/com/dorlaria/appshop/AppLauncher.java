package com.dorlaria.appshop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.utils.StringUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens an app of the local app list (MpAppHisV by PACKAGE_NAME): an H5 app (appType "H5") in
 * {@link H5Activity} at its appUrl, a native one by its action (appUrl; one starting with "." follows the
 * package name, as in ActionConstans) with the parameters as extras.
 */
public class AppLauncher {
    public static final String APP_TYPE_H5 = "H5";

    private static AppLauncher instance;

    public static synchronized AppLauncher getInstance() {
        if (instance == null) {
            instance = new AppLauncher();
        }
        return instance;
    }

    public void callApp(Context context, String packageName, HashMap<String, String> params) {
        callApp(context, packageName, params, null);
    }

    /**
     * target, for an H5 app, is a page of the app (relative to its appUrl); the parameters go into the page's
     * query ("parameter" as it is, the others as key=value).
     */
    public void callApp(Context context, String packageName, HashMap<String, String> params, String target) {
        if (StringUtils.isNullOrEmpty(packageName)) {
            Toast.makeText(context, context.getString(R.string.app_launch_error_packagename), Toast.LENGTH_SHORT).show();
            return;
        }
        MpAppHisV app = DAOUtils.queryDataSimple4First(MpAppHisV.class, "PACKAGE_NAME", packageName);
        if (app == null || StringUtils.isNullOrEmpty(app.appUrl)) {
            Toast.makeText(context, context.getString(R.string.app_launch_error_app), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        if (APP_TYPE_H5.equalsIgnoreCase(app.appType)) {
            intent = new Intent(context, H5Activity.class);
            intent.putExtra("url", pageUrl(app.appUrl, target, params));
            intent.putExtra("title", app.appName);
            intent.putExtra("appId", app.appId);
        } else {
            String action = app.appUrl.startsWith(".") ? context.getPackageName() + app.appUrl : app.appUrl;
            intent = new Intent(action);
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue());
                }
            }
        }
        start(context, intent);
    }

    /** A page that is no app of the list (a link of a message): contactId is the sender it came from. */
    public void openUrlWithH5Activity(Context context, String url, long contactId) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", url);
        intent.putExtra("appId", contactId);
        start(context, intent);
    }

    private static String pageUrl(String appUrl, String target, Map<String, String> params) {
        String url = StringUtils.isNullOrEmpty(target) ? appUrl : URI.create(appUrl).resolve(target).toString();
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (StringUtils.isNullOrEmpty(e.getValue())) {
                    continue;
                }
                query.append(query.length() == 0 ? "" : "&");
                query.append("parameter".equals(e.getKey()) ? e.getValue() : e.getKey() + "=" + Uri.encode(e.getValue()));
            }
        }
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.app_launch_error_app), Toast.LENGTH_SHORT).show();
        }
    }
}

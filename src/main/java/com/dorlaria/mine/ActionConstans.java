/*
 * Holds the app's intent action strings and helpers that test, start or resolve them. Each field
 * starts as a bare suffix until initAction rewrites it as the package name plus that suffix; for a
 * package com.example.app, ACTION_SINGLE_CHAT becomes com.example.app.single.chat. Each helper
 * builds an implicit Intent from an action string and queries or starts it through the
 * PackageManager.
 */
package com.dorlaria.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.dorlaria.app.VPClient;

import java.util.List;

/**
 * 动作常量类
 */

public class ActionConstans {
    public static String ACTION_LOGIN = ".action.LOGIN";
    public static String ACTION_LOGIN_USER = ".action.LOGIN_USER";
    public static String ACTION_SERVICENO = ".action.SERVICENO";
    public static String ACTION_SERVICENOLIST = ".shop.servicenolist";
    public static String ACTION_APPLIST = ".shop.applist";
    public static String ACTION_WEBVIEW = ".webview.view";
    public static String ACTION_WEBVIEW_CVTE = ".webview.view.cvte";
    public static String ACTION_VIDEO_AUDIO_CHAT = ".video.audio.chat";
    public static String ACTION_SEARCH_NEW_FRIEND_ACTIVITY = ".SearchNewFriendActivity";
    public static String ACTION_SEARCH_MSG = ".search.msg";
    public static String ACTION_PHONE_CALL_RESPOND = ".phone.call.respond";
    public static String ACTION_PHONE_CALL_RESPOND_GROUP = ".phone.call.respond.group";
    public static String ACTION_NETDIC_LIST = ".netdic.netdiclist";
    public static String ACTION_SINGLE_CHAT = ".single.chat";
    public static String ACTION_GROUP_CHAT = ".group.chat";
    
    /**
     * Reads the package name from VPClient's application context for each field, so calling it
     * again gives the same values as long as that name is unchanged.
     */
    public static void initAction() {
        ACTION_LOGIN = VPClient.getInstance().getApplicationContext().getApplicationContext().getPackageName() + ".action.LOGIN";
        ACTION_LOGIN_USER = VPClient.getInstance().getApplicationContext().getPackageName() + ".action.LOGIN_USER";
        ACTION_SERVICENO = VPClient.getInstance().getApplicationContext().getPackageName()
                + ".action.SERVICENO";
        ACTION_SERVICENOLIST = VPClient.getInstance().getApplicationContext().getPackageName()
                + ".shop.servicenolist";
        ACTION_APPLIST = VPClient.getInstance().getApplicationContext().getPackageName() + ".shop.applist";
        ACTION_WEBVIEW = VPClient.getInstance().getApplicationContext().getPackageName() + ".webview.view";
        ACTION_WEBVIEW_CVTE = VPClient.getInstance().getApplicationContext().getPackageName() + ".webview.view.cvte";
        ACTION_VIDEO_AUDIO_CHAT = VPClient.getInstance().getApplicationContext().getPackageName() + ".video.audio.chat";
        ACTION_SEARCH_NEW_FRIEND_ACTIVITY = VPClient.getInstance().getApplicationContext().getPackageName() + ".SearchNewFriendActivity";
        ACTION_SEARCH_MSG = VPClient.getInstance().getApplicationContext().getPackageName() + ".search.msg";
        ACTION_PHONE_CALL_RESPOND = VPClient.getInstance().getApplicationContext().getPackageName() + ".phone.call.respond";
        ACTION_PHONE_CALL_RESPOND_GROUP = VPClient.getInstance().getApplicationContext().getPackageName() + ".phone.call.respond.group";
        ACTION_NETDIC_LIST = VPClient.getInstance().getApplicationContext().getPackageName() + ".netdic.netdiclist";
        ACTION_SINGLE_CHAT = VPClient.getInstance().getApplicationContext().getPackageName() + ".single.chat";
        ACTION_GROUP_CHAT = VPClient.getInstance().getApplicationContext().getPackageName() + ".group.chat";
    }

    /**
     * True when at least one activity resolves the action under MATCH_DEFAULT_ONLY, the match an
     * implicit startActivity uses; false for a null context or an empty action.
     */
    public static boolean isActionSupport(Context context,String api) {
        if (context == null || TextUtils.isEmpty(api)) return false;
        Intent intent = new Intent(api);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Starts the action with no extras or flags. If nothing handles it, startActivity throws
     * ActivityNotFoundException, so isActionSupport can be checked first.
     */
    public static void forwardActivityByAction(Activity context,String api) {
        if (context == null || TextUtils.isEmpty(api)) return;
        Intent intent = new Intent(api);
        context.startActivity(intent);
    }

    /**
     * Returns the class of the first activity that resolves the action, or null when the context
     * is null, the action is empty, nothing matches or the class name cannot be loaded.
     */
    public static Class getClassByAction(Context context, String api) {
        Class cls = null;
        try {
            if(context == null || TextUtils.isEmpty(api)) return null;
            Intent intent = new Intent(api);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            if(list!=null && list.size()>0) {
                ActivityInfo activityInfo = list.get(0).activityInfo;
                // Class.forName loads the class by name through this class's loader, so only
                // activity classes visible to this app resolve.
                if(activityInfo!=null && !TextUtils.isEmpty(activityInfo.name)) cls = Class.forName(activityInfo.name);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }
}

package com.dorlaria.utils;

import android.content.Context;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.db.DAOHelper;
import com.dorlaria.file.FilePathConstants;

import java.io.File;

/**
 * Wipes what the app keeps of one user on this device (asked for by the server through a push): the user's
 * database and folder, and the remembered login when it is that user's. A logged-in user is logged out first.
 */
public class ClearDataUtils {

    public static void clearData(Context context, long userId) {
        if (context == null || userId <= 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferencesUtils.getInstance(appContext);
        String userCode = findUserCode(userId);

        VPClient client = VPClient.getInstance();
        if (client != null) {
            if (VPClient.getUserId() == userId) {
                client.getLoginManager().logout();
            }
            DAOHelper helper = client.getDaoManager();
            if (helper != null && helper.getUserId() == userId) {
                helper.close();
            }
        }

        if (SharedPreferencesUtils.getLong("LAST_USER_ID", 0L) == userId) {
            SharedPreferencesUtils.remove("LAST_USER_ID");
            SharedPreferencesUtils.remove("LAST_USER_ACCOUNT");
            SharedPreferencesUtils.remove("LAST_USER_AVATAR");
            SharedPreferencesUtils.remove("userPwd");
        }

        appContext.deleteDatabase("vp_" + userId + ".db");
        if (!StringUtils.isNullOrEmpty(userCode)) {
            deleteRecursively(new File(FilePathConstants.APP_ROOT_PATH, userCode));
        }
    }

    /** The account of the user, from the open database or the remembered login; null when unknown. */
    private static String findUserCode(long userId) {
        VPClient client = VPClient.getInstance();
        if (client != null && client.getCurrentUser() != null && client.getCurrentUser().userId == userId) {
            return client.getCurrentUser().userCode;
        }
        if (client != null && client.getDaoManager() != null && client.getDaoManager().getUserId() == userId) {
            try {
                MpUsers user = VPClient.getDao(MpUsers.class).queryForId(userId);
                if (user != null) {
                    return user.userCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (SharedPreferencesUtils.getLong("LAST_USER_ID", 0L) == userId) {
            return SharedPreferencesUtils.getString("LAST_USER_ACCOUNT", null);
        }
        return null;
    }

    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}

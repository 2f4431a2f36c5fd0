/*
 * Tells whether an intent action can be started by asking the package manager for matching
 * activities; a null context or empty action gives false without asking.
 */
package com.dorlaria.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class CtxUtils {
    /** True when some activity answers an implicit intent with this action (category DEFAULT). */
    public static boolean isIntentExisting(Context context, String action) {
        if (context == null || StringUtils.isNullOrEmpty(action)) {
            return false;
        }
        Intent intent = new Intent(action);
        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means no activity would handle the intent.
        return activities != null && !activities.isEmpty();
    }
}

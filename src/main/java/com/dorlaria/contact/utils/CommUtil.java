package com.dorlaria.contact.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorlaria.app.VPClient;
import com.dorlaria.utils.SharedPreferencesUtils;

/**
 * Small helpers of the contacts screens.
 */
public class CommUtil {
    /** Preference key (per user) of "there are new friend requests not yet looked at". */
    public static final String KEY_NEW_FRIEND_STATE = "NEW_FRIEND_STATE_";

    public static void saveNewFriendState(boolean hasNew) {
        SharedPreferencesUtils.setBoolean(KEY_NEW_FRIEND_STATE + VPClient.getUserId(), hasNew);
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideSoftInputFromWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

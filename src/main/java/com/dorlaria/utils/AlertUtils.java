package com.dorlaria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain confirm dialogs.
 */
public class AlertUtils {

    /** Asks {@code msg}: the {@code no} button only closes, the {@code yes} button closes and tells {@code yesListener}. */
    public static void alertDialogWithYesAndNo(Context context, String msg, String no, String yes,
                                               DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setNegativeButton(no, null)
                .setPositiveButton(yes, yesListener)
                .show();
    }
}

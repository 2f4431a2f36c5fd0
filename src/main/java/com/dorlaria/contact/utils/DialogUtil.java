package com.dorlaria.contact.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dorlaria.R;

/**
 * Small dialogs of the contacts screens.
 */
public class DialogUtil {
    /** Shows the organisation's full name (a profile cuts it short). */
    public static void showOrgFullNameDialog(Context context, String orgName) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.org_full_name)
                .setMessage(orgName)
                .setPositiveButton(R.string.sure, null)
                .show();
    }
}

/*
 * Gates the splash screen on runtime permissions. checkPermission collects the ungranted ones and
 * either moves on at once to intoActivity or asks for them, and the request's answer then moves on
 * in the same way, whatever the user chose.
 */
package com.dorlaria.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash screen: asks for the permissions the app needs, then {@link #intoActivity()} chooses and opens
 * the next screen. {@code isIntoActivity} turns true once the permission step is over.
 */
public abstract class AbstractWelcomeActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected boolean isIntoActivity = false;

    public abstract void intoActivity();

    protected void checkPermission() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Below Android M runtime permission requests do not exist, so the ungranted list is not
        // acted on there and the next screen opens at once.
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isIntoActivity = true;
            intoActivity();
        } else {
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to this request leads on, denials included; intoActivity runs without looking
        // at grantResults, and nothing is asked again.
        if (requestCode == REQUEST_PERMISSIONS) {
            isIntoActivity = true;
            intoActivity();
        }
    }
}

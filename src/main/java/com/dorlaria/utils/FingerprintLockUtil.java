package com.dorlaria.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.dorlaria.app.VPClient;

/**
 * The fingerprint lock of each user (a flag per user code in the preferences) and what the device offers: a
 * fingerprint sensor, and fingerprints enrolled in the system settings.
 */
public class FingerprintLockUtil {
    private static final String KEY_PREFIX = "FINGERPRINT_LOCK_";

    private static volatile FingerprintLockUtil instance;

    public static FingerprintLockUtil getInstance() {
        if (instance == null) {
            synchronized (FingerprintLockUtil.class) {
                if (instance == null) {
                    instance = new FingerprintLockUtil();
                }
            }
        }
        return instance;
    }

    /** True when the user turned the fingerprint lock on. */
    public boolean isLocked(String userCode) {
        if (StringUtils.isNullOrEmpty(userCode)) return false;
        return SharedPreferencesUtils.getBoolean(KEY_PREFIX + userCode, false);
    }

    /** Turns the fingerprint lock on for the user. */
    public void lock(String userCode) {
        if (StringUtils.isNullOrEmpty(userCode)) return;
        SharedPreferencesUtils.setBoolean(KEY_PREFIX + userCode, true);
    }

    /** Turns the fingerprint lock off for the user. */
    public void unlock(String userCode) {
        if (StringUtils.isNullOrEmpty(userCode)) return;
        SharedPreferencesUtils.remove(KEY_PREFIX + userCode);
    }

    /** The device's fingerprint service, or null where there is none (before Android 6, or no such service). */
    public FingerprintManager getFingerprintManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        Context context = VPClient.getInstance().getApplicationContext();
        try {
            return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when the device has a fingerprint sensor. */
    public boolean isSupportFingerprint() {
        FingerprintManager manager = getFingerprintManager();
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** True when fingerprints are enrolled in the device's settings. */
    public boolean isOpenFingerprint() {
        FingerprintManager manager = getFingerprintManager();
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }
}

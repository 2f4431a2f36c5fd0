package com.dorlaria.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The gesture lock of each user: a gesture is the sequence of points drawn on the 3x3 grid (e.g. "0125" for
 * top-left, top-middle, top-right, middle-right). Kept per user code in the preferences, as a SHA-256 digest.
 */
public class GestureLockUtil {
    /** A gesture joins at least this many points. */
    public static final int MIN_POINTS = 4;
    private static final String KEY_PREFIX = "GESTURE_LOCK_";

    private static volatile GestureLockUtil instance;

    public static GestureLockUtil getInstance() {
        if (instance == null) {
            synchronized (GestureLockUtil.class) {
                if (instance == null) {
                    instance = new GestureLockUtil();
                }
            }
        }
        return instance;
    }

    /** True when the user has set a gesture. */
    public boolean isLocked(String userCode) {
        if (StringUtils.isNullOrEmpty(userCode)) return false;
        return !StringUtils.isNullOrEmpty(SharedPreferencesUtils.getString(KEY_PREFIX + userCode, ""));
    }

    /** Sets the user's gesture; false (and nothing stored) when it joins fewer than {@link #MIN_POINTS} points. */
    public boolean setLockPwd(String userCode, String gesture) {
        if (StringUtils.isNullOrEmpty(userCode) || gesture == null || gesture.length() < MIN_POINTS) return false;
        SharedPreferencesUtils.setString(KEY_PREFIX + userCode, digest(userCode, gesture));
        return true;
    }

    /** True when {@code gesture} is the one the user set. */
    public boolean checkLockPwd(String userCode, String gesture) {
        if (!isLocked(userCode) || gesture == null) return false;
        return digest(userCode, gesture).equals(SharedPreferencesUtils.getString(KEY_PREFIX + userCode, ""));
    }

    /** Removes the user's gesture: the app no longer asks for it. */
    public void clearLockPwd(String userCode) {
        if (StringUtils.isNullOrEmpty(userCode)) return;
        SharedPreferencesUtils.remove(KEY_PREFIX + userCode);
    }

    private static String digest(String userCode, String gesture) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((userCode + ":" + gesture).getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

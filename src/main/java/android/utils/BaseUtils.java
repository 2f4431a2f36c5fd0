package android.utils;

/**
 * Small helpers of the conferencing SDK.
 */
public class BaseUtils {

    /** The string itself, or the default when it is null. */
    public static String toStr(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}

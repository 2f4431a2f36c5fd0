package com.valvirex.util;

/**
 * Base64 of the SDK, with android.util.Base64's flags (2 = NO_WRAP).
 */
public class Base64 {
    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }
}

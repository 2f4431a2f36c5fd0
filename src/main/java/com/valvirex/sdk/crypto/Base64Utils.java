/*
 * Decodes Base64 text as UTF-8, returning the given default when the input is null or decoding or
 * charset conversion throws.
 */
package com.valvirex.sdk.crypto;

import android.util.Base64;

public class Base64Utils {
    public static String decodeOrDefault(String encodedContent, String defaultValue) {
        if (null == encodedContent) return defaultValue;
        String newContent = defaultValue;
        try {
            newContent = new String(Base64.decode(encodedContent, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {

        }
        return newContent;
    }
}

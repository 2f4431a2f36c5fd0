package com.valvirex.util;

import com.google.gson.Gson;

/**
 * Objects to JSON for the call layer.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}

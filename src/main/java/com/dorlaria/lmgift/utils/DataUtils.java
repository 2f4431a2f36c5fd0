package com.dorlaria.lmgift.utils;

import com.dorlaria.app.VPClient;

/**
 * Data look-ups of the gift and lucky money screens.
 */
public class DataUtils {

    /** The user's name as this device knows it, "" for an unknown user. */
    public static String getNameById(long userId) {
        return VPClient.getInstance().getUserInfoManager().getName(userId);
    }
}

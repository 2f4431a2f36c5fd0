package com.dorlaria.lmgift;

/**
 * Constants of the gift / lucky money module.
 */
public class LmGiftConstants {
    /** Preference key: time (ms) of the last update of the local gift catalogue. */
    public static final String GIFT_LAST_UPDATE_TIME = "GIFT_LAST_UPDATE_TIME";
}

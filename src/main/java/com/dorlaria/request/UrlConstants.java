package com.dorlaria.request;

/** Backend addresses; the app's client sets them at start. */
public class UrlConstants {
    public static String MP_HOST = "";
    public static String MP_UPLOAD_URL = "";
}

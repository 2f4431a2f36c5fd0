package com.dorlaria.contact.utils;

/**
 * Switches of the contacts module that an app sets at start.
 */
public class Constant {
    /** Show every organisation of the user (from the local database) rather than asking the server. */
    public static boolean isShowAllOrgs = false;
}

package com.dorlaria.contact.utils;

/**
 * Switches of the contacts module that an app sets at start.
 */
public class Constant {
    /** Show every organisation of the user (from the local database) rather than asking the server. */
    public static boolean isShowAllOrgs = false;

    /** The contact picker's page of the org tree (SelectContactActivity creates its pages by class name). */
    public static final String TAG_ORG_FRAGMENT_FULL_NAME = "com.dorlaria.contact.fragment.TagOrgFragment";
}

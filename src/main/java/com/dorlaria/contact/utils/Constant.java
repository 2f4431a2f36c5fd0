package com.dorlaria.contact.utils;

/**
 * Switches of the contacts module that an app sets at start.
 */
public class Constant {
    /** Show every organisation of the user (from the local database) rather than asking the server. */
    public static boolean isShowAllOrgs = false;

    /** The contact picker's page of the org tree (SelectContactActivity creates its pages by class name). */
    public static final String TAG_ORG_FRAGMENT_FULL_NAME = "com.dorlaria.contact.fragment.TagOrgFragment";

    /** The meeting picker's page of the org tree (departments open as tabs unless picked before). */
    public static final String TAG_ORG_FRAGMENT_FULL_NAME_MEETING = "com.dorlaria.meeting.activity.MeetingTagOrgFragment";

    /** The picker's page of the user's contacts sorted into groups (by the first letter of their names). */
    public static final String TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME = "com.dorlaria.contact.fragment.TagLocalGroupFragment";

    /** The picker's page of the user's contacts (friends), one list. */
    public static final String TAG_CONTACT_FRAGMENT_FULL_NAME = "com.dorlaria.contact.fragment.TagContactFragment";
}

package com.dorlaria.beans.gen;

import java.io.Serializable;

/**
 * A friend (contactType USER) or a group (GROUP) in one list, as a picker shows them.
 */
public class MpFriendsAndGroups implements Serializable {
    private static final long serialVersionUID = 1L;

    public long contactId;
    public String contactName;
    public String contactType;
    public String avatar;

    public MpFriendsAndGroups() {
    }
}

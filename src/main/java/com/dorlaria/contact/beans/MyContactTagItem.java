package com.dorlaria.contact.beans;

import java.io.Serializable;

/**
 * A group of the user's contacts as a list shows it: its id, name and number of people.
 */
public class MyContactTagItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public long tagId;
    public String tagName;
    public int num;

    public MyContactTagItem() {
    }
}

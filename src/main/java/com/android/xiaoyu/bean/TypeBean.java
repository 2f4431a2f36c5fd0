package com.android.xiaoyu.bean;

/**
 * An item of a wheel picker: its id and the text shown.
 */
public class TypeBean {
    private final int id;
    private final String text;

    public TypeBean(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getPickerViewText() {
        return text;
    }
}

package com.dorlaria.chat.bean;

import java.io.Serializable;

/**
 * One name/value parameter of a configured chat module, message item or toolbar app.
 */
public class ChatConfigParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public ChatConfigParams() {
    }

    public ChatConfigParams(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

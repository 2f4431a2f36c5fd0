package com.dorlaria.chat.keyboard.bean;

/**
 * The conversation a chat toolbar app works for: the peer's or group's id and the conversation's module type
 * (SINGLE, GROUP, ...).
 */
public class ITBActivityInfo {
    private long id;
    private String moduleType;

    public ITBActivityInfo(long id, String moduleType) {
        this.id = id;
        this.moduleType = moduleType;
    }

    public long getId() {
        return id;
    }

    public String getModuleType() {
        return moduleType;
    }
}

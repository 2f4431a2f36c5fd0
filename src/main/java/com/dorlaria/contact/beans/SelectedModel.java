package com.dorlaria.contact.beans;

import java.io.Serializable;

/**
 * An item picked in a contact picker. type is USER, EMP, DEPT or GROUP; contactId is the user or group id,
 * modelId the id of the picked row itself (the department id for DEPT).
 */
public class SelectedModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private long contactId;
    private long modelId;
    private String name;
    private String avatar;
    private String type;

    public SelectedModel() {
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

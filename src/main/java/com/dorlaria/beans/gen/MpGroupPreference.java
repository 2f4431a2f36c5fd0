/*
 * Maps one MP_GROUP_PREFERENCE row through ORMLite: a key/value setting of one user for one group.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user's setting for one group (table MP_GROUP_PREFERENCE), e.g. key IS_SILENCE.
 */
@DatabaseTable(tableName = "MP_GROUP_PREFERENCE")
public class MpGroupPreference implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * clientId is the primary key; groupId, userId and preferenceKey are plain columns, so the
     * mapping itself does not keep a single row per group, user and key.
     */
    @DatabaseField(columnName = "CLIENT_ID", id = true)
    public String clientId;
    @DatabaseField(columnName = "GROUP_ID")
    public long groupId;
    @DatabaseField(columnName = "USER_ID")
    public long userId;
    @DatabaseField(columnName = "PREFERENCE_KEY")
    public String preferenceKey;
    @DatabaseField(columnName = "PREFERENCE_VALUE")
    public String preferenceValue;

    public MpGroupPreference() {
    }
}

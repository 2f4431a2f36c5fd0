/*
 * Maps a group-chat row of MP_GROUP_MSG_HIS; it declares no columns, inheriting them from
 * AbstractMsgHis.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A group-chat message (table MP_GROUP_MSG_HIS).
 */
@DatabaseTable(tableName = "MP_GROUP_MSG_HIS")
public class MpGroupMsgHis extends AbstractMsgHis {
    private static final long serialVersionUID = 1L;

    public MpGroupMsgHis() {
    }
}

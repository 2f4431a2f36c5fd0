/*
 * Maps a single-chat row of MP_MSG_HIS, with every column inherited from AbstractMsgHis.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A single-chat message (table MP_MSG_HIS).
 */
@DatabaseTable(tableName = "MP_MSG_HIS")
public class MpMsgHis extends AbstractMsgHis {
    private static final long serialVersionUID = 1L;

    public MpMsgHis() {
    }
}

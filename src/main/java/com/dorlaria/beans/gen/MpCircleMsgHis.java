package com.dorlaria.beans.gen;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A message of the work circle (table MP_CIRCLE_MSG_HIS): a notice to the user about the circle's posts.
 */
@DatabaseTable(tableName = "MP_CIRCLE_MSG_HIS")
public class MpCircleMsgHis extends AbstractMsgHis {
    private static final long serialVersionUID = 1L;

    public MpCircleMsgHis() {
    }
}

package com.dorlaria.beans.gen;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A service message (public numbers and system notices) (table MP_SVR_MSG_HIS).
 */
@DatabaseTable(tableName = "MP_SVR_MSG_HIS")
public class MpSvrMsgHis extends AbstractMsgHis {
    private static final long serialVersionUID = 1L;

    public MpSvrMsgHis() {
    }
}

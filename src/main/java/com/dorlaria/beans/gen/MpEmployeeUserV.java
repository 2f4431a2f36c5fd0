package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One employment of a user in an organisation (table MP_EMPLOYEE_USER_V). A user may be employed in several
 * organisations, so the row is keyed by the employment id, not by USER_ID.
 */
@DatabaseTable(tableName = "MP_EMPLOYEE_USER_V")
public class MpEmployeeUserV implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "EMP_ID", id = true)
    public long empId;
    @DatabaseField(columnName = "USER_ID")
    public long userId;
    @DatabaseField(columnName = "USER_NAME")
    public String userName;
    @DatabaseField(columnName = "AVATAR")
    public String avatar;
    @DatabaseField(columnName = "ORG_ID")
    public long orgId;
    @DatabaseField(columnName = "DEPT_NAME")
    public String deptName;

    public MpEmployeeUserV() {
    }
}

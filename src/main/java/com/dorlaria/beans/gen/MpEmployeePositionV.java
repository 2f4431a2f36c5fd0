/*
 * Maps one row of MP_EMPLOYEE_POSITION_V to an object through ORMLite, one public field per
 * column; orgName and deptName carry names beside orgId, so a profile can show them as they are.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A position of a user in an organisation's department (table MP_EMPLOYEE_POSITION_V), as a profile shows it.
 */
@DatabaseTable(tableName = "MP_EMPLOYEE_POSITION_V")
public class MpEmployeePositionV implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * empId is the primary key, so rows are told apart by it and not by userId.
     */
    @DatabaseField(columnName = "EMP_ID", id = true)
    public long empId;
    @DatabaseField(columnName = "USER_ID")
    public long userId;
    @DatabaseField(columnName = "ORG_ID")
    public long orgId;
    @DatabaseField(columnName = "ORG_NAME")
    public String orgName;
    @DatabaseField(columnName = "DEPT_NAME")
    public String deptName;
    @DatabaseField(columnName = "POSITION_NAME")
    public String positionName;

    /**
     * ORMLite builds each row's object through this no-argument constructor.
     */
    public MpEmployeePositionV() {
    }
}

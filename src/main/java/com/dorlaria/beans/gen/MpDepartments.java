package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A department of an organisation (table MP_DEPARTMENTS); detailType "B02" marks a leaf department.
 */
@DatabaseTable(tableName = "MP_DEPARTMENTS")
public class MpDepartments implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "DEPT_ID", id = true)
    public long deptId;
    @DatabaseField(columnName = "DEPT_NAME")
    public String deptName;
    @DatabaseField(columnName = "DETAIL_TYPE")
    public String detailType;

    public MpDepartments() {
    }
}

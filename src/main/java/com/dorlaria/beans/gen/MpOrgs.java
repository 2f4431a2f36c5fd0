package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An organisation the user belongs to (table MP_ORGS); orgType "ORG" marks a company.
 */
@DatabaseTable(tableName = "MP_ORGS")
public class MpOrgs implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "ORG_ID", id = true)
    public long orgId;
    @DatabaseField(columnName = "ORG_NAME")
    public String orgName;
    @DatabaseField(columnName = "ORG_TYPE")
    public String orgType;

    public MpOrgs() {
    }
}

package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A version of an app or public number (table MP_APP_HIS_V). appId identifies the app (a public number's
 * messages carry it as their contact id), appHisId the version; lastHisId is the app's newest version.
 */
@DatabaseTable(tableName = "MP_APP_HIS_V")
public class MpAppHisV implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "APP_HIS_ID", id = true)
    public long appHisId;
    @DatabaseField(columnName = "APP_ID")
    public long appId;
    @DatabaseField(columnName = "LAST_HIS_ID")
    public long lastHisId;
    @DatabaseField(columnName = "APP_NAME")
    public String appName;
    @DatabaseField(columnName = "APP_LOGO")
    public String appLogo;
    @DatabaseField(columnName = "APP_URL")
    public String appUrl;
    @DatabaseField(columnName = "APP_TYPE")
    public String appType;
    @DatabaseField(columnName = "MODULE_TYPE")
    public String moduleType;
    @DatabaseField(columnName = "PACKAGE_NAME")
    public String packageName;
    @DatabaseField(columnName = "ALLOW_EXECUTE")
    public String allowExecute;
    @DatabaseField(columnName = "SEQ_NO")
    public long seqNo;

    public MpAppHisV() {
    }
}

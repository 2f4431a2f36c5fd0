/*
 * Opens one user's SQLite database through OrmLite and, when the file is new, creates a table for
 * each class in TABLES. Any version change, up or down, drops every listed table and creates them
 * again, so all stored rows are lost. A failure while creating or dropping is rethrown unchecked,
 * naming the file. DATABASE_VERSION is read only when a helper is constructed.
 */
package com.dorlaria.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpCircleMsgHis;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpEmployeePositionV;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpGifts;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroupPreference;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpMsgConfig;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpNewFriendRequest;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetingPresentHis;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.plugin.beans.gen.MpTelContactsV;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database of one user, file vp_&lt;userId&gt;.db. It holds one table per class in {@link #TABLES}. An app
 * sets {@link #DATABASE_VERSION} before the first helper is made; opening a database of another version drops
 * and recreates the tables.
 */
public class DAOHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Static and mutable: a helper takes the value current at its construction. For example, a
     * file opened at 1 and later opened by a helper built after the value became 2 goes through
     * onUpgrade and loses its rows.
     */
    public static int DATABASE_VERSION = 1;

    /**
     * Tables are created and dropped in this order. onCreate runs only for a new file, so a class
     * added here reaches existing databases only after DATABASE_VERSION changes.
     */
    public static final Class<?>[] TABLES = {
            MpUsers.class,
            MpOrgs.class,
            MpEmployeeUserV.class,
            MpDepartments.class,
            MpGroups.class,
            MpGroupMembers.class,
            MpGroupPreference.class,
            MpMsgHis.class,
            MpGroupMsgHis.class,
            MpSvrMsgHis.class,
            MpCircleMsgHis.class,
            MpConversationHis.class,
            MpNewFriendRequest.class,
            MpUserBaseIinfo.class,
            MpAppHisV.class,
            MpGifts.class,
            MpMsgConfig.class,
            MpTelContactsV.class,
            MpMeetings.class,
            MpMeetingMember.class,
            MpMeetingPresentHis.class,
            MpPhysicalFiles.class,
            MpContactsV.class,
            MpEmployeePositionV.class,
    };

    private final long userId;

    public DAOHelper(Context context, long userId) {
        // Each user has their own file, e.g. userId 42 opens vp_42.db.
        super(context, "vp_" + userId + ".db", null, DATABASE_VERSION);
        this.userId = userId;
    }

    /** The user whose database this is. */
    public long getUserId() {
        return userId;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // This stays correct when onUpgrade calls it right after the drops.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is wrapped.
            throw new RuntimeException("cannot create the tables of vp_" + userId + ".db", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With true, errors are ignored, so a table absent from an older file does not
                // stop the loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("cannot drop the tables of vp_" + userId + ".db", e);
        }
        onCreate(database, connectionSource);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path, wiping the data too.
        onUpgrade(database, oldVersion, newVersion);
    }
}

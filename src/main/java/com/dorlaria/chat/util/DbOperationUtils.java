package com.dorlaria.chat.util;

import android.util.Log;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpCircleMsgHis;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroupPreference;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.db.DAOHelper;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chat's reads and writes on the current user's database. They run on the calling thread. Without an open
 * user database the reads answer null (or 0) and the writes do nothing.
 */
public class DbOperationUtils {
    private static final String TAG = "DbOperationUtils";

    /** specialFlag of a group message that mentions (@) the users who receive it. */
    public static final long SPECIAL_FLAG_AT = 1;

    /**
     * Stores each bean of the list (of any bean class), updating rows that exist and adding the others, in one
     * transaction. Null entries are skipped.
     */
    public static void saveListData2DataBase(final List<?> list) {
        DAOHelper helper = helper();
        if (helper == null || list == null || list.isEmpty()) {
            return;
        }
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() {
                    for (Object bean : list) {
                        if (bean != null) {
                            DAOUtils.saveEntity(bean, 8);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "saveListData2DataBase", e);
        }
    }

    /** The conversation with the contact of this type (cId "&lt;contactType&gt;_&lt;contactId&gt;"), or null. */
    public static MpConversationHis getMpConversationHisByCId(String contactType, long contactId) {
        return DAOUtils.getEntity(MpConversationHis.class, contactType + "_" + contactId);
    }

    public static void deleteConversation(MpConversationHis conversation) {
        DAOUtils.deleteEntity(conversation);
    }

    /** The file record of a message's file, by its clientId, or null. */
    public static MpPhysicalFiles getMpPhysicalFilesByClientId(String clientId) {
        return DAOUtils.getEntity(MpPhysicalFiles.class, clientId);
    }

    public static MpGroups getGroupsByGroupId(long groupId) {
        return DAOUtils.getEntity(MpGroups.class, groupId);
    }

    public static MpMeetings getMpMeetingsrByMeetingId(long meetingId) {
        return DAOUtils.getEntity(MpMeetings.class, meetingId);
    }

    /** The newest stored version of the app (or public number) appId, or null. */
    public static MpAppHisV getMpAppHisV(long appId) {
        Dao<MpAppHisV, Long> dao = dao(MpAppHisV.class);
        if (dao == null) {
            return null;
        }
        try {
            return dao.queryBuilder().orderBy("APP_HIS_ID", false).where().eq("APP_ID", appId).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getMpAppHisV " + appId, e);
            return null;
        }
    }

    /**
     * The newest unread message of the group that mentions the user ({@link #SPECIAL_FLAG_AT}), or null.
     */
    public static MpGroupMsgHis getAtGroupMsgByGroupId(long groupId) {
        Dao<MpGroupMsgHis, Long> dao = dao(MpGroupMsgHis.class);
        if (dao == null) {
            return null;
        }
        try {
            Where<MpGroupMsgHis, Long> where = dao.queryBuilder().orderBy("MSG_STAMP", false).where();
            where.and(where.eq("GROUP_ID", groupId),
                    where.eq("SPECIAL_FLAG", SPECIAL_FLAG_AT),
                    where.or(where.isNull("IS_READ"), where.ne("IS_READ", "Y")));
            return where.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getAtGroupMsgByGroupId " + groupId, e);
            return null;
        }
    }

    /** The user's preference {@code key} (e.g. IS_SILENCE) for the group, the last one stored, or null. */
    public static MpGroupPreference getMpGroupPreference(long groupId, String key, long userId) {
        Dao<MpGroupPreference, Long> dao = dao(MpGroupPreference.class);
        if (dao == null || key == null) {
            return null;
        }
        try {
            return dao.queryBuilder().orderByRaw("ROWID DESC").where()
                    .eq("GROUP_ID", groupId)
                    .and().eq("PREFERENCE_KEY", new SelectArg(key))
                    .and().eq("USER_ID", userId)
                    .queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getMpGroupPreference " + groupId + " " + key, e);
            return null;
        }
    }

    /**
     * The message syncs ask the server for messages newer than the stamps kept in the preferences
     * "&lt;TYPE&gt;_MAX_MSGSTAMP_&lt;userId&gt;". These methods raise the kept stamp to the highest msgStamp stored
     * in the message table (it never goes down, so locally deleted messages are not fetched again) and return it.
     */
    public static long getMaxMsgStampFromSingleHis() {
        return saveMaxMsgStamp("SINGLE_MAX_MSGSTAMP_", MpMsgHis.class, "MP_MSG_HIS");
    }

    public static long getMaxMsgStampFromGroupHis() {
        return saveMaxMsgStamp("GROUP_MAX_MSGSTAMP_", MpGroupMsgHis.class, "MP_GROUP_MSG_HIS");
    }

    public static long getMaxMsgStampFromServiceHis() {
        return saveMaxMsgStamp("SERVICE_MAX_MSGSTAMP_", MpSvrMsgHis.class, "MP_SVR_MSG_HIS");
    }

    public static long getMaxMsgStampFromCircleHis() {
        return saveMaxMsgStamp("CIRCLE_MAX_MSGSTAMP_", MpCircleMsgHis.class, "MP_CIRCLE_MSG_HIS");
    }

    private static long saveMaxMsgStamp(String keyPrefix, Class<?> table, String tableName) {
        String key = keyPrefix + VPClient.getUserId();
        long kept = SharedPreferencesUtils.getLong(key, 0L);
        Dao<?, Long> dao = dao(table);
        if (dao == null) {
            return kept;
        }
        try {
            long stored = dao.queryRawValue("select ifnull(max(MSG_STAMP), 0) from " + tableName);
            if (stored > kept) {
                SharedPreferencesUtils.setLong(key, stored);
                kept = stored;
            }
        } catch (SQLException e) {
            Log.e(TAG, "max MSG_STAMP of " + tableName, e);
        }
        return kept;
    }

    private static DAOHelper helper() {
        VPClient client = VPClient.getInstance();
        return client == null ? null : client.getDaoManager();
    }

    private static <T> Dao<T, Long> dao(Class<T> clazz) {
        return helper() == null ? null : VPClient.getDao(clazz);
    }
}

package com.dorlaria.chat.util;

import android.util.Log;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.DAOHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries on the message tables of one conversation: the messages of a module type (SINGLE, GROUP, PUBLICNO,
 * CIRCLE; its bean class from the module configuration) exchanged with one contact. A single chat's messages are
 * those between the user and the contact, a group's those with its group id, the others those from or to the
 * contact. They run on the calling thread; without an open user database they answer an empty list (or 0).
 */
public class MsgHisDBUtils {
    private static final String TAG = "MsgHisDBUtils";

    /** How the rows compare with the given rowid: after it (GT) or before it (LT). */
    public enum CompareType {
        GT, LT
    }

    /**
     * Up to {@code limit} messages of the conversation with the message type, beyond the message {@code rowId}
     * in the {@code compareType} direction, ordered by rowid (descending when {@code desc}, so that the first is
     * the nearest one before it).
     *
     * @param sendState only messages in this send state; null for all
     */
    public static List<AbstractMsgHis> getMsgHisListByRowIdWithMsgType(String moduleType, long contactId, long rowId,
                                                                       long limit, CompareType compareType,
                                                                       boolean desc, String msgType,
                                                                       String sendState) {
        List<AbstractMsgHis> list = new ArrayList<>();
        Dao<AbstractMsgHis, Long> dao = dao(moduleType);
        if (dao == null) {
            return list;
        }
        try {
            QueryBuilder<AbstractMsgHis, Long> builder = dao.queryBuilder();
            builder.orderBy("ROWID", !desc).limit(limit);
            Where<AbstractMsgHis, Long> where = builder.where();
            contactCondition(where, moduleType, contactId);
            if (compareType == CompareType.GT) {
                where.gt("ROWID", rowId);
            } else {
                where.lt("ROWID", rowId);
            }
            int clauses = 2;
            if (msgType != null) {
                where.eq("MSG_TYPE", new SelectArg(msgType));
                clauses++;
            }
            if (sendState != null) {
                where.eq("SEND_STATE", new SelectArg(sendState));
                clauses++;
            }
            where.and(clauses);
            list.addAll(builder.query());
        } catch (SQLException e) {
            Log.e(TAG, "getMsgHisListByRowIdWithMsgType " + moduleType + " " + contactId, e);
        }
        return list;
    }

    /** The rowid of the message with the clientId in the module type's table, or 0 when it is not stored. */
    public static long getMsgHisRowId(String moduleType, String clientId) {
        Dao<AbstractMsgHis, Long> dao = dao(moduleType);
        if (dao == null || clientId == null) {
            return 0;
        }
        try {
            AbstractMsgHis his = dao.queryBuilder().where().eq("CLIENT_ID", new SelectArg(clientId)).queryForFirst();
            return his == null ? 0 : his.rowid;
        } catch (SQLException e) {
            Log.e(TAG, "getMsgHisRowId " + moduleType + " " + clientId, e);
            return 0;
        }
    }

    /** The messages of the conversation that the user has not read: those of others not marked read ("Y"). */
    public static long getUnReadCount(String moduleType, long contactId) {
        Dao<AbstractMsgHis, Long> dao = dao(moduleType);
        if (dao == null || contactId == 0) {
            return 0;
        }
        try {
            QueryBuilder<AbstractMsgHis, Long> builder = dao.queryBuilder();
            Where<AbstractMsgHis, Long> where = builder.where();
            contactCondition(where, moduleType, contactId);
            where.ne("FROM_ID", VPClient.getUserId());
            where.or(where.isNull("IS_READ"), where.ne("IS_READ", "Y"));
            where.and(3);
            return builder.countOf();
        } catch (SQLException e) {
            Log.e(TAG, "getUnReadCount " + moduleType + " " + contactId, e);
            return 0;
        }
    }

    /** Adds to {@code where} one clause: the message belongs to the conversation with the contact. */
    private static void contactCondition(Where<AbstractMsgHis, Long> where, String moduleType, long contactId)
            throws SQLException {
        long userId = VPClient.getUserId();
        if ("SINGLE".equalsIgnoreCase(moduleType)) {
            where.or(where.and(where.eq("FROM_ID", contactId), where.eq("TO_ID", userId)),
                    where.and(where.eq("FROM_ID", userId), where.eq("TO_ID", contactId)));
        } else if ("GROUP".equalsIgnoreCase(moduleType)) {
            where.eq("GROUP_ID", contactId);
        } else {
            where.or(where.eq("FROM_ID", contactId), where.eq("TO_ID", contactId));
        }
    }

    @SuppressWarnings("unchecked")
    private static Dao<AbstractMsgHis, Long> dao(String moduleType) {
        VPClient client = VPClient.getInstance();
        DAOHelper helper = client == null ? null : client.getDaoManager();
        if (helper == null || moduleType == null) {
            return null;
        }
        Class table = VPIMClient.getInstance().getChatMouduleTypeManager().getMouduleClass(moduleType);
        if (table == null) {
            return null;
        }
        try {
            return helper.getDao(table);
        } catch (SQLException e) {
            Log.e(TAG, "dao of " + moduleType, e);
            return null;
        }
    }
}

package com.dorlaria.db;

import android.text.TextUtils;
import android.util.Log;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Short reads and writes on the current user's database, on the calling thread. When no user database is
 * open, the reads answer null (or an empty list) and the writes do nothing; a statement that fails is logged
 * and handled the same way.
 *
 * Column conditions are given as pairs: column name, value, column name, value ... all of them must match;
 * a null value matches NULL.
 */
public class DAOUtils {
    private static final String TAG = "DAOUtils";

    /** saveEntity mode: update the stored row. */
    private static final int MODE_UPDATE = 2;
    /** saveEntity mode: update the stored row, or insert it when there is none. */
    private static final int MODE_CREATE_OR_UPDATE = 8;

    /** The row of clazz with this id, or null. */
    public static <T> T getEntity(Class<T> clazz, Object id) {
        DAOHelper helper = helper();
        if (helper == null || id == null) {
            return null;
        }
        try {
            Dao<T, Object> dao = helper.getDao(clazz);
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "getEntity " + clazz.getSimpleName() + " " + id, e);
            return null;
        }
    }

    /** Writes the bean: mode 2 updates its row, mode 8 updates or inserts it. */
    public static void saveEntity(Object entity, int mode) {
        DAOHelper helper = helper();
        if (helper == null || entity == null) {
            return;
        }
        try {
            if (mode == MODE_CREATE_OR_UPDATE) {
                createOrUpdate(helper, entity);
            } else if (mode == MODE_UPDATE) {
                Dao<Object, Object> dao = dao(helper, entity);
                findStoredMessage(dao, entity);
                dao.update(entity);
            } else {
                throw new IllegalArgumentException("saveEntity: unknown mode " + mode);
            }
        } catch (SQLException e) {
            Log.e(TAG, "saveEntity " + entity.getClass().getSimpleName(), e);
        }
    }

    /** The rows of clazz matching the column/value pairs. */
    public static <T> List<T> queryDataSimple(Class<T> clazz, Object... columnValues) {
        DAOHelper helper = helper();
        if (helper == null) {
            return new ArrayList<>();
        }
        try {
            return where(helper, clazz, columnValues).query();
        } catch (SQLException e) {
            Log.e(TAG, "queryDataSimple " + clazz.getSimpleName(), e);
            return new ArrayList<>();
        }
    }

    /** The first row of clazz matching the column/value pairs, or null. */
    public static <T> T queryDataSimple4First(Class<T> clazz, Object... columnValues) {
        DAOHelper helper = helper();
        if (helper == null) {
            return null;
        }
        try {
            return where(helper, clazz, columnValues).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "queryDataSimple4First " + clazz.getSimpleName(), e);
            return null;
        }
    }

    /** Every row of clazz (an empty list without a database). */
    public static <T> List<T> queryForAll(Class<T> clazz) {
        DAOHelper helper = helper();
        if (helper == null) {
            return new ArrayList<>();
        }
        try {
            Dao<T, Object> dao = helper.getDao(clazz);
            return dao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "queryForAll " + clazz.getSimpleName(), e);
            return new ArrayList<>();
        }
    }

    /** The rows of clazz whose column equals value. */
    public static <T> List<T> queryForEQ(Class<T> clazz, String column, Object value) {
        return queryDataSimple(clazz, column, value);
    }

    /** Deletes the rows of clazz whose column equals value. */
    public static <T> void deleteDataSimple(Class<T> clazz, String column, Object value) {
        DAOHelper helper = helper();
        if (helper == null) {
            return;
        }
        try {
            Dao<T, Object> dao = helper.getDao(clazz);
            com.j256.ormlite.stmt.DeleteBuilder<T, Object> delete = dao.deleteBuilder();
            if (value == null) {
                delete.where().isNull(column);
            } else {
                delete.where().eq(column, value);
            }
            delete.delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteDataSimple " + clazz.getSimpleName(), e);
        }
    }

    /** Deletes the bean's row (found by its id). */
    public static void deleteEntity(Object entity) {
        DAOHelper helper = helper();
        if (helper == null || entity == null) {
            return;
        }
        try {
            dao(helper, entity).delete(entity);
        } catch (SQLException e) {
            Log.e(TAG, "deleteEntity " + entity.getClass().getSimpleName(), e);
        }
    }

    /** The open database of the current user, or null. */
    static DAOHelper helper() {
        VPClient client = VPClient.getInstance();
        return client == null ? null : client.getDaoManager();
    }

    /** Updates the bean's row, or inserts the bean when it has none. */
    static void createOrUpdate(DAOHelper helper, Object entity) throws SQLException {
        Dao<Object, Object> dao = dao(helper, entity);
        findStoredMessage(dao, entity);
        dao.createOrUpdate(entity);
    }

    @SuppressWarnings("unchecked")
    static Dao<Object, Object> dao(DAOHelper helper, Object entity) throws SQLException {
        return helper.getDao((Class<Object>) entity.getClass());
    }

    /**
     * A message that comes from the server has no local rowid yet. When the same message is stored already
     * (the own message sent from here, or one received before), it takes that row's rowid, so it replaces
     * the row instead of being added twice. The message is found by its clientId, else by its msgId.
     */
    private static void findStoredMessage(Dao<Object, Object> dao, Object entity) throws SQLException {
        if (!(entity instanceof AbstractMsgHis)) {
            return;
        }
        AbstractMsgHis msg = (AbstractMsgHis) entity;
        if (msg.rowid != 0) {
            return;
        }
        Object stored = null;
        if (!TextUtils.isEmpty(msg.clientId)) {
            stored = dao.queryBuilder().where().eq("CLIENT_ID", new SelectArg(msg.clientId)).queryForFirst();
        } else if (msg.msgId > 0) {
            stored = dao.queryBuilder().where().eq("MSG_ID", msg.msgId).queryForFirst();
        }
        if (stored != null) {
            msg.rowid = ((AbstractMsgHis) stored).rowid;
        }
    }

    private static <T> QueryBuilder<T, Object> where(DAOHelper helper, Class<T> clazz, Object... columnValues)
            throws SQLException {
        if (columnValues == null || columnValues.length % 2 != 0) {
            throw new IllegalArgumentException("column/value pairs expected");
        }
        Dao<T, Object> dao = helper.getDao(clazz);
        QueryBuilder<T, Object> builder = dao.queryBuilder();
        if (columnValues.length == 0) {
            return builder;
        }
        Where<T, Object> where = builder.where();
        for (int i = 0; i < columnValues.length; i += 2) {
            String column = String.valueOf(columnValues[i]);
            Object value = columnValues[i + 1];
            if (value == null) {
                where.isNull(column);
            } else {
                where.eq(column, new SelectArg(value));
            }
        }
        if (columnValues.length > 2) {
            where.and(columnValues.length / 2);
        }
        return builder;
    }
}

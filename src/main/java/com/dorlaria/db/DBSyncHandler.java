package com.dorlaria.db;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The queue of database writes. {@link #push} returns at once; the writes run one after the other on a
 * background thread, in the order they were pushed, on the database of the user who was current at the push.
 *
 * Operations: {@link #SAVE} (8) stores the bean, or each bean of a list, updating rows that exist and adding
 * the others; {@link #REPLACE} (32) makes the list the whole content of its table: the table's rows are
 * deleted, then each bean is stored. Each push runs in one transaction.
 */
public class DBSyncHandler extends Handler {
    private static final String TAG = "DBSyncHandler";

    public static final int SAVE = 8;
    public static final int REPLACE = 32;

    private static HandlerThread thread;
    private static DBSyncHandler queue;

    /** A handler on the queue's thread; writes pushed through any instance share the one thread and order. */
    public DBSyncHandler() {
        super(looper());
    }

    public static void push(int op, Object data) {
        if (data == null) {
            return;
        }
        if (op != SAVE && op != REPLACE) {
            throw new IllegalArgumentException("DBSyncHandler: unknown operation " + op);
        }
        DAOHelper helper = DAOUtils.helper();
        if (helper == null) {
            Log.w(TAG, "no user database open, operation " + op + " dropped");
            return;
        }
        List<Object> beans = new ArrayList<>();
        if (data instanceof Collection) {
            for (Object bean : (Collection<?>) data) {
                if (bean != null) {
                    beans.add(bean);
                }
            }
        } else {
            beans.add(data);
        }
        if (beans.isEmpty()) {
            return;
        }
        DBSyncHandler handler = queue();
        handler.sendMessage(handler.obtainMessage(op, new Task(helper, beans)));
    }

    @Override
    public void handleMessage(Message msg) {
        final Task task = (Task) msg.obj;
        final int op = msg.what;
        try {
            TransactionManager.callInTransaction(task.helper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (op == REPLACE) {
                        Set<Class<?>> tables = new LinkedHashSet<>();
                        for (Object bean : task.beans) {
                            tables.add(bean.getClass());
                        }
                        for (Class<?> table : tables) {
                            task.helper.getDao(table).deleteBuilder().delete();
                        }
                    }
                    for (Object bean : task.beans) {
                        DAOUtils.createOrUpdate(task.helper, bean);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "operation " + op + " on " + task.beans.get(0).getClass().getSimpleName() + " failed", e);
        }
    }

    private static synchronized Looper looper() {
        if (thread == null) {
            thread = new HandlerThread(TAG);
            thread.start();
        }
        return thread.getLooper();
    }

    private static synchronized DBSyncHandler queue() {
        if (queue == null) {
            queue = new DBSyncHandler();
        }
        return queue;
    }

    private static class Task {
        final DAOHelper helper;
        final List<Object> beans;

        Task(DAOHelper helper, List<Object> beans) {
            this.helper = helper;
            this.beans = Collections.unmodifiableList(beans);
        }
    }
}

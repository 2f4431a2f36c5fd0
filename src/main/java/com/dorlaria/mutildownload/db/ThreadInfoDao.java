/*
 * Persists download segment records in an SQLite table through an SQLiteOpenHelper bound to the
 * application context. The downloader inserts one row per segment when it splits a file, updates a
 * row's finished count after each write, and reads the rows back to resume. It deletes all rows of
 * a tag when a task completes, is canceled or is split again. Rows are addressed by tag plus
 * segment id, never by the autoincrement _id.
 */
package com.dorlaria.mutildownload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载线程记录的数据层（数据库 mutildownload.db，表 thread_info）：下载中保存每个线程的进度，暂停或失败后据此续传，
 * 下载完成或取消时删除。Every access holds the class lock, so the DAOs of one process never use the file at once.
 */
public class ThreadInfoDao {
    private static final String DB_NAME = "mutildownload.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "thread_info";

    private final SQLiteOpenHelper mHelper;

    public ThreadInfoDao(Context context) {
        // getApplicationContext keeps the helper from referencing a short-lived context such as an
        // Activity.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No unique constraint covers (tag, id), so inserting the same segment twice
                // yields two rows; the downloader deletes a tag's rows before inserting new ones.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL, "
                        + "id INTEGER NOT NULL, uri TEXT, start INTEGER, end INTEGER, finished INTEGER)");
            }

            // Empty at version 1, so raising DB_VERSION without code here leaves the existing
            // table unchanged.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void insert(ThreadInfo info) {
        // Values are built outside the lock, so only the database call itself is serialized.
        ContentValues values = new ContentValues();
        values.put("tag", info.getTag());
        values.put("id", info.getId());
        values.put("uri", info.getUri());
        values.put("start", info.getStart());
        values.put("end", info.getEnd());
        values.put("finished", info.getFinished());
        synchronized (ThreadInfoDao.class) {
            mHelper.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    /**
     * Only finished changes; when no row matches the tag and id, the update affects nothing and
     * reports no error.
     */
    public void update(String tag, int id, long finished) {
        ContentValues values = new ContentValues();
        values.put("finished", finished);
        synchronized (ThreadInfoDao.class) {
            mHelper.getWritableDatabase().update(TABLE, values, "tag = ? AND id = ?",
                    new String[]{tag, String.valueOf(id)});
        }
    }

    public void delete(String tag) {
        synchronized (ThreadInfoDao.class) {
            mHelper.getWritableDatabase().delete(TABLE, "tag = ?", new String[]{tag});
        }
    }

    /** 任务的线程记录，按线程序号排列；没有记录时为空列表。 */
    public List<ThreadInfo> getThreadInfos(String tag) {
        List<ThreadInfo> infos = new ArrayList<>();
        synchronized (ThreadInfoDao.class) {
            // Reads also use the writable database. Columns come in the order read by index below,
            // and rows are sorted by id so segments arrive in file order, which
            // DownloaderImpl.isResumable depends on.
            Cursor cursor = mHelper.getWritableDatabase().query(TABLE, new String[]{"id", "uri", "start", "end", "finished"},
                    "tag = ?", new String[]{tag}, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    infos.add(new ThreadInfo(cursor.getInt(0), tag, cursor.getString(1), cursor.getLong(2),
                            cursor.getLong(3), cursor.getLong(4)));
                }
            } finally {
                // The cursor is closed even when building a ThreadInfo throws.
                cursor.close();
            }
        }
        return infos;
    }
}

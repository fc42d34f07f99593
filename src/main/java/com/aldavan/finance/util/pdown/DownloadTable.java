/*
 * Keeps a SQLite record of download tasks (DownTask) in the TABLE_DOWNLOAD table inside
 * DOWNLOAD.db, keyed in practice by the url column. Every query and write goes through getDb(),
 * which opens the database lazily via the nested helper the first time it is needed; the helper
 * creates the table from getCreateSql() when the file is first made. d2c flattens a DownTask into
 * column values for insert and c2d rebuilds one from the current cursor row for the queries.
 * Public operations catch every exception and print it, so callers see failures only as a missing
 * or null result.
 */
package com.aldavan.finance.util.pdown;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * 下载任务表
 */
public class DownloadTable {

    public static final String COLUMN_ID = "_id";// 主键
    /**
     * The url column has no unique constraint, so update and delete, which match on url, affect
     * every row holding that url.
     */
    public static final String COLUMN_URL = "url";// 文件地址(Key)
    public static final String COLUMN_MSG = "msg";// 操作信息
    public static final String COLUMN_CLASSNAME = "classname";// 完成下载后回调的Class名
    public static final String COLUMN_FUNCNAME = "funcname";// 完成下载后回调的Function名
    public static final String COLUMN_ExtraStr = "extraStr";// 额外信息
    public static final String COLUMN_FILENAME = "name";// 本地存放文件名
    public static final String COLUMN_SAVEFOLDER = "saveFolder";// 本地存放文件夹
    public static final String COLUMN_PROGRESS = "progress";// 下载进度
    public static final String COLUMN_CONTENTLENGTH = "contentLength";// 文件大小
    public static final String COLUMN_LASTMODIFIED = "lastmodified";// 最后修改时间
    /**
     * Rows with state 3 or 4 are left out by quaryDownList and quaryTask; quaryAll returns them
     * too.
     */
    public static final String COLUMN_STATE = "state";// 下载状态
    public static final String COLUMN_TRY_COUNT = "try_count";// 尝试下载次数

    private DatabaseHelper mDbHelper;// 数据库
    private Context mContext;
    private static final String DATABASE_NAME = "DOWNLOAD.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Set by open(); getDb() fills it on first use, so callers should go through getDb() rather
     * than read this field directly.
     */
    public SQLiteDatabase mDb;

    /**
     * 获得mDb
     */
    public SQLiteDatabase getDb() {
        // If open() fails, mDb stays null and the caller's next database call throws, which each
        // public method's catch block absorbs.
        if (mDb == null) {
            open();
        }
        return mDb;
    }

    public void open() {
        try {
            // A new helper is built on every open; getWritableDatabase creates the file and runs
            // onCreate when the database does not exist yet.
            mDbHelper = new DatabaseHelper(mContext, this);
            mDb = mDbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭操作
     */
    public void close() {
        // open() must have run first, or mDbHelper is null. mDb is not cleared here, so getDb()
        // keeps returning the closed handle until open() is called again.
        mDbHelper.close();
    }

    /**
     * 构造
     */
    public DownloadTable(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * 获得创建sql
     */
    public String getCreateSql() {
        StringBuffer sb = new StringBuffer();

        // "if not exists" keeps this harmless if the statement runs against a file that already
        // has the table.
        sb.append("create table if not exists ").append(this.getTableName()).append(" (");
        sb.append(COLUMN_ID).append(" integer primary key autoincrement, ");
        sb.append(COLUMN_URL).append(" varchar(255), ");
        sb.append(COLUMN_MSG).append(" varchar(32), ");
        sb.append(COLUMN_CLASSNAME).append(" varchar(32), ");
        sb.append(COLUMN_FUNCNAME).append(" varchar(32), ");
        sb.append(COLUMN_ExtraStr).append(" varchar(255), ");
        sb.append(COLUMN_FILENAME).append(" varchar(64), ");
        sb.append(COLUMN_SAVEFOLDER).append(" varchar(64), ");
        sb.append(COLUMN_PROGRESS).append(" integer, ");
        sb.append(COLUMN_CONTENTLENGTH).append(" integer, ");
        sb.append(COLUMN_LASTMODIFIED).append(" varchar(32), ");
        sb.append(COLUMN_STATE).append(" integer, ");
        sb.append(COLUMN_TRY_COUNT).append(" integer");
        sb.append(")");

        return sb.toString();
    }

    /**
     * 获得表的名称
     */
    public String getTableName() {
        return "TABLE_DOWNLOAD";
    }

    /**
     * 查询状态不是4、3的任务
     */
    public void quaryDownList(List<DownTask> downList) {
        try {
            Cursor cursor = null;
            // Expands to "state!=4 and state!=3"; %1$s reuses the column name in both comparisons.
            String whereStr = String.format("%1$s!=%2$s and %1$s!=%3$s", COLUMN_STATE, 4, 3);
            cursor = getDb().query(getTableName(), null, whereStr, null, null, null, null);

            // 循环加入downList
            while (cursor.moveToNext()) {

                // Results are appended to the caller's list, which is never cleared first, so
                // reusing a list accumulates rows.
                downList.add(c2d(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询所有数据
     */
    public void quaryAll(List<DownTask> downList) {
        try {
            Cursor cursor = null;
            // Ordering by _id descending puts the most recently inserted tasks first.
            cursor = getDb().query(getTableName(), null, null, null, null, null, COLUMN_ID + " desc");
            // 循环加入downList
            while (cursor.moveToNext()) {
                downList.add(c2d(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置尝试下载的次数
     */
    public void resetTryCount() {
        try {
            // Resets every row, including tasks in state 3 or 4, to a try count of 1.
            String sqlStr = "update " + getTableName() + " set " + COLUMN_TRY_COUNT + " = 1";
            getDb().execSQL(sqlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取出尝试次数最小的任务
     */
    public DownTask quaryTask() {
        Cursor cursor = null;
        try {
            cursor = null;
            // Same filter as quaryDownList, written as "state not in(4,3)"; sorting by try_count
            // ascending makes the first row the task with the fewest attempts, e.g. counts 3, 1, 2
            // yield the row with 1.
            String whereStr = String.format("%1$s not in(%2$s,%3$s)", COLUMN_STATE, 4, 3);
            cursor = getDb().query(getTableName(), null, whereStr, null, null, null, COLUMN_TRY_COUNT);
            if (cursor.moveToFirst()) {
                DownTask d = c2d(cursor);
                return d;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit path, including the early returns above, so the cursor is closed
            // whether a task was found or not.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 插入新的下载记录
     */
    public void insert(DownTask d) {
        try {

            ContentValues values = d2c(d);

            // No check for an existing row with the same url, so inserting a task twice leaves two
            // rows.
            getDb().insert(getTableName(), null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新
     */
    public void update(DownTask d) {
        try {
            // File name and save folder are not written here, so they keep the values stored at
            // insert time.
            ContentValues values = new ContentValues();
            values.put(COLUMN_URL, d.getUrl());
            values.put(COLUMN_MSG, d.getMsg());
            // A null extra is skipped rather than written, so it cannot clear a previously stored
            // extra.
            if (d.getExtraStr() != null)
                values.put(COLUMN_ExtraStr, d.getExtraStr());
            values.put(COLUMN_CLASSNAME, d.getCallBackClassName());
            values.put(COLUMN_FUNCNAME, d.getCallBackFunction());
            values.put(COLUMN_PROGRESS, d.getProgress());
            values.put(COLUMN_CONTENTLENGTH, d.getContentLength());
            // lastmodified is stored as decimal text; c2d parses it back with Long.parseLong.
            values.put(COLUMN_LASTMODIFIED, String.valueOf(d.getLastmodified()));
            values.put(COLUMN_STATE, d.getState());
            values.put(COLUMN_TRY_COUNT, d.getTryCount());

            getDb().update(getTableName(), values, new StringBuffer().append(COLUMN_URL).append("=?").toString(), new String[]{d.getUrl()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DownTask转换成ContentValues
     */
    private ContentValues d2c(DownTask d) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, d.getUrl());
        values.put(COLUMN_MSG, d.getMsg());
        // When extra is null the column is left out, so the new row holds NULL there.
        if (d.getExtraStr() != null)
            values.put(COLUMN_ExtraStr, d.getExtraStr());
        values.put(COLUMN_CLASSNAME, d.getCallBackClassName());
        values.put(COLUMN_FUNCNAME, d.getCallBackFunction());
        values.put(COLUMN_FILENAME, d.getFileName());
        values.put(COLUMN_SAVEFOLDER, d.getSaveFolder());
        values.put(COLUMN_PROGRESS, d.getProgress());
        values.put(COLUMN_CONTENTLENGTH, d.getContentLength());
        values.put(COLUMN_LASTMODIFIED, String.valueOf(d.getLastmodified()));
        values.put(COLUMN_STATE, d.getState());
        values.put(COLUMN_TRY_COUNT, d.getTryCount());

        return values;
    }

    /**
     * Cursor转换成DownTask
     */
    private DownTask c2d(Cursor cursor) {
        DownTask d = new DownTask();
        d.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
        d.setMsg(cursor.getString(cursor.getColumnIndex(COLUMN_MSG)));
        d.setExtraStr(cursor.getString(cursor.getColumnIndex(COLUMN_ExtraStr)));
        d.setCallBackClassName(cursor.getString(cursor.getColumnIndex(COLUMN_CLASSNAME)));
        d.setCallBackFunction(cursor.getString(cursor.getColumnIndex(COLUMN_FUNCNAME)));
        d.setFileName(cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME)));
        d.setSaveFolder(cursor.getString(cursor.getColumnIndex(COLUMN_SAVEFOLDER)));
        d.setProgress(cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS)));
        d.setContentLength(cursor.getInt(cursor.getColumnIndex(COLUMN_CONTENTLENGTH)));
        // Rows written by d2c or update always hold the decimal text; a non-numeric value throws
        // NumberFormatException, which the calling query's catch turns into an empty or null
        // result.
        d.setLastmodified(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_LASTMODIFIED))));
        d.setState(cursor.getInt(cursor.getColumnIndex(COLUMN_STATE)));
        d.setTryCount(cursor.getInt(cursor.getColumnIndex(COLUMN_TRY_COUNT)));
        return d;
    }

    /**
     * 删除
     */
    public void delete(DownTask d) {
        try {

            // Removes every row whose url equals the task's url.
            getDb().delete(getTableName(), new StringBuffer().append(COLUMN_URL).append("=?").toString(), new String[]{d.getUrl()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按extra查找
     */
    public DownTask queryByExtra(Context context, String extra) {
        Cursor cursor = null;
        try {
            DownTask d = null;
            // With a null extra no query runs, the cursor stays null, moveToFirst throws and the
            // catch returns null; so null means no extra, no match or an error.
            if (extra != null) {
                cursor = getDb().query(getTableName(), null, new StringBuffer().append(COLUMN_ExtraStr).append("=?").toString(), new String[]{extra}, null, null, null);
            }

            if (cursor.moveToFirst()) {
                d = c2d(cursor);
            }
            return d;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * SQLiteOpenHelper
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Held only so onCreate can obtain the table's CREATE statement.
         */
        private DownloadTable parent;

        public DatabaseHelper(Context context, DownloadTable parent) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.parent = parent;

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(parent.getCreateSql());
        }

        /**
         * Does nothing when DATABASE_VERSION exceeds the stored version, so an existing table
         * keeps whatever columns it already has.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}

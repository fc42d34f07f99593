/*
 * Opens a SQLite database at version 1. On first creation it runs each statement from the
 * DbBaseFace in array order. Upgrades do nothing, and close() closes mDb, which nothing in this
 * class assigns.
 */
package com.aldavan.finance.util.serial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbBase extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	protected DbBaseFace face;
	public SQLiteDatabase mDb;

	public DbBase(Context context, String DATABASE_NAME, DbBaseFace face) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.face = face;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
		String tablecreatesqla[] = face.getTablesCtreateSql();
		for (String tablecreatesql : tablecreatesqla) {
			db.execSQL(tablecreatesql);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}

	public void close() {
		mDb.close();
	}

	public static interface DbBaseFace {
		String[] getTablesCtreateSql();
	}

}

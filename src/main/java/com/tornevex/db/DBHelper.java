package com.tornevex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. citytable and districttable are made by Main and City themselves; the
 * merchant sub-category cache (subcatetable: _id, pid, name, id) is made here.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "tornevex.db";
	private static final int VERSION = 1;
	private static final String SUBCATE = "subcatetable";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + SUBCATE
				+ "(_id integer primary key autoincrement, pid text, name text, id text,"
				+ " unique(pid, id) on conflict ignore);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public boolean existTable(String name) {
		Cursor c = getReadableDatabase().rawQuery(
				"select count(*) from sqlite_master where type='table' and name=?", new String[] { name });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/* The sub-categories of category pid, with _id, name and id for a SimpleCursorAdapter. */
	public Cursor select(String pid) {
		return getReadableDatabase().query(SUBCATE, new String[] { "_id", "name", "id" },
				"pid = ?", new String[] { String.valueOf(pid) }, null, null, "_id");
	}

	public long insert(String pid, String name, String sid) {
		ContentValues values = new ContentValues();
		values.put("pid", pid);
		values.put("name", name);
		values.put("id", sid);
		return getWritableDatabase().insert(SUBCATE, null, values);
	}
}

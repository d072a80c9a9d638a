/*
 * Creates and opens the SQLite file gps_reid.db at schema version 1, holding one gpsinfo table
 * whose columns are all text except the auto-incrementing integer key.
 */
package com.velderix.reid.sports;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context) {
		super(context, "gps_reid.db", null, 1);
	}

	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this statement run without error when the table is already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS gpsinfo (gpsinfoid integer primary key autoincrement, location varchar, timeInterval varchar,distance varchar,time varchar,topspeed varchar,avgspeed varchar)");
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

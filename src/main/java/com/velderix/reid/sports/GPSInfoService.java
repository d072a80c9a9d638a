/*
 * Wraps the gpsinfo table for insert, delete, single lookup and paging, turning cursor rows into
 * GPSInfo objects or handing raw cursors to callers. The cursors from getCursorScrollData and
 * select stay open after return, so the caller must read and close them, as the history screen
 * does with select.
 */
package com.velderix.reid.sports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a writable connection in the constructor; several methods close it, and each method
 * reopens it before use.
 */
public class GPSInfoService {
	private DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	public GPSInfoService(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		db = dbOpenHelper.getWritableDatabase();
	}

	public void insert(GPSInfo gpsInfo) {
		ContentValues values = new ContentValues();
		// Appending an empty string turns a null field into the text null rather than SQL NULL;
		// gpsinfoid is not put, so autoincrement supplies the next key.
		values.put("location",gpsInfo.getLocation()+"");
		values.put("timeInterval", gpsInfo.getTimeInterval()+"");
		values.put("distance", gpsInfo.getDistance()+"");
		values.put("time", gpsInfo.getTime()+"");
		values.put("topspeed", gpsInfo.getTopspeed()+"");
		values.put("avgspeed", gpsInfo.getAvgspeed()+"");
		db = dbOpenHelper.getWritableDatabase();
		this.db.insert("gpsinfo", null, values);
		// Closes the shared connection; every method reopens it before use.
		db.close();
	}

	public void delete(Integer gpsinfoid) {
		db = dbOpenHelper.getWritableDatabase();
		// The id is bound as a parameter; an id with no row deletes nothing and raises no error.
		this.db.execSQL("delete from gpsinfo where gpsinfoid=?",new Object[] { gpsinfoid });
	}
	public void delete(GPSInfo gpsInfo) {
		db = dbOpenHelper.getWritableDatabase();
		// Removes every row whose location text equals this one, so duplicates all go; a null
		// location matches rows stored with the text null.
		db.delete("gpsinfo","location=?",new String[]{gpsInfo.getLocation()+""});
		db.close();
	}

	public void deleteByTimeInterval(GPSInfo gpsInfo) {
		db = dbOpenHelper.getWritableDatabase();
		// Same matching as the location delete, but keyed on timeInterval: every row with an equal
		// string is removed.
		db.delete("gpsinfo","timeInterval=?",new String[]{gpsInfo.getTimeInterval()+""});
		db.close();
	}

	public GPSInfo find(Integer gpsinfoid) {
		db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = this.db.rawQuery("select * from gpsinfo where gpsinfoid=?", new String[] { String.valueOf(gpsinfoid) });
		GPSInfo gpsInfo = null;
		// Returns null when no row has the id; otherwise the object is built from the single
		// matching row.
		if (cursor.moveToFirst()) {
			int idt = cursor.getInt(cursor.getColumnIndex("gpsinfoid"));
			String location = cursor.getString(cursor.getColumnIndex("location"));
			String timeInterval = cursor.getString(cursor.getColumnIndex("timeInterval"));
			String distance = cursor.getString(cursor.getColumnIndex("distance"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String topspeed = cursor.getString(cursor.getColumnIndex("topspeed"));
			String avgspeed = cursor.getString(cursor.getColumnIndex("avgspeed"));
			gpsInfo = new GPSInfo(idt,location,timeInterval,distance,time,topspeed,avgspeed);
		}
		cursor.close();
		return gpsInfo;
	}

	
	
	
	public List<GPSInfo> getScrollData(int offset, int maxResult) {
		List<GPSInfo> gpsInfoList = new ArrayList<GPSInfo>();
		db = dbOpenHelper.getWritableDatabase();
		// SQLite reads LIMIT a,b as offset a, count b: offset 20 with maxResult 10 yields at most
		// rows 21 to 30, and with no ORDER BY the row order is whatever SQLite returns.
		Cursor cursor = db.rawQuery("select * from gpsinfo limit ?,?", new String[]{String.valueOf(offset), String.valueOf(maxResult)});

		while (cursor.moveToNext()) {
			int idt = cursor.getInt(cursor.getColumnIndex("gpsinfoid"));
			String location = cursor.getString(cursor.getColumnIndex("location"));
			String timeInterval = cursor.getString(cursor.getColumnIndex("timeInterval"));
			String distance = cursor.getString(cursor.getColumnIndex("distance"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String topspeed = cursor.getString(cursor.getColumnIndex("topspeed"));
			String avgspeed = cursor.getString(cursor.getColumnIndex("avgspeed"));
			gpsInfoList.add(new GPSInfo(idt,location,timeInterval,distance,time,topspeed,avgspeed));

		}
		cursor.close();
		return gpsInfoList;

	}
	
	
	
	public Cursor getCursorScrollData(int offset, int maxResult) {
		db = dbOpenHelper.getWritableDatabase();
		// The key is renamed _id, the column name Android's CursorAdapter requires; avgspeed is
		// not selected here.
		Cursor cursor=db.rawQuery("select gpsinfoid as _id,location,timeInterval,distance,time,topspeed from gpsinfo limit ?,?",
				new String[] { String.valueOf(offset), String.valueOf(maxResult) });
		return cursor;
	}
	
	public Cursor select() {     
		 db=dbOpenHelper.getReadableDatabase();
	        // All null arguments mean every column and every row, with no filter, grouping or
	        // ordering.
	        Cursor cursor=db.query("gpsinfo", null, null, null, null, null, null, null);
	        return cursor;
	 }

}

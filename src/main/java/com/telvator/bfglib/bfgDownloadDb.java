/*
 * Stores one row per download URL in a local SQLite table. open must be called before any other
 * method, because each of them uses the database it opens. Lookups by URL go through a single
 * query helper, which yields null when the URL is unknown.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads bfgDownloadService runs, one row per URL with its file, component and status.
 * Status 0 is running, STATUS_DONE and STATUS_FAILED are finished; an unknown URL reads -1.
 */
public class bfgDownloadDb extends SQLiteOpenHelper {

	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_DONE = 1;
	public static final int STATUS_FAILED = 2;

	private static final String DB_NAME = "bfgdownloads.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "downloads";

	private SQLiteDatabase mDb;

	public bfgDownloadDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// url is the primary key, which makes the replace-on-conflict insert overwrite the earlier
		// row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filename TEXT, component TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		mDb = getWritableDatabase();
	}

	public ArrayList<String> getDownloads() {
		ArrayList<String> urls = new ArrayList<String>();
		// Returns every stored URL, whatever its status.
		Cursor c = mDb.query(TABLE, new String[] { "url" }, null, null, null, null, null);
		while (c.moveToNext()) {
			urls.add(c.getString(0));
		}
		c.close();
		return urls;
	}

	/**
	 * A new download replaces any earlier row for the same URL.
	 */
	public void addDownload(String url, String filename, String component) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("filename", filename);
		values.put("component", component);
		values.put("status", STATUS_RUNNING);
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setDownloadStatus(String url, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Updating a URL that has no row changes nothing and adds no row.
		mDb.update(TABLE, values, "url = ?", new String[] { url });
	}

	public int getDownloadStatus(String url) {
		String status = getColumn(url, "status");
		// The stored integer is read back as text and parsed, so a stored 2 gives STATUS_FAILED.
		return status == null ? -1 : Integer.parseInt(status);
	}

	public String getDownloadComponent(String url) {
		return getColumn(url, "component");
	}

	public void removeDownload(String url) {
		mDb.delete(TABLE, "url = ?", new String[] { url });
	}

	private String getColumn(String url, String column) {
		Cursor c = mDb.query(TABLE, new String[] { column }, "url = ?", new String[] { url }, null, null, null);
		// Only the first row is read; the primary key allows at most one per URL.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}

/*
 * Stores received push messages in a single SQLite table in notifications.db. The helper is built
 * on the app context that Configuration holds, so that context must be set first, as
 * GcmIntentService does before saving. save writes an item and gives it its new row id. getAll and
 * getById turn rows back into items through readItem, and deleteNotificationItem removes a row by
 * that id.
 */
package com.awi.core;

import java.util.ArrayList;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordatec.apps.android.layalina.data.Configuration;

/**
 * SQLite store of the received notifications.
 */
public class notifications extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "notifications.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "notifications";
	static final String KEY_ID = "id";
	static final String KEY_TIMESTAMP = "timestamp";
	static final String KEY_MSG = "msg";
	static final String KEY_TYPE = "type";
	static final String KEY_DESTINATION = "destination";

	public notifications() {
		super(Configuration.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps the ids of deleted rows from being handed out again, so an id always
		// names one message. The INTEGER timestamp holds the full millisecond long.
		db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_TIMESTAMP + " INTEGER, " + KEY_MSG + " TEXT, " + KEY_TYPE + " TEXT, "
				+ KEY_DESTINATION + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On any version change, every stored notification is dropped and an empty table is
		// created.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void save(NotificationItem item) {
		ContentValues values = new ContentValues();
		values.put(KEY_TIMESTAMP, item.getTimestamp());
		values.put(KEY_MSG, item.getMsg());
		values.put(KEY_TYPE, item.getType());
		values.put(KEY_DESTINATION, item.getDestination());
		// insert returns the new row id, or -1 on failure, narrowed here to int. The item keeps it
		// so it can be deleted by id later.
		item.setId((int) getWritableDatabase().insert(TABLE, null, values));
	}

	public long getCount() {
		// Counts every row, with no limit applied.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	/**
	 * At most max items, newest first.
	 */
	public ArrayList<NotificationItem> getAll(int max) {
		ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
		// max becomes the SQL LIMIT. Equal timestamps are ordered by id, so the later insert comes
		// first. With 30 rows, getAll(20) returns the 20 newest.
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
				KEY_TIMESTAMP + " DESC, " + KEY_ID + " DESC", String.valueOf(max));
		try {
			while (cursor.moveToNext()) {
				items.add(readItem(cursor));
			}
		} finally {
			// Closing in finally frees the cursor even when readItem throws.
			cursor.close();
		}
		return items;
	}

	/**
	 * Null when no item has this id.
	 */
	public NotificationItem getById(int id) {
		NotificationItem item = null;
		Cursor cursor = getReadableDatabase().query(TABLE, null, KEY_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				item = readItem(cursor);
			}
		} finally {
			cursor.close();
		}
		return item;
	}

	public void deleteNotificationItem(NotificationItem item) {
		getWritableDatabase().delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(item.getId()) });
	}

	NotificationItem readItem(Cursor cursor) {
		NotificationItem item = new NotificationItem();
		// Columns are found by name, so their order in CREATE TABLE does not matter. A missing
		// column throws IllegalArgumentException.
		item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)));
		item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_TIMESTAMP)));
		item.setMsg(cursor.getString(cursor.getColumnIndexOrThrow(KEY_MSG)));
		item.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPE)));
		item.setDestination(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DESTINATION)));
		return item;
	}
}

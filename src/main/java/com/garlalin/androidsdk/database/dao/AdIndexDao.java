/*
 * Keeps the ad_index queue of ad entries per alias and decides which entry to serve next. Entries
 * are added by insert, picked by findAvailable or findAvailableNonHtml, flagged by markShown and
 * then markTracked, and purged by deleteTracked and deleteExpired. An entry is served only once
 * the ad_display row with the same ad_id has is_downloaded set to 1, and it stays fresh while its
 * dtc plus CACHE_EXPIRY_MINUTES_IN_MILLIS is later than the current time.
 */
package com.garlalin.androidsdk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.garlalin.androidsdk.database.DatabaseHelper;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdIndexDao {

	/**
	 * One writable handle from the shared DatabaseHelper instance, used by every method here.
	 */
	private SQLiteDatabase database;

	public AdIndexDao(Context context) {
		database = DatabaseHelper.getInstance(context).getWritableDatabase();
	}
	
    /**
     * Reads the ad_index row at the cursor's current position; both flags go through readBoolean.
     */
    private static AdIndexRecord cursorToRecord(final Cursor cursor) {

        AdIndexRecord record = new AdIndexRecord();
        record.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        record.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
        record.setAdType(cursor.getString(cursor.getColumnIndex("ad_type")));
        record.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
        record.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
        record.setCookie(cursor.getString(cursor.getColumnIndex("cookie")));
        record.setShown(readBoolean(cursor, "is_shown"));
        record.setTracked(readBoolean(cursor, "is_tracked"));
        record.setDtc(cursor.getLong(cursor.getColumnIndex("dtc")));

        return record;
    }
    
    private static boolean readBoolean(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) == 1;
    }
    
	/**
	 * Returns the new row id, or -1 if the insert fails; _id is assigned by the database.
	 */
	public final long insert(final AdIndexRecord record) {
		return database.insert("ad_index", null, toContentValues(record));
	}
	
	private static ContentValues toContentValues(final AdIndexRecord record) {
		ContentValues values = new ContentValues();
        values.put("ad_id", record.getAdId());
        values.put("ad_type", record.getAdType());
        values.put("keyword", record.getKeyword());
        values.put("alias", record.getAlias());
        values.put("cookie", record.getCookie());
        values.put("is_tracked", record.isTracked());
        values.put("is_shown", record.isShown());
        values.put("dtc", record.getDtc());
        return values;
	}

	/**
	 * Works like findAvailable but skips entries whose ad_type is "html". The alias and "html" are
	 * bound as arguments, while the expiry span and current time are written into the SQL text.
	 */
	public final AdIndexRecord findAvailableNonHtml(final String alias) {
		AdIndexRecord adIndexRecord = null;
		Cursor cursor = null;
		long now = System.currentTimeMillis();
		String where = "_id=(" + "SELECT min(ai._id) "
				+ "FROM ad_index ai,ad_display ad " + "WHERE "
				+ "ai.ad_id = ad.ad_id AND " + "ad.is_downloaded=1 AND "
				+ "ai.alias=? AND " + "ai.is_shown=0 AND "
				+ "(ai.dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS + ")>" + now + " AND ad_type!=?)";
		
		String query = "SELECT *  FROM ad_index WHERE " + where; 
		cursor = database.rawQuery(query, new String[] {alias, "html"});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				try {
					if(cursor.moveToFirst()) adIndexRecord = cursorToRecord(cursor);
				} finally {
					cursor.close();
				}
			} else {
				cursor.close();
			}
		}
		return adIndexRecord;
	}

	/**
	 * Picks the oldest, lowest-_id entry for the alias that is unshown, unexpired and whose ad is
	 * downloaded, then loads that whole row; returns null when none qualifies. Reading does not
	 * flag it, so repeated calls return the same row until markShown changes its is_shown.
	 */
	public final AdIndexRecord findAvailable(final String alias) {
		AdIndexRecord adIndexRecord = null;
		Cursor cursor = null;
		long now = System.currentTimeMillis();
		String where = "_id=(" + "SELECT min(ai._id) "
				+ "FROM ad_index ai,ad_display ad " + "WHERE "
				+ "ai.ad_id = ad.ad_id AND " + "ad.is_downloaded=1 AND "
				+ "ai.alias=? AND " + "ai.is_shown=0 AND "
				+ "(ai.dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS  + ")>" + now + ")";
		
		String query = "SELECT *  FROM ad_index WHERE " + where; 
		cursor = database.rawQuery(query, new String[] {alias});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				try {
					if(cursor.moveToFirst()) adIndexRecord = cursorToRecord(cursor);
				} finally {
					cursor.close();
				}
			} else {
				cursor.close();
			}
		}
		return adIndexRecord;
	}

	/**
	 * Lists entries that were shown but not yet tracked; with no rows the result is the immutable
	 * Collections.emptyList().
	 */
	public final List findUntracked() {
	    List result;
        Cursor cursor = null;

        String query = "SELECT * FROM ad_index WHERE is_shown = 1 AND is_tracked = 0"; 
        cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                try {
                    result = new ArrayList();
                    // A new cursor sits before the first row, so moveToNext visits every row.
                    while (cursor.moveToNext()) {
                        result.add(cursorToRecord(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
            else {
                result = Collections.emptyList();
                cursor.close();
            }
        }
        else
            result = Collections.emptyList();
            
        return result;
	}

	public final void markShown(final long rowId) {
		ContentValues values = new ContentValues();
		values.put("is_shown", 1);
		database.update("ad_index", values, "_id = ?", new String[]{String.valueOf(rowId)});
	}
	
	public final void markTracked(final long rowId) {
		ContentValues values = new ContentValues();
		values.put("is_tracked", 1);
		database.update("ad_index", values, "_id = ?", new String[]{String.valueOf(rowId)});
	}
	
	/**
	 * Deletes shown and tracked rows with _id strictly below rowId, keeping rowId and newer rows;
	 * e.g. rowId 10 removes such rows with ids 1 to 9. Returns the number deleted.
	 */
	public final int deleteTracked(final long rowId) {
		String where = "_id<? AND is_shown=1 AND is_tracked=1";
		return database.delete("ad_index", where, new String[]{String.valueOf(rowId)});
	}
	
	/**
	 * Deletes unshown entries of the alias whose dtc plus the expiry span is already past and
	 * returns the count; shown entries are left for deleteTracked.
	 */
	public final int deleteExpired(final String alias) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("is_shown", -1);
		String where = "is_shown=0 AND alias=? AND (dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS  + ") < " + now;
		return database.delete("ad_index", where, new String[]{alias});
	}

	/**
	 * Returns the newest entry for the alias by _id, whatever its shown, tracked or expiry state,
	 * or null when the alias has none.
	 */
	public final AdIndexRecord findLatest(final String alias) {
        AdIndexRecord adIndexRecord = null;
        Cursor cursor = null;
        
        String where = "_id=(SELECT max(_id) FROM ad_index WHERE alias=?)";
        
        String query = "SELECT *  FROM ad_index WHERE " + where; 
        cursor = database.rawQuery(query, new String[] {alias});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                try {
                    if(cursor.moveToFirst()) adIndexRecord = cursorToRecord(cursor);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
        return adIndexRecord;
    }
	
	/**
	 * Each element pairs the ad id as a Long with its downloaded flag as a Boolean, for unshown,
	 * unexpired entries of the alias. The join drops entries that have no ad_display row.
	 */
	public final List findPendingDownloads(final String alias) {
	    List result;
		Cursor cursor = null;
		long now = System.currentTimeMillis();
		String query = "SELECT ai.ad_id, ad.is_downloaded FROM ad_index ai,ad_display ad where " +
				"ai.ad_id = ad.ad_id AND " +
				"ai.alias = ? AND " +
				"ai.is_shown = 0 AND " +
				"(ai.dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS  + ")>" + now; 
		cursor = database.rawQuery(query, new String[] {alias});
		if (cursor != null) {
		    if (cursor.getCount() > 0) {
		        try {
		            result = new ArrayList();
		            while (cursor.moveToNext()) {
		                result.add(new Pair(cursor.getLong(0), readBoolean(cursor, "is_downloaded")));
		            }
		        } finally {
		            cursor.close();
		        }
		    }
		    else {
		        result = Collections.emptyList();
		        cursor.close();
		    }
		}
		else
		    result = Collections.emptyList();
		
		return result;
	}
	
}

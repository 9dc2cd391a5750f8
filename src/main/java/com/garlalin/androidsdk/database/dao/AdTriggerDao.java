package com.garlalin.androidsdk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.androidsdk.database.DatabaseHelper;
import com.garlalin.androidsdk.model.AdTriggerRecord;

/**
 * Data Access Object as the abstraction for data access to database. It
 * provides operations of insert, find and delete for ad trigger
 */
public final class AdTriggerDao {

    private SQLiteDatabase db;

    /**
     * Initialize db for database operations
     * 
     * @param context the {@link Context} used to open the database
     */
    public AdTriggerDao(Context context) {
        // The database is opened once here and reused by every call on this DAO, so opening it
        // (with any create or upgrade work) happens at construction, not on first query.
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * The table "ad_trigger" stores the impression and click urls with corresponding ad_index_id for particular ad instance.
     * 
     * @param adTrigger the ad trigger which will be inserted into database
     * @return the identity/row id of the newly added row
     */
    public long insert(AdTriggerRecord adTrigger) {
        ContentValues values = new ContentValues();
        values.put("ad_index_id", Long.valueOf(adTrigger.getAdIndexId()));
        values.put("ad_id", Integer.valueOf(adTrigger.getAdId()));
        values.put("impression_url", adTrigger.getImpressionUrl());
        values.put("click_url", adTrigger.getClickUrl());
        values.put("rvt", adTrigger.getRvt());
        // Returns -1 if the row cannot be inserted. Passing null as the column hack is fine
        // because five columns are always put.
        return db.insert("ad_trigger", null, values);
    }

    /**
     * Find out the {@link AdTriggerRecord} by ad_index_id
     * 
     * @param adIndexId the ad_index_id of queried ad trigger
     * @return the queried ad trigger, or null if none exists
     */
    public AdTriggerRecord findByAdIndexId(long adIndexId) {
        AdTriggerRecord adTrigger = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM ad_trigger WHERE ad_index_id = ?";
            // The id goes in as a bound argument rather than joined into the SQL text.
            cursor = db.rawQuery(sql, new String[] { String.valueOf(adIndexId) });

            // Only the first matching row is read; other rows with the same ad_index_id are
            // ignored. If nothing matches, null is returned.
            if (cursor.moveToFirst()) {
                adTrigger = new AdTriggerRecord();
                adTrigger.setAdIndexId(cursor.getLong(cursor.getColumnIndex("ad_index_id")));
                adTrigger.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
                adTrigger.setClickUrl(cursor.getString(cursor.getColumnIndex("click_url")));
                adTrigger.setImpressionUrl(cursor.getString(cursor.getColumnIndex("impression_url")));
                adTrigger.setRvt(cursor.getString(cursor.getColumnIndex("rvt")));
            }
        } finally {
            // The cursor is still null if rawQuery threw, so it is closed only when it was opened.
            if (cursor != null) {
                cursor.close();
            }
        }
        return adTrigger;
    }

    /**
     * Delete a {@link AdTriggerRecord} from table "ad_trigger" on condition of {@link AdTriggerRecord#getAdIndexId()}
     * 
     * @param adIndexId the adIndexId of {@link AdTriggerRecord} to be deleted
     * @return the number of rows affected
     */
    public int deleteByAdIndexId(long adIndexId) {
        // Removes every row with this ad_index_id. Returns 0 when none match.
        return db.delete("ad_trigger", 
            "ad_index_id=?",
            new String[] { String.valueOf(adIndexId) });
    }
}

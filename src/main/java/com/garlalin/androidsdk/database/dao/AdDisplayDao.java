/*
 * Keeps the ad_display table of downloaded ad media, keyed by ad id, and bundles static helpers
 * for screen sizes, view animations, bitmap download, network state and the device firmware id.
 * Records go in through save, which updates or inserts by ad id, and come back through findByAdId,
 * getAll and isDownloaded, each mapping columns with cursorToRecord. deleteExpiredMedia reads
 * every row with getAll, deletes media files more than a day past their dtc timestamp, then
 * removes the matching rows in one delete statement.
 */
package com.garlalin.androidsdk.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.garlalin.androidsdk.database.DatabaseHelper;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AdDisplayDao {

	/**
	 * One writable handle from the shared DatabaseHelper instance, used by every instance method
	 * and also by deleteExpiredMedia through a fresh instance.
	 */
	private SQLiteDatabase database;
	
	public AdDisplayDao(final Context context) {
		database = DatabaseHelper.getInstance(context).getWritableDatabase();
	}
	
	/**
	 * Scales dp by densityDpi over the 160 dpi baseline and rounds; e.g. densityDpi 480 and dp 10
	 * give 480 / 160 * 10 = 30 pixels.
	 */
	public static int dpToPixels(final Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().densityDpi / Float.valueOf(DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

	/**
	 * Runs a blocking HTTP request on the calling thread; a malformed URL throws
	 * MalformedURLException and other I/O failures propagate as IOException.
	 */
	public static Bitmap downloadBitmap(final String urlString) throws IOException {
		Bitmap bitmap = null;
		URL anUrl = new URL(urlString);

		HttpURLConnection connection = (HttpURLConnection) anUrl.openConnection();
		connection.setRequestProperty("Content-Type", "image/*");
		connection.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
		
		// Only a 200 response yields a bitmap; any other code returns null, and undecodable data
		// also gives null. The connection, with any error body, is released either way.
		try {
			if (connection.getResponseCode() == 200) {
				InputStream is = connection.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
		} finally {
			connection.disconnect();
		}
		
		return bitmap;
	}

	/**
	 * Moves the view from layoutHeight pixels below its place up into place over 700 ms, and
	 * fillAfter keeps it at the end position afterwards.
	 */
	public static Animation slideUpAnimation(float layoutHeight) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, layoutHeight, 0);
        animation.setDuration(700);
        animation.setFillAfter(true);
        return animation;
	}
	
	/**
	 * Reads the row at the cursor's current position: content becomes the impression url,
	 * is_downloaded the active flag, downloaded_path the click url, width the priority, height the
	 * retry count, dim the rvt and dtc the ad index id. toContentValues uses the same mapping in
	 * reverse, so the two must change together.
	 */
	private static AdTriggerRecord cursorToRecord(Cursor cursor) {

		AdTriggerRecord record = new AdTriggerRecord();
		record.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
		record.setImpressionUrl(cursor.getString(cursor.getColumnIndex("content")));
		record.setActive(readBoolean(cursor, "is_downloaded"));
		record.setClickUrl(cursor.getString(cursor.getColumnIndex("downloaded_path")));
		record.setPriority(cursor.getInt(cursor.getColumnIndex("width")));
		record.setRetryCount(cursor.getInt(cursor.getColumnIndex("height")));
		record.setRvt(cursor.getString(cursor.getColumnIndex("dim")));
		record.setAdIndexId(cursor.getLong(cursor.getColumnIndex("dtc")));
		
		return record;
	}
	
	/**
	 * Only a stored 1 reads as true; 0 or any other value reads as false.
	 */
	private static boolean readBoolean(final Cursor cursor, final String column) {
		return cursor.getInt(cursor.getColumnIndex(column)) == 1;
	}

	private static ContentValues toContentValues(final AdTriggerRecord record) {
		ContentValues values = new ContentValues();
		values.put("ad_id", record.getAdId());
		values.put("content", record.getImpressionUrl());
		// The boolean is stored as 1 or 0, which readBoolean reads back.
		values.put("is_downloaded", record.isActive());
		values.put("downloaded_path", record.getClickUrl());
		values.put("width", record.getPriority());
		values.put("height", record.getRetryCount());
		values.put("dim", record.getRvt());
		// dtc holds the timestamp that deleteExpiredMedia measures media age from.
		values.put("dtc", record.getAdIndexId());
		return values;
	}
	
	public static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Grows the view vertically from zero to full height over 700 ms while its width stays at full
	 * scale; with no pivot given it scales from the top edge.
	 */
	public static Animation createScaleUpAnimation() {
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        animation.setDuration(700);
		return animation;
	}
	
	/**
	 * Mirrors slideUpAnimation: the view starts layoutHeight pixels above its place and drops down
	 * into it.
	 */
	public static Animation slideDownAnimation(float layoutHeight) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, -layoutHeight, 0);
        animation.setDuration(700);
        animation.setFillAfter(true);
        return animation;
	}
	
	/**
	 * Only rows flagged downloaded with a non-empty path are checked. A row is deleted only when
	 * its file was actually deleted, so rows whose file is already gone or cannot be removed stay
	 * in the table.
	 */
	public static void deleteExpiredMedia(Context context) {
        AdDisplayDao dao = new AdDisplayDao(context);
        List all = dao.getAll();
        if (!all.isEmpty()) {
            String deletedAdIds = null;
            String where = "ad_id IN (";
            for (Iterator iterator = all.iterator(); iterator.hasNext();) {
                AdTriggerRecord record = (AdTriggerRecord) iterator.next();
                if (record.isActive() && !TextUtils.isEmpty(record.getClickUrl())) {
                    File file = new File(record.getClickUrl());
                    // The ad index id carries the dtc column, which serves here as the time the
                    // media was stored.
                    long lastModified = record.getAdIndexId();
                    // downloaded media expires one day after its timestamp
                    if (lastModified + DefaultManager.ONE_DAY_IN_MILLIS < System.currentTimeMillis()) {
                        final boolean deleted = file.delete();
                        if (deleted) {
                            if (TextUtils.isEmpty(deletedAdIds)) {
                                deletedAdIds = String.valueOf(record.getAdId());
                            } else {
                                deletedAdIds = deletedAdIds + "," + record.getAdId();
                            }
                        }
                    }
                }
            }
            
            String[] deletedAdIdsArray;
            if (!TextUtils.isEmpty(deletedAdIds)) {
                // E.g. "4,9,12" splits into three ids; a char array of two NULs becomes "?,?," and
                // the closing "?)" completes "ad_id IN (?,?,?)", matching the three arguments. A
                // single id gives an empty array and "ad_id IN (?)".
                deletedAdIdsArray = deletedAdIds.split(",");                
                // one "?" placeholder per deleted ad id
                where = where + new String( new char[ deletedAdIdsArray.length - 1 ]).replace("\0", "?,") + "?)";
            }
            else
                return;
            
            // The private database field is reachable on the local instance because this is the
            // same class; all deleted ids go in one statement.
            dao.database.delete("ad_display", where, deletedAdIdsArray);
        }
    }

	/**
	 * Returns the text after the last slash; with no slash lastIndexOf gives -1, so the whole
	 * string comes back, and a trailing slash yields an empty string.
	 */
	public static String getFileName(final String url) {
		return url.substring(url.lastIndexOf('/') + 1, url.length());
	}

	/**
	 * True when at least one ad_display row has this ad id; the cursor is closed even if the query
	 * throws.
	 */
	private boolean existsInDisplay(int adId) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT ad_id FROM ad_display WHERE ad_id = ?", new String[]{String.valueOf(adId)});
	
			return cursor.moveToFirst();
		} finally {
			if(cursor != null) cursor.close();
		}
	}

	/**
	 * Returns null when no network is active, which isNetworkConnected checks for.
	 */
	public static NetworkInfo getActiveNetworkInfo(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	public static Animation createPopAnimation() {
		// Grows from half to full size on both axes, pivoting at the horizontal centre and bottom
		// edge, so the view appears to rise from its base over 700 ms.
		ScaleAnimation animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		animation.setDuration(700);
		return animation;
	}
	
	public static Animation createFadeInAnimation() {
		// Fades from transparent to opaque over 1000 ms, starting slowly and speeding up, and
		// stays opaque afterwards.
		AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaInAnimation.setInterpolator(new AccelerateInterpolator());
        alphaInAnimation.setDuration(1000);
        alphaInAnimation.setFillAfter(true);
        return alphaInAnimation;
	}
	
	public static boolean isNetworkConnected(final Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}
	
	/**
	 * Returns "N/A" when the fingerprint is empty, and "Err" when it has too few ':' or '/' parts,
	 * since the split indexes then run out of bounds.
	 */
	public static String getFirmwareVersion() {
		String fwv = "N/A";
		String fingerPrint = Build.FINGERPRINT;
		try {
			if(!TextUtils.isEmpty(fingerPrint)) {
				// fingerprint format: brand/product/device:release/id/incremental:type/tags, this takes the id
				String firstPart = fingerPrint.split(":")[1];
				fwv = firstPart.split("/")[1];
			}
		} catch (Exception e) {
			fwv = "Err";
		}
		return fwv;
	}
	
	/**
	 * Wi-Fi counts as fast; a mobile connection counts as fast only for the 3G and LTE subtypes
	 * listed. 2G, unknown or unlisted subtypes, any other connection type and no connection all
	 * give false. The subtype comes from TelephonyManager, not from the NetworkInfo.
	 */
	public static boolean isConnectionFast(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (networkInfo != null && networkInfo.isConnected()) {
            final int type = networkInfo.getType();
            final int subType = telephonyManager.getNetworkType();
            boolean fast = false;
            if (type == ConnectivityManager.TYPE_WIFI) {
                fast = true;
            } else if(type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                // 2G
                case TelephonyManager.NETWORK_TYPE_1xRTT://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_CDMA://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_EDGE://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_GPRS://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_IDEN://$FALL-THROUGH$
                    fast = false;
                    break;

                    // 3G
                case TelephonyManager.NETWORK_TYPE_EHRPD://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_EVDO_0://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_EVDO_A://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_EVDO_B://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_HSDPA://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_HSPA://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_HSPAP://$FALL-THROUGH$
                case TelephonyManager.NETWORK_TYPE_HSUPA://$FALL-THROUGH$
                // The 3G cases fall through into the LTE case to share its fast = true.
                case TelephonyManager.NETWORK_TYPE_UMTS://$FALL-THROUGH$

                    // 4G
                case TelephonyManager.NETWORK_TYPE_LTE:
                    fast = true;
                    break;

                    // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN://$FALL-THROUGH$
                default:
                    fast = false;
                    break;
                }
            }
            if(fast) return true;
        }
        return false;
    }
	
	public static String getNetworkOperatorName(final Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when the telephony service is unavailable.
		if(manager == null) return null;
		return manager == null ? "" : manager.getNetworkOperatorName();
	}

	/**
	 * Upsert keyed on ad id: an existing row is updated and the count of changed rows is returned;
	 * otherwise the row is inserted and the new row id, or -1 on failure, is returned.
	 */
	public final long save(final AdTriggerRecord record) {
		if (existsInDisplay(record.getAdId())) {
			return database.update("ad_display", toContentValues(record), "ad_id = ?", new String[]{String.valueOf(record.getAdId())});
		} else {
			return database.insert("ad_display", null, toContentValues(record));
		}
	}

    /**
     * Returns null when no row has the ad id; if several share it, the first one read is returned.
     */
    public final AdTriggerRecord findByAdId(final long adId) {
        Cursor cursor = null;
        AdTriggerRecord record = null;
        try {
            cursor = database.rawQuery("SELECT * FROM ad_display WHERE ad_id = ?", 
                    new String[]{String.valueOf(adId)});
            if(cursor.moveToFirst()) {
                record = cursorToRecord(cursor);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        
        return record;
    }

    /**
     * With no rows the result is the immutable Collections.emptyList(), so callers must not add to
     * it.
     */
    public final List getAll() {

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM ad_display", null);
            List result;
            if(cursor.moveToFirst()) {
                result = new ArrayList();
                do {
                    result.add(cursorToRecord(cursor));
                } while (cursor.moveToNext());
            } else {
                result = Collections.emptyList();
            }
            return result;
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Resets dtc to the current time, restarting the one-day clock that deleteExpiredMedia checks;
     * an unknown id changes no row.
     */
    public final void updateTimestamp(int id) {
        ContentValues values = new ContentValues();
        values.put("dtc", System.currentTimeMillis());
        database.update("ad_display", values, "ad_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * True only when a row matches both the ad id and the content url and its flag is 1; the same
     * ad with a different url gives false.
     */
    public final boolean isDownloaded(final int adId, final String url) {
        Cursor cursor = null;
        boolean isDownloaded = false;
        try {
            cursor = database.rawQuery("SELECT is_downloaded FROM ad_display WHERE ad_id = ? AND content = ?", 
                    new String[] {String.valueOf(adId), url});
            if(cursor.moveToFirst()) {
                isDownloaded = readBoolean(cursor, "is_downloaded");
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return isDownloaded;
    }
    
}

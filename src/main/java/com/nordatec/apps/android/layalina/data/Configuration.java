package com.nordatec.apps.android.layalina.data;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.awi.core.NotificationAdapter;

/**
 * Application wide settings, names and helpers. Everything is static; the context is set by the
 * first activity before anything else reads it.
 */
public class Configuration {

	/**
	 * Base URL of the API, ending in "/" since paths are appended to it directly.
	 */
	public static String apiHost = "http://127.0.0.1:8080/";

	// Preferences files and keys
	public static final String sharedPrefEvents = "layalina_events";
	public static final String sharedPrefOffline = "layalina_offline";
	public static final String savedUser = "saved_user";
	public static final String TAG_TERMS = "terms";
	static final String TAG_DEVICE_ID = "device_id";

	// Offline files, one item per line
	public static final String offlineArticles = "offline_articles";
	public static final String offlineEvents = "offline_events";

	/**
	 * Photos of this size or more are not listed in the gallery, and uploads are capped to it.
	 */
	public static final long MAX_PHONE_PHOTO_SIZE = 10 * 1024 * 1024;
	/**
	 * Photos of this size or more are re-encoded before upload.
	 */
	public static final long MAX_PHOTO_SIZE = 1024 * 1024;

	public static final String[] months = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };

	// Ads: each id is "n-n-n-n", of which the ad SDK keeps the second to fourth numbers
	public static final String ZEDO_NETWORK_ID = "1";
	public static final String ZEDO_BANNER_TAG = "banner";
	public static final String ZEDO_BANNER_ID = "1-1-1-1";
	public static final String ZEDO_BANNER_HOME_TAG = "banner_home";
	public static final String ZEDO_BANNER_HOME_ID = "1-1-2-1";
	public static final String ZEDO_HOME_INTER_TAG = "home_inter";
	public static final String ZEDO_HOME_INTER_ID = "1-1-3-1";
	/**
	 * Banner refresh interval in seconds.
	 */
	public static final int ZEDO_REFRESH_INT = 30;

	private static Context appContext = null;
	private static Handler appHandler = null;
	private static Intent homeIntent = null;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static NotificationAdapter notificationAdapter = null;

	public enum DATA_TYPE {
		article, event
	}

	public enum FRAGMENT {
		HOME, ARTICLE, ARTICLES, EVENT, EVENTS, USER_EVENT, USER_EVENTS, NEW_EVENT_INFO, GALLERY_PICKER, SEARCH,
		NOTIFICATIONS, TERMS
	}

	public enum DIALOG_TYPE {
		PHOTO_SOURCE, DATE_PICKER, CITY, LOADING, MESSAGE
	}

	public enum PHOTO_SIZE {
		THUMBNAIL, PREVIEW, BIG
	}

	public enum PHOTO_FILTER {
		NONE, NORMAL, GREY, SEPIA, BRIGHTNESS, CONTRAST, DECREASE_COLOR_DEPTH, GAMMA, GAUSSIAN_BLUR, SATURATION,
		SHADING, SMOOTH, RANDOM, SHARPEN, OLD
	}

	public enum UPLOAD_STATUS {
		PENDING("pending"), UPLOADING("uploading"), UPLOADED("uploaded");

		private final String text;

		UPLOAD_STATUS(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		/**
		 * Reverse of getText; null for an unknown text.
		 */
		public static UPLOAD_STATUS fromString(String text) {
			for (UPLOAD_STATUS status : values()) {
				if (status.text.equals(text)) {
					return status;
				}
			}
			return null;
		}
	}

	public enum CONNECTION_STATUS {
		WIFI, MOBILE_NETWORK, NOT_CONNECTED, OTHER
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppHandler(Handler handler) {
		appHandler = handler;
	}

	public static Handler getAppHandler() {
		return appHandler;
	}

	public static void setHomeIntent(Intent intent) {
		homeIntent = intent;
	}

	public static void saveScreenWidth(int width) {
		screenWidth = width;
	}

	public static void saveScreenHeight(int height) {
		screenHeight = height;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Converts dp to pixels with the display density.
	 */
	public static int getPXSize(int dp) {
		float density = appContext.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Height of a video thumbnail shown at screen width (4:3, as YouTube thumbnails are).
	 */
	public static int getVideoSize() {
		return screenWidth * 3 / 4;
	}

	/**
	 * Thumbnail URL of a YouTube video, from a watch URL (v=<id>) or a short or embed URL (last
	 * path segment).
	 */
	public static String getYoutubeVideoThumbUrl(String url) {
		String id;
		int index = url.indexOf("v=");
		if (index >= 0) {
			id = url.substring(index + 2).split("[&#]")[0];
		} else {
			String[] split = url.split("[?#]")[0].split("/");
			id = split[split.length - 1];
		}
		return "http://img.youtube.com/vi/" + id + "/0.jpg";
	}

	public static Typeface getNormalTextTypeFace() {
		return Typeface.DEFAULT;
	}

	public static Typeface getBoldTextTypeFace() {
		return Typeface.DEFAULT_BOLD;
	}

	/**
	 * May be called from any thread: the toast is shown from the main looper.
	 */
	public static void displayToast(final int res, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, res, duration).show();
			}
		});
	}

	public static int getColor(int res) {
		return appContext.getResources().getColor(res);
	}

	public static boolean isGingerbread() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Id of this install: a UUID made on first use and kept in the offline preferences.
	 */
	public static synchronized String getDeviceId() {
		SharedPreferences prefs = appContext.getSharedPreferences(sharedPrefOffline, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(TAG_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(TAG_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}

	public static void setNotificationAdapter(NotificationAdapter adapter) {
		notificationAdapter = adapter;
	}

	/**
	 * The adapter the notifications list shows, or null when none was created.
	 */
	public static NotificationAdapter getNotificationAdapter() {
		return notificationAdapter;
	}

	/**
	 * Decodes the file at path subsampled by a power of two, so that it is not much larger than
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromStorage(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}

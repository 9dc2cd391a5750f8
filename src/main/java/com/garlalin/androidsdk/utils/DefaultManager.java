/*
 * Shared constants and mutable static settings for the ad code, plus helpers that read device
 * identity and bundled resources. Timing values are built up from ONE_SEC_IN_MILLIS, and several
 * settings keep a millisecond copy computed once at class load. The helpers either fall back or
 * cache: getIfa prefers the stored advertising id over the device's Android id, and
 * getMraidJavaScript keeps its script after the first successful load.
 */
package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public final class DefaultManager {
    public static final String AD_SERVER_API_DOMAIN = "adserver.example";
    public static final String AD_SERVER_API_PATH1 = "asw";
    public static final String AD_SERVER_API_PATH2 = "fns.json";
    public static final String PREFERENCE_DEFAULT_MANAGER = "default_manager";
    public static final String PARAM_ID = "id";
    public static final String PARAM_COOKIE = "cookie";
    public static final String PARAM_IP = "ip";
    public static final String PARAM_CHANNEL_ID = "c";
    public static final String PARAM_PUBLISHER_ID = "s";
    public static final String PARAM_DIMENSION_ID = "d";
    public static final String PARAM_NETWORK_ID = "n";
    public static final String PARAM_HEIGHT = "h";
    public static final String PARAM_WIDTH = "w";
    public static final String PARAM_NO_OF_ADS = "cnt";
    public static final String PARAM_QUERY = "q";
    public static final String PARAM_CUSTOMTARGETING = "ct";
    public static final String PARAM_CACHE_EXPIRY = "cexp";
    public static final String PARAM_CACHE_BUSTER = "cb";
    public static final int ONE_SEC_IN_MILLIS = 1000;
    public static final int ONE_MIN_IN_MILLIS = 60 * ONE_SEC_IN_MILLIS;
    /**
     * The chain gives 60,000 per minute, 3,600,000 per hour and 86,400,000 per day.
     */
    public static final int ONE_HOUR_IN_MILLIS = 60 * ONE_MIN_IN_MILLIS;
    public static final int ONE_DAY_IN_MILLIS = 24 * ONE_HOUR_IN_MILLIS;
    public static final String KEY_NCD = "ncd";
    public static final String KEY_ALIAS = "alias";
    public static final int REQUEST_CODE_CACHE_EXPIRY = 1;
    public static final int INTERSTITIAL_MODE_FULL_PAGE = 0;
    public static final int INTERSTITIAL_MODE_POPUP = 1;
    public static final int INTERSTITIAL_MODE_NONE = -1;
    public static final String ACTION_ZEDO_EMPTY_RESPONSE_FROM_AD_SERVER = "com.garlalin.androidsdk.emptyresfromadserver";
    public static final String ACTION_ZEDO_ANDROID_SDK_AD_RENDERED = "com.garlalin.androidsdk.adrendered";
    public static final String ACTION_ZEDO_ANDROID_SDK_AD_READY = "com.garlalin.androidsdk.adready";
    public static final String ACTION_ZEDO_RESUME_ALIAS_DOWNLOADS = "com.garlalin.androidsdk.resumealiasdownloads";
    public static final int DEFAULT_BANNER_COLOR = 0;
    /**
     * Format string with two %s slots: the first fills the script in the head, the second the
     * script centred in the body.
     */
    public static final String HTML_AD = "<html><head><style>body {padding : 0px;margin : 0px;} </style><script type=\"text/javascript\">%s</script></head><body><center><script>%s</script></center></body></html>";
    private static final String TAG = "DefaultManager";
    public static String DEVICE_MANUFACTURER;
    public static String DEVICE_MODEL;
    /**
     * A dot-prefixed directory under the external storage root; MediaDownloadJob writes media here
     * as adId_name.
     */
    public static String MEDIA_STORAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + ".zedoandroidsdk";
    public static boolean CACHE_ENABLED = true;
    public static int CACHE_EXPIRY_MINUTES = 30;
    /**
     * Computed once at class load, so 30 minutes gives 1,800,000; assigning CACHE_EXPIRY_MINUTES
     * later does not update it.
     */
    public static long CACHE_EXPIRY_MINUTES_IN_MILLIS = CACHE_EXPIRY_MINUTES * DefaultManager.ONE_MIN_IN_MILLIS;
    public static int MEDIA_EXPIRY_DAYS = 7;
    /**
     * Also fixed at class load: 7 days gives 604,800,000 milliseconds and stays so if
     * MEDIA_EXPIRY_DAYS is changed afterwards.
     */
    public static long MEDIA_EXPIRY_DAYS_IN_MILLIS = MEDIA_EXPIRY_DAYS * ONE_DAY_IN_MILLIS;
    public static int AD_AUTO_REFRESH_INTERVAL_SECONDS = 30;
    /**
     * 30 seconds gives 30,000 milliseconds, again computed once at class load.
     */
    public static long AD_AUTO_REFRESH_INTERVAL_IN_MILLIS = AD_AUTO_REFRESH_INTERVAL_SECONDS * ONE_SEC_IN_MILLIS;
    public static int NO_OF_ADS_TO_RETURN = 1;
    public static int AD_COUNT = 3;
    public static String IDFA = "";
    public static ArrayList listLastFiveLocations;
    public static int currentInterstitialMode = INTERSTITIAL_MODE_NONE;
    /**
     * Read from AdRenderer at class load; the two-argument sticky banner overloads pass it on as
     * their animation.
     */
    public static int DEFAULT_BANNER_ANIMATION = AdRenderer.ANIMATION_FADE_IN;
    private static String mraidScript = null;

    private static final String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token. An empty stream has no token and gives an empty string.
        try (Scanner s = new Scanner(is).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static String getIfa(Context context) {
        String advertisingId = PrefsStore.getAdvertisingId(context);
        // TextUtils.isEmpty treats null and empty alike, so either case falls back to the
        // ANDROID_ID secure setting.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return advertisingId;
    }

    public static final Drawable getCloseButtonDrawable(Context context) {
        Drawable bitmapDrawable = null;
        // The image is read from the classpath root rather than from app resources; any exception
        // while loading is logged and yields null.
        try (InputStream imageStream = DefaultManager.class.getResourceAsStream("/close_button.png")) {
            bitmapDrawable = new BitmapDrawable(context.getResources(), imageStream);
        } catch (Exception e) {
            Log.e(TAG, "Error loading built in close button.  Exception:" + e);
            bitmapDrawable = null;
        }
        return bitmapDrawable;
    }

    public static final String getMraidJavaScript() {
        // Loads only while the cached value is null or empty, so an empty resource leaves it empty
        // and the next call reads the resource again.
        if (TextUtils.isEmpty(mraidScript)) {
            mraidScript = convertStreamToString(DefaultManager.class.getResourceAsStream("/xmraid.js"));
        }
        return mraidScript;
    }

    public static final String getZedoUserAgent() {
        // Fills in the Android release, the manufacturer, the firmware version from the DAO and
        // the model, followed by a fixed package tag.
        return String.format("Mozilla/5.0 (Linux; Android %s; %s %s/%s) ZAndroidSdk;%s", Build.VERSION.RELEASE, Build.MANUFACTURER, AdDisplayDao.getFirmwareVersion(), Build.MODEL, "com.garlalin.androidsdk");
    }
}

/*
 * Wraps one private SharedPreferences file, named by DefaultManager.PREFERENCE_DEFAULT_MANAGER,
 * behind static getters and setters. It stores location, network id, advertising id, aliases and a
 * first-init flag. Every method goes through getPrefs, which caches the instance in a static field
 * on the first call. String getters return null for absent keys, and every write uses commit,
 * which finishes synchronously.
 */
package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public final class PrefsStore {
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lon";
    private static final String KEY_LOCATION_TIME = "loc_time";
    private static final String KEY_ADVERTISING_ID = "key_advertising_id";
    private static final String KEY_FIRST_INIT = "is_first_init";
    private static final String KEY_NETWORK_ID = "network_id";
    private static final String KEY_ALIASES = "key_aliases";
    private static SharedPreferences prefs = null;

    public static String getNetworkId(Context context) {
        prefs = getPrefs(context);
        return prefs.getString(KEY_NETWORK_ID, null);
    }

    public static void saveLocation(Context context, Location location) {

        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Coordinates and time are stored as strings, so getLatitude returns text such as "12.5"
        // rather than a double.
        editor.putString(KEY_LATITUDE, String.valueOf(location.getLatitude()));
        editor.putString(KEY_LONGITUDE, String.valueOf(location.getLongitude()));
        editor.putString(KEY_LOCATION_TIME, String.valueOf(location.getTime()));
        editor.commit();
    }

    public static void saveNetworkId(Context context, String networkId) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NETWORK_ID, networkId);
        editor.commit();
    }

    public static void markFirstInitDone(Context context, boolean isFirstInit) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores false whatever isFirstInit holds, so isFirstInit returns false from then on.
        editor.putBoolean(KEY_FIRST_INIT, false);
        editor.commit();
    }

    public static void saveAdvertisingId(Context context, String advId) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ADVERTISING_ID, advId);
        editor.commit();
    }

    public static boolean isFirstInit(Context context) {
        prefs = getPrefs(context);
        // Defaults to true until markFirstInitDone has run.
        return prefs.getBoolean(KEY_FIRST_INIT, true);
    }

    public static String getAdvertisingId(Context context) {
        return getPrefs(context).getString(KEY_ADVERTISING_ID, null);
    }

    public static void saveAliases(Context context, String aliases) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ALIASES, aliases);
        editor.commit();
    }

    public static String getLatitude(Context context) {
        prefs = getPrefs(context);
        return prefs.getString(KEY_LATITUDE, null);
    }

    public static String getLongitude(Context context) {
        prefs = getPrefs(context);
        return prefs.getString(KEY_LONGITUDE, null);
    }

    public static String getAliases(Context context) {
        prefs = getPrefs(context);
        return prefs.getString(KEY_ALIASES, null);
    }

    private static SharedPreferences getPrefs(Context context) {
        // The first Context passed in decides which SharedPreferences instance is kept; later
        // calls reuse it and do not read their context.
        if (prefs == null) {
            prefs = context.getSharedPreferences(DefaultManager.PREFERENCE_DEFAULT_MANAGER, Context.MODE_PRIVATE);
        }
        return prefs;
    }
}

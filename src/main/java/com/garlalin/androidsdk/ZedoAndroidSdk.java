package com.garlalin.androidsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.PrefsStore;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class is responsible for accepting all inputs from the integrating application and passing them to the SDK after initialization.
 * This class is the only instance of SDK integration which the main application needs.
 *
 */
public final class ZedoAndroidSdk {

	private static final String TAG = "com.garlalin";
	
	public static final String ACTION_ZEDO_SDK_INIT = "com.garlalin.androidsdk.init";
	/**
	 * Splits on runs of non-digits. A leading non-digit gives an empty first element: "a1b2c3"
	 * becomes "", "1", "2", "3", so "c" is 1 and "d" is 2.
	 */
	final static String pattern = "\\D+";
	
	private ZedoAndroidSdk() {}
	
    /**
     * Initializes the SDK for ad serving. The ad serving service is started to download and serve the ads.
     * Please add following permissions in your manifest file
     * <br>android.permission.INTERNET
     * <br>android.permission.ACCESS_NETWORK_STATE 
     * <p/> 
     * @param  context context used for the preferences, the database and the ad serving service
     * @param  networkId network id, must not be empty
     * @param  aliasMap map of alias names to their CDS values; each value is a list of numbers
     * separated by non-digits, of which the second, third and optional fourth are stored for the alias
     *
     */
	public static void init(Context context, String networkId, Map aliasMap) {
	    // All checks run before anything is stored or started, so a rejected call leaves
	    // preferences and the service untouched.
	    if (TextUtils.isEmpty(networkId)) {
	        logE("param 'networkId' found null or invalid! Acme sdk not initialized!");
	        return;
	    }
	    
	    if (aliasMap == null || aliasMap.isEmpty()) {
	        logE("param 'aliasMap' found null or empty! Acme sdk not initialized!");
	        return;
	    }
	    
	    if (!isPermissionGranted(context, Manifest.permission.INTERNET)) {
	        logE("Required permission " + Manifest.permission.INTERNET + " not supported!" +
	                " Please add permission into your manifest file");
	        logE("Acme sdk not initialized!");
	        return;
	    }
	    
	    if (!isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
	        logE("Required permission " + Manifest.permission.ACCESS_NETWORK_STATE + " not supported!" +
	                " Please add permission into your manifest file");
	        logE("Acme sdk not initialized!");
	        return;
	    }
	    
	    // The advertising id loads on its own thread and init does not wait for it, so the service
	    // may start before the id is known.
	    loadAdvertisingId(context);
	    
	    // These static values are set before the service is started below, so the service sees
	    // them on its first run.
	    DefaultManager.MEDIA_STORAGE_PATH = context.getFilesDir().getAbsolutePath();
	    DefaultManager.AD_AUTO_REFRESH_INTERVAL_SECONDS = 30;
	    
	    logI(new JSONObject(aliasMap).toString());
	    final Set<String> keys = aliasMap.keySet();
	    StringBuilder aliases = new StringBuilder();
	    for (final String curr : keys) {
            // Each alias gets its own preferences file, named after the alias.
            SharedPreferences prefs = context.getSharedPreferences(curr, 0);
            // Every map value must be a String; any other type fails this cast.
            String cdsValue = (String) aliasMap.get(curr);
            if (aliases.length() == 0) {
                aliases.append(curr);
                
            } else {
                aliases.append(",").append(curr);
            }
            SharedPreferences.Editor editor = prefs.edit();
            // The split must give at least three elements, or reading index 2 throws; the fourth
            // is optional.
            final String[] parsed = parseCds(cdsValue);
            editor.putString("c", parsed[1]);
            editor.putString("d", parsed[2]);
            if (parsed.length > 3) {
                editor.putString("s", parsed[3]);
            }
            // commit writes synchronously, so the values are stored before the service is started.
            editor.commit();
        }
        // Aliases are stored comma-joined in map iteration order, for example "top,bottom".
        PrefsStore.saveAliases(context, aliases.toString());
        PrefsStore.saveNetworkId(context, networkId);
        
        // Expired media is only cleared on inits after the first.
        if (!PrefsStore.isFirstInit(context)) {
            AdDisplayDao.deleteExpiredMedia(context);
        }

        Intent intent = new Intent(context, ZedoAdServingService.class);
        intent.setAction(ACTION_ZEDO_SDK_INIT);
        context.startService(intent);
	}
    
    /**
     * Returns the CDS value split on non-digit runs; see the pattern above.
     */
    private static String[] parseCds(String string) {
        return string.split(pattern);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * If Play Services is missing or unavailable, this only logs and init carries on without an
     * advertising id.
     */
    private static void loadAdvertisingId(Context context) {
        try {
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                final Thread thread = new Thread(new AdvertisingIdLoader(
                        context));
                thread.start();
            } else {
                logI("Play services result NOT SUCCESS! resultCode : " + result);
            }
        } catch (NoClassDefFoundError e) {
            Log.e("ZASdk", "Play Services not added as dependency!!");
        } catch (IllegalStateException e) {
            Log.e("ZASdk", e.getMessage());
        }
    }
    
	static void logI(String msg) {
		// info logging is disabled
	}

	private static void logE(String msg) {
		Log.e(TAG, msg);
	}

}

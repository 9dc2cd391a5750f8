package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.model.AdIndexRecord;

/**
 * Builds the ad request URL: serverBase + "asw/fns.json" with the alias's ids, the network id and
 * the device's details as query parameters.
 */
public final class AdUrlBuilder {

	/**
	 * Base of the ad server, ending in '/'. Runs and tests set it to their own server.
	 */
	public static String serverBase = "http://" + DefaultManager.AD_SERVER_API_DOMAIN + "/";

	private AdUrlBuilder() {}

	/**
	 * c, d and s come from the alias's own preferences file (written by ZedoAndroidSdk.init), the
	 * cookie from the alias's latest stored ad, h and w are the screen size in pixels. Values not
	 * known are sent empty.
	 */
	public static String buildAdRequestUrl(final Context context, final String alias) {
		final SharedPreferences prefs = context.getSharedPreferences(alias, Context.MODE_PRIVATE);
		final AdIndexRecord latest = new AdIndexDao(context).findLatest(alias);
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Uri.parse(serverBase).buildUpon()
				.appendPath(DefaultManager.AD_SERVER_API_PATH1)
				.appendPath(DefaultManager.AD_SERVER_API_PATH2)
				.appendQueryParameter(DefaultManager.PARAM_ID, orEmpty(DefaultManager.getIfa(context)))
				.appendQueryParameter(DefaultManager.PARAM_COOKIE, orEmpty(latest == null ? null : latest.getCookie()))
				.appendQueryParameter(DefaultManager.PARAM_IP, "")
				.appendQueryParameter(DefaultManager.PARAM_CHANNEL_ID, prefs.getString("c", ""))
				.appendQueryParameter(DefaultManager.PARAM_PUBLISHER_ID, prefs.getString("s", ""))
				.appendQueryParameter(DefaultManager.PARAM_DIMENSION_ID, prefs.getString("d", ""))
				.appendQueryParameter(DefaultManager.PARAM_NETWORK_ID, orEmpty(PrefsStore.getNetworkId(context)))
				.appendQueryParameter(DefaultManager.PARAM_HEIGHT, String.valueOf(metrics.heightPixels))
				.appendQueryParameter(DefaultManager.PARAM_WIDTH, String.valueOf(metrics.widthPixels))
				.appendQueryParameter(DefaultManager.PARAM_NO_OF_ADS, String.valueOf(DefaultManager.NO_OF_ADS_TO_RETURN))
				.appendQueryParameter(DefaultManager.PARAM_QUERY, "")
				.appendQueryParameter(DefaultManager.PARAM_CUSTOMTARGETING, "")
				.appendQueryParameter(DefaultManager.PARAM_CACHE_EXPIRY, String.valueOf(DefaultManager.CACHE_EXPIRY_MINUTES))
				.appendQueryParameter(DefaultManager.PARAM_CACHE_BUSTER, String.valueOf(System.currentTimeMillis()))
				.build().toString();
	}

	private static String orEmpty(final String value) {
		return value == null ? "" : value;
	}
}

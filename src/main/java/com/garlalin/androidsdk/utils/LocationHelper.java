package com.garlalin.androidsdk.utils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;

import com.garlalin.androidsdk.utils.location.LocationCallback;

/**
 * Asks the LocationManager for location fixes, if a location permission is granted.
 */
public final class LocationHelper {

	/**
	 * Without coarse or fine location permission, or with no enabled provider, nothing is
	 * requested. Fixes come at most once an hour, on the calling thread's looper.
	 */
	public void requestLocationUpdates(final Service service, final LocationCallback callback) {
		if (service.checkCallingOrSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& service.checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		final LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		final String provider = manager == null ? null : manager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			manager.requestLocationUpdates(provider, DefaultManager.ONE_HOUR_IN_MILLIS, 0, callback);
		}
	}
}

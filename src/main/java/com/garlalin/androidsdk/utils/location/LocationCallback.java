package com.garlalin.androidsdk.utils.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives the location fixes that LocationHelper asks for.
 */
public abstract class LocationCallback implements LocationListener {

	@Override
	public abstract void onLocationChanged(Location location);
}

package com.garlalin.androidsdk;

import android.content.Context;

/**
 * Stand-in for loading the Play services advertising id, which this host cannot provide. It
 * resolves and stores nothing, so DefaultManager.getIfa falls back to ANDROID_ID.
 */
final class AdvertisingIdLoader implements Runnable {
	private final Context context;

	AdvertisingIdLoader(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		ZedoAndroidSdk.logI("No advertising id source; using ANDROID_ID for " + context.getPackageName());
	}
}

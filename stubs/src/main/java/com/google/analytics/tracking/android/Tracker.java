/*
 * Stand-in for Google Analytics v3, which no registry serves: a tracker that takes the hits and
 * sends nothing, as there is no analytics service here.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	/** Fields set on the tracker, sent with every later hit. */
	private final Map<String, String> fields = new HashMap<String, String>();

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** Merges the tracker's fields into the hit and drops it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		Log.v(TAG, "hit not sent: " + hit);
	}
}

/*
 * Stand-in for Google Analytics v3, which no registry serves: builds the field map of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private static final String HIT_TYPE = "&t";

	private final Map<String, String> fields = new HashMap<String, String>();

	/** A builder for an app view (screen) hit. */
	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.fields.put(HIT_TYPE, "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}

/*
 * Stand-in for Google Analytics v3, which no registry serves: the names of the hit fields the app
 * sets.
 */
package com.google.analytics.tracking.android;

public class Fields {

	/** Screen name of the hits sent next; the app also sets it by this literal name. */
	public static final String SCREEN_NAME = "&cd";

	private Fields() {
	}
}

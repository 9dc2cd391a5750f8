/*
 * Stand-in for Google Play services, which no registry serves: its result codes.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

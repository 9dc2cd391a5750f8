/*
 * Starts the given intent from the owner's MRAID web view context only when that view reports it
 * can be started, and otherwise logs an error.
 */
package com.garlalin.androidsdk.mraid;

import android.content.Intent;
import android.util.Log;

import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

/**
 * Fire calendar activity
 * 
 * 
 */
final class CalendarEditRunnable implements Runnable {
	private MraidWebViewHost owner;
	private Intent intent;

	CalendarEditRunnable(MraidWebViewHost owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Checking first avoids calling startActivity on an intent that no activity may handle.
		if (owner.mraidWebView.canStartActivity(intent)) {
			owner.mraidWebView.getContext().startActivity(intent);
		} else {
			Log.e("ZedoMraidWebView",
					"Unable to start activity for calendary edit.");
		}
	}
}

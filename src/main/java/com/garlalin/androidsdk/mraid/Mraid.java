package com.garlalin.androidsdk.mraid;

/**
 * MRAID names shared by the web view and the page.
 */
public final class Mraid {

	private Mraid() {}

	/**
	 * States of an MRAID ad; the page sees them in lower case through mraid.getState().
	 */
	public enum ViewState {
		Default, Expanded, Resized
	}
}

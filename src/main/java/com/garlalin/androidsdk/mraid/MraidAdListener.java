package com.garlalin.androidsdk.mraid;

/**
 * Told by MraidWebView when its ad leaves or returns to its default place.
 */
public interface MraidAdListener {

	void mraidAdClosed();

	void mraidAdExpanded();

	void mraidAdResized();
}

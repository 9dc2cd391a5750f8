package com.garlalin.androidsdk.banners;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garlalin.androidsdk.utils.DefaultManager;

/**
 * Handler that loads the next banner ad from the database while the banner is
 * active and stops itself otherwise.
 * 
 **/
final class BannerHandler extends Handler {

	private ZedoCustomBanner banner;

	BannerHandler(ZedoCustomBanner banner, Looper looper) {
		super(looper);
		this.banner = banner;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Set before branching so a message handled during an interstitial keeps the flag true;
		// the branches that stop loading set it back to false.
		banner.isHandlerRunning = true;
		// If interstitial popup, do not load ads
		if (DefaultManager.currentInterstitialMode != DefaultManager.INTERSTITIAL_MODE_NONE) {
			// Re-post the message after a delay while the interstitial popup
			// is shown
			Message message = Message.obtain();
			message.what = 0;
			// Re-checks every 5000 ms (5 s) for as long as the interstitial mode is not -1. No ad
			// is loaded in the meantime.
			sendMessageDelayed(message, 5000);
		} else {
			// If resized or expanded, stop loading ads
			if (banner.mraidAdExpanded || banner.mraidAdResized) {
				// Remove all scheduled messages
				banner.mHandler.removeCallbacksAndMessages(null);

				removeCallbacks(null);
				banner.isHandlerRunning = false;
			} else {
				// Ads load only while the activity window has focus and the screen is on.
				// Otherwise all pending messages are dropped and the flag is cleared.
				if (banner.mActivity.hasWindowFocus() && banner.isScreenOn()) {
					banner.loadAdFromDb();
				} else {
					banner.mHandler.removeCallbacksAndMessages(null);
					removeCallbacks(null);
					banner.isHandlerRunning = false;
				}
			}
		}
	}
}

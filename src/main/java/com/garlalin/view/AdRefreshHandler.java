package com.garlalin.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garlalin.androidsdk.utils.DefaultManager;

/**
 * Loads the sticky banner's next ad on each message. The render task posts the next message
 * when it is done, so ads keep coming while the banner is attached and the screen is on.
 */
final class AdRefreshHandler extends Handler {
	private ZedoStickyBanner banner;

	AdRefreshHandler(ZedoStickyBanner banner, Looper looper) {
		super(looper);
		this.banner = banner;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		banner.isHandlerRunning = true;
		if (DefaultManager.currentInterstitialMode != DefaultManager.INTERSTITIAL_MODE_NONE) {
			// No ad is loaded while an interstitial shows; look again in 5 s.
			sendMessageDelayed(obtainMessage(0), 5000);
		} else if (banner.mraidAdExpanded || banner.mraidAdResized
				|| !banner.isScreenOn || !banner.isBannerAttached()) {
			// Stops until mraidAdClosed, screen on, the next adready or attach resumes it.
			removeCallbacksAndMessages(null);
			banner.isHandlerRunning = false;
		} else {
			banner.mRenderAdAsyncTask = new ZedoStickyBanner.RenderAdAsyncTask(banner);
			banner.mRenderAdAsyncTask.execute((Void) null);
		}
	}
}

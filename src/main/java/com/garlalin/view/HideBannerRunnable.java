package com.garlalin.view;

import android.view.View;

/**
 * Hides the sticky banner while it has no ad; the next ad shown makes it visible again.
 */
final class HideBannerRunnable implements Runnable {
	private ZedoStickyBanner banner;

	HideBannerRunnable(ZedoStickyBanner banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		banner.setVisibility(View.GONE);
	}
}

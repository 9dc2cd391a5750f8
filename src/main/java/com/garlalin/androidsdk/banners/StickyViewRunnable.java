/*
 * Replaces all of the banner's child views with its sticky view and layout params, then starts the
 * banner's custom animation.
 */
package com.garlalin.androidsdk.banners;

/**
 * Runnable used to render Sticky Ad views
 * 
 **/
final class StickyViewRunnable implements Runnable {
	private ZedoStaticBanner banner;

	StickyViewRunnable(ZedoStaticBanner banner) {
		this.banner = banner;
	}

	@Override
	public final void run() {
		banner.removeAllViews();
		banner.addView(banner.mStickyView, banner.mStickyViewParams);
		banner.startAnimation(banner.mCustomAnimation);

	}

}

/*
 * Re-fits an attached sticky banner to the current screen width after a configuration change,
 * keeping its aspect ratio. A detached banner, or a view without layout parameters, is left
 * unchanged and only a log line is written.
 */
package com.garlalin.view;

import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;

final class ConfigChangeRunnable implements Runnable {
	private ZedoStickyBanner banner;

	ConfigChangeRunnable(ZedoStickyBanner banner) {
		this.banner = banner;
	}

	@Override
	public void run() {
		if(banner.isBannerAttached()) {
			banner.mMaxWidth = AdDisplayDao.getScreenWidth(banner.getContext());
			// The height bound passed here is the banner's own height, so only the width limit
			// reflects the new screen.
			Pair<Integer, Integer> dimensions = banner.calculateAspectRatioFit(banner.mBannerWidth, banner.mBannerHeight, banner.mMaxWidth, banner.mBannerHeight);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)banner.mStickyView.getLayoutParams();
			if(params == null) {
				Log.e(ZedoStickyBanner.TAG, "onConfigurationChanged, layoutParams found null! returning!");
				return;
			}
			params.width = dimensions.first;
			params.height = dimensions.second;
			banner.mStickyView.setLayoutParams(params);
		} else {
			Log.e(ZedoStickyBanner.TAG, "Configuration changed! BUT Banner NOT attached");
		}
	}
}

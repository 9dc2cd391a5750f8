/*
 * Connects the end of the interstitial's entry animation to the rest of the flow. When the ad view
 * finishes animating in, the close button is made visible and the rendered notice for that ad
 * record is sent.
 */
package com.garlalin.view;

import android.view.View;
import android.view.animation.Animation;

import com.garlalin.androidsdk.model.AdIndexRecord;

final class AdAnimationListener implements Animation.AnimationListener {
	private InterstitialBannerDialog.AdLoadTask task;
	private AdIndexRecord adEntry;

	AdAnimationListener(InterstitialBannerDialog.AdLoadTask task, AdIndexRecord adEntry) {
		this.task = task;
		this.adEntry = adEntry;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The close button stays invisible from onCreate until this point, so it only appears once
		// the ad is fully on screen.
		task.dialog.closeButton.setVisibility(View.VISIBLE);
		task.notifyAdRendered(adEntry.getId());
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
}

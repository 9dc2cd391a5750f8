/*
 * Runs one deferred render step of a sticky banner: it applies the task's layout params to the
 * sticky view, adds that view to the banner, starts the banner's custom animation, and then sets a
 * listener that is given this runnable.
 */
package com.garlalin.view;

import com.garlalin.androidsdk.model.AdIndexRecord;

final class StickyRenderRunnable implements Runnable {
	final ZedoStickyBanner.RenderAdAsyncTask task;
	final AdIndexRecord adEntry;

	StickyRenderRunnable(ZedoStickyBanner.RenderAdAsyncTask task, AdIndexRecord adEntry) {
		this.task = task;
		this.adEntry = adEntry;
	}

	public void run() {
		task.mStickyBanner.mStickyView.setLayoutParams(task.mStickyLayoutParams);
		task.mStickyBanner.addView(task.mStickyBanner.mStickyView);
		task.mStickyBanner.mStickyView.startAnimation(task.mStickyBanner.mCustomAnimation);
		
		task.mStickyBanner.mCustomAnimation.setAnimationListener(new AdRenderedAnimationListener(this));			
	}

}

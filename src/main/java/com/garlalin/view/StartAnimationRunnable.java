/*
 * Main-thread step posted by the load task. It replaces the container's views with the prepared ad
 * view, then starts that view's entry animation.
 */
package com.garlalin.view;

final class StartAnimationRunnable implements Runnable {
	private InterstitialBannerDialog.AdLoadTask task;

	StartAnimationRunnable(InterstitialBannerDialog.AdLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.dialog.clearViews();
        task.dialog.addAdView(task.dialog.contentView);
        task.dialog.contentView.startAnimation(task.dialog.animation);		
	}

}

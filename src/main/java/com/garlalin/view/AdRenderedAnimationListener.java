/*
 * Runs when the sticky banner's entry animation ends. It reports the rendered ad's id through the
 * render task and logs the banner view's final width and height.
 */
package com.garlalin.view;

import android.util.Log;
import android.view.animation.Animation;

final class AdRenderedAnimationListener implements Animation.AnimationListener {
	private StickyRenderRunnable runnable;

	AdRenderedAnimationListener(StickyRenderRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The id comes from the same ad record that the runnable placed on screen.
		runnable.task.fireAdRenderedAction(runnable.adEntry.getId());
		Log.e(ZedoStickyBanner.TAG, "onAnimationEnd "+runnable.task.mStickyBanner.mStickyView.getWidth()+"X"+runnable.task.mStickyBanner.mStickyView.getHeight());
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}

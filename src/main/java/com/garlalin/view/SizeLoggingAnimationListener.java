/*
 * Logs the sticky banner view's width and height when the animation it listens to ends; start and
 * repeat events do nothing.
 */
package com.garlalin.view;

import android.util.Log;
import android.view.animation.Animation;

final class SizeLoggingAnimationListener implements Animation.AnimationListener {
	private ZedoStickyBanner.RenderAdAsyncTask task;

	SizeLoggingAnimationListener(ZedoStickyBanner.RenderAdAsyncTask task) {
		this.task = task;
	}

	public void onAnimationStart(Animation animation) {}

	public void onAnimationEnd(Animation animation) {
		// The size is read only after the animation finishes.
		Log.e(ZedoStickyBanner.TAG, ""+task.mStickyBanner.mStickyView.getWidth()+"X"+task.mStickyBanner.mStickyView.getHeight());			
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}

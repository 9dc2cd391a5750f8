package com.garlalin.androidsdk.banners;

import android.util.Log;
import android.view.animation.Animation;

/**
 * Reports the ad as rendered once its animation ends
 * 
 *
 */
final class AdAnimationListener implements Animation.AnimationListener {

	private AbstractBanner.LoadAdTask task;
	
	/**
	 * Instantiates a new ad animation listener.
	 * 
	 * @param task
	 *            the load ad task
	 */
	AdAnimationListener(final AbstractBanner.LoadAdTask task)
	{
		this.task = task;
		
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public final void onAnimationStart(Animation animation) {}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		task.banner.fireAdRenderedAction(task.banner.adIndexModel.getId());
		Log.e(AbstractBanner.TAG, "onAnimationEnd");
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public final void onAnimationRepeat(Animation animation) {}

}

package com.garlalin.androidsdk.mraid;

import android.view.View;

/**
 * The close area of a resized ad: closes it as mraid.close() would.
 */
final class CloseClickListener implements View.OnClickListener {
	private ResizeRunnable runnable;

	CloseClickListener(ResizeRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(View v) {
		runnable.adController.close();
	}
}

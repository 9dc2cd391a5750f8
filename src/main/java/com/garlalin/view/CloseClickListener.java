package com.garlalin.view;

import android.view.View;

/**
 * The interstitial's close button: closes the dialog the way the back key does, which also marks
 * that no interstitial is showing.
 */
final class CloseClickListener implements View.OnClickListener {
	private InterstitialBannerDialog dialog;

	CloseClickListener(InterstitialBannerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.onBackPressed();
	}
}

/*
 * Runnable that ends a dialog-based expansion: it dismisses the close dialog, puts the ad web view
 * back into its saved parent with its saved layout, then reports the Default state.
 */
package com.garlalin.androidsdk.mraid;

import com.garlalin.androidsdk.mraid.Mraid.ViewState;
import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

/**
 * Close dialog
 * 
 * 
 */
final class CloseDialogRunnable implements Runnable {
	private MraidWebViewHost owner;
	private MraidAdView adController;

	CloseDialogRunnable(MraidWebViewHost owner, MraidAdView adController) {
		this.owner = owner;
		this.adController = adController;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.mraidWebView.closeDialog.dismiss();
		owner.mraidWebView.closeDialog.setContent(adController.webView);
		owner.mraidWebView.closeDialog = null;
		owner.mraidWebView.originalParent.addView(adController.webView,
				owner.mraidWebView.originalLayoutParams);

		// The state event is fired before the controller's own state changes, and the size event
		// comes last, once the view is back in place.
		owner.mraidWebView.fireStateChangeEvent(adController,
				ViewState.Default);
		adController.setViewState(ViewState.Default);
		owner.mraidWebView.fireSizeChangeEvent();
	}
}

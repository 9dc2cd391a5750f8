package com.garlalin.androidsdk.mraid;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.garlalin.androidsdk.mraid.Mraid.ViewState;
import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

/**
 * Fire collapsing ad
 * 
 * 
 */
final class CollapseAdRunnable implements Runnable {

	private MraidWebViewHost owner;
	private WebView webView;
	private MraidAdView adController;

	/**
	 * Instantiates a new collapse ad runnable.
	 * 
	 * @param owner
	 *            the owner
	 * @param webView
	 *            the web view
	 * @param adController
	 *            the ad controller
	 */
	CollapseAdRunnable(MraidWebViewHost owner, WebView webView,
			MraidAdView adController) {
		this.owner = owner;
		this.webView = webView;
		this.adController = adController;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		if (owner.mraidWebView.expandContainer != null) {
			ViewParent webViewParent = webView.getParent();
			// webView must always come back to the default layout
			if (webViewParent != null)
				((ViewGroup) webViewParent).removeView(webView);

			ViewParent expandContainerParent = owner.mraidWebView.expandContainer
					.getParent();
			if (expandContainerParent != null)
				((ViewGroup) expandContainerParent)
						.removeView(owner.mraidWebView.expandContainer);

			owner.mraidWebView.expandContainer = null;
			owner.mraidWebView.closeButton = null;

			owner.mraidWebView.originalParent.addView(webView,
					owner.mraidWebView.originalLayoutParams);
			owner.mraidWebView.fireStateChangeEvent(adController,
					ViewState.Default);
			adController.setViewState(ViewState.Default);
		}
	}
}

package com.garlalin.androidsdk.mraid;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.mraid.Mraid.ViewState;
import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

/**
 * Fire resize ad
 * 
 * 
 */
final class ResizeRunnable implements Runnable {
	final MraidWebViewHost owner;
	private int width;
	private int height;
	private int marginLeft;
	private int marginTop;
	private int closeMarginLeft;
	private int closeMarginTop;
	private WebView webView;
	final MraidAdView adController;

	/**
	 * Instantiates a new resize runnable.
	 * 
	 * @param owner
	 *            the owner
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param marginLeft
	 *            the margin left
	 * @param marginTop
	 *            the margin top
	 * @param closeMarginLeft
	 *            the close margin left
	 * @param closeMarginTop
	 *            the close margin top
	 * @param webView
	 *            the web view
	 * @param adController
	 *            the ad controller
	 */
	ResizeRunnable(MraidWebViewHost owner, int width, int height,
			int marginLeft, int marginTop, int closeMarginLeft,
			int closeMarginTop, WebView webView, MraidAdView adController) {
		this.owner = owner;
		this.width = width;
		this.height = height;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.closeMarginLeft = closeMarginLeft;
		this.closeMarginTop = closeMarginTop;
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
		final ViewGroup rootView = (ViewGroup) owner.mraidWebView.getActivity()
				.getWindow().getDecorView().findViewById(android.R.id.content);

		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webViewLayoutParams.setMargins(marginLeft, marginTop,
				Integer.MIN_VALUE, Integer.MIN_VALUE);

		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				MraidWebView.dpToPixels(50), MraidWebView.dpToPixels(50));
		closeButtonParams.setMargins(closeMarginLeft, closeMarginTop,
				Integer.MIN_VALUE, Integer.MIN_VALUE);

		if (owner.mraidWebView.expandContainer == null) {
			// create the expand container
			ViewParent webViewParent = webView.getParent();
			if (webViewParent != null) {
				((ViewGroup) webViewParent).removeView(webView);
				owner.mraidWebView.originalLayoutParams = webView
						.getLayoutParams();
				owner.mraidWebView.originalParent = ((ViewGroup) webViewParent);
			}

			// create the close button
			owner.mraidWebView.closeButton = new View(
					owner.mraidWebView.getContext());
			owner.mraidWebView.closeButton
					.setOnClickListener(new CloseClickListener(this));

			// create the expand container && add in children views
			owner.mraidWebView.expandContainer = new RelativeLayout(
					owner.mraidWebView.getContext());
			owner.mraidWebView.expandContainer.addView(webView,
					webViewLayoutParams);
			owner.mraidWebView.expandContainer
					.addView(owner.mraidWebView.closeButton, closeButtonParams);

			// add it to root view
			FrameLayout.LayoutParams expandContainerLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			rootView.addView(owner.mraidWebView.expandContainer, 0,
					expandContainerLayoutParams);
			rootView.bringChildToFront(owner.mraidWebView.expandContainer);
		} else {
			// only update the layout
			owner.mraidWebView.expandContainer.updateViewLayout(webView,
					webViewLayoutParams);
			owner.mraidWebView.expandContainer.updateViewLayout(
					owner.mraidWebView.closeButton, closeButtonParams);
		}

		owner.mraidWebView.fireStateChangeEvent(adController,
				ViewState.Resized);
		adController.setViewState(ViewState.Resized);
	}
}

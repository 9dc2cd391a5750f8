package com.garlalin.androidsdk.mraid;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles page loading and link clicks
 * 
 * 
 */
final class MraidWebViewClient extends WebViewClient {

	private MraidWebView webView;

	/**
	 * Instantiates a new mraid web view client.
	 * 
	 * @param contentView
	 *            the content view
	 */
	MraidWebViewClient(MraidWebView contentView) {
		super();
		webView = contentView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
	 * java.lang.String)
	 */
	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		webView.pageFinished = true;
		webView.fireReadyEvent(webView.currentUrl);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
	 * , java.lang.String)
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean returning = false;
		if (url.startsWith("tel:")) {
			returning = true;
		} else if (url.startsWith("http")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			webView.getContext().startActivity(i);
			returning = true;
		}
		return returning;
	}
}

/*
 * Handles link loads inside a banner's WebView. Telephone links are swallowed, links starting with
 * http open through an ACTION_VIEW intent started from the banner's context, and anything else is
 * left to the WebView.
 */
package com.garlalin.androidsdk.banners;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Custom WebViewClient class for Standard and Rich Media Ads
 * 
 **/
final class BannerWebViewClient extends WebViewClient {

	private ZedoStaticBanner banner;

	BannerWebViewClient(ZedoStaticBanner banner) {
		this.banner = banner;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean returnVal = false;
		if (url.startsWith("tel:")) {
			// Telephone links are consumed without loading them
			returnVal = true;
		} else if (url.startsWith("http")) {
			Intent openBrowser = new Intent(Intent.ACTION_VIEW);
			openBrowser.setData(Uri.parse(url));
			banner.getContext().startActivity(openBrowser);
			returnVal = true;
		}
		// Returning false lets the WebView load the URL itself.
		return returnVal;
	}
}

package com.garlalin.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the sticky banner's GIF ad links in the browser.
 */
final class HtmlBannerWebViewClient extends WebViewClient {
	private ZedoStickyBanner banner;

	HtmlBannerWebViewClient(ZedoStickyBanner banner) {
		this.banner = banner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// tel: links are consumed without being opened; other schemes load inside the banner.
		boolean result = false;
		if (url.startsWith("tel:")) {
			result = true;
		} else if (url.startsWith("http")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			banner.getContext().startActivity(browserIntent);
			result = true;
		}
		return result;
	}
}

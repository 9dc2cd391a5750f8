/*
 * Handles page events for the WebView that shows a GIF interstitial. A finished page resets the
 * dialog's loadState to 0. Any link first closes the dialog through its back handler, and http
 * links then open in an ACTION_VIEW intent.
 */
package com.garlalin.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class DialogWebViewClient extends WebViewClient {
	private InterstitialBannerDialog dialog;

	DialogWebViewClient(InterstitialBannerDialog adFrame) {
		super();
		this.dialog = adFrame;
	}

	public void onPageFinished(WebView webView, String url) {
		dialog.loadState = 0;
	}

	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		dialog.onBackPressed();

		boolean result = true;
		// tel: links are consumed without being opened
		if (!url.startsWith("tel:")) {
			if (url.startsWith("http")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				dialog.getContext().startActivity(browserIntent);
			} else {
				// Returning false lets the WebView load any scheme other than tel: and http
				// itself.
				result = false;
			}
		}

		return result;
	}
}

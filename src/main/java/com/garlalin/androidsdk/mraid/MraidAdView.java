package com.garlalin.androidsdk.mraid;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garlalin.androidsdk.mraid.Mraid.ViewState;
import com.garlalin.androidsdk.mraid.MraidWebView.MraidWebViewHost;

/**
 * The native side of the page's window.mraid, added to the web view under
 * {@link MraidWebView#JS_INTERFACE_NAME}. Its methods are called on the page's bridge thread, so
 * each posts its work to the web view's thread.
 */
public final class MraidAdView {

	final MraidWebViewHost owner;

	final WebView webView;

	private volatile ViewState viewState = ViewState.Default;

	MraidAdView(MraidWebViewHost owner, WebView webView) {
		this.owner = owner;
		this.webView = webView;
	}

	final void setViewState(ViewState viewState) {
		this.viewState = viewState;
	}

	/**
	 * mraid.close(): a resized or expanded ad goes back to its place; the listener hears that the
	 * ad closed.
	 */
	@JavascriptInterface
	public void close() {
		webView.post(new ResetStateRunnable(owner));
	}

	/**
	 * mraid.expand(): from the default state only, the ad fills the screen.
	 */
	@JavascriptInterface
	public void expand() {
		if (viewState == ViewState.Default) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					owner.mraidWebView.expand();
				}
			});
		}
	}

	/**
	 * mraid.resize() with the resize properties, all in dp. The close area is the top-right 50 dp
	 * of the resized ad.
	 */
	@JavascriptInterface
	public void resize(int width, int height, int offsetX, int offsetY) {
		if (viewState == ViewState.Expanded || width <= 0 || height <= 0) {
			return;
		}
		final int widthPx = MraidWebView.dpToPixels(width);
		final int heightPx = MraidWebView.dpToPixels(height);
		final int left = MraidWebView.dpToPixels(offsetX);
		final int top = MraidWebView.dpToPixels(offsetY);
		webView.post(new ResizeRunnable(owner, widthPx, heightPx, left, top,
				left + widthPx - MraidWebView.dpToPixels(50), top, webView, this));
	}

	/**
	 * mraid.open(url): opens the url outside the ad.
	 */
	@JavascriptInterface
	public void open(String url) {
		webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * mraid.createCalendarEvent(): opens the calendar's new event screen; times in ms since 1970.
	 */
	@JavascriptInterface
	public void createCalendarEvent(String description, long start, long end) {
		final Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, description)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		webView.post(new CalendarEditRunnable(owner, intent));
	}
}

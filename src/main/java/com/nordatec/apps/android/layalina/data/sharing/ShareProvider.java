package com.nordatec.apps.android.layalina.data.sharing;

import java.net.URLEncoder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Singleton that shares a title, text and link through the public web share pages of Facebook,
 * Twitter and Google+, opened from the activity it was set up with. No sign-in is involved.
 */
public class ShareProvider {

	static final String URL_FACEBOOK = "https://www.facebook.com/sharer/sharer.php";
	static final String URL_TWITTER = "https://twitter.com/intent/tweet";
	static final String URL_GOOGLE_PLUS = "https://plus.google.com/share";

	private static ShareProvider shareProvider = null;

	Activity activity = null;

	private ShareProvider() {
	}

	public static ShareProvider getInstance() {
		if (shareProvider == null) {
			shareProvider = new ShareProvider();
		}
		return shareProvider;
	}

	public void setupActivity(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}

	// The web share pages keep no state here, so resume, pause and results need nothing.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
		activity = null;
	}

	public void shareViaFacebook(String title, String body, String url) {
		openSharePage(URL_FACEBOOK + "?u=" + encode(url) + "&t=" + encode(title) + "&quote=" + encode(body));
	}

	public void shareViaTwitter(String title, String url) {
		openSharePage(URL_TWITTER + "?text=" + encode(title) + "&url=" + encode(url));
	}

	public void shareViaGooglePlus(String title, String url) {
		openSharePage(URL_GOOGLE_PLUS + "?url=" + encode(url) + "&text=" + encode(title));
	}

	void openSharePage(String shareUrl) {
		if (activity != null) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
		}
	}

	static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}

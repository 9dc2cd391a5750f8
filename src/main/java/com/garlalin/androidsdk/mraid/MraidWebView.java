package com.garlalin.androidsdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.mraid.Mraid.ViewState;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.view.InterstitialBannerDialog;

import java.util.Locale;

/**
 * A WebView for MRAID ads. The ad's html carries /xmraid.js, whose window.mraid calls
 * {@link MraidAdView} through the JavaScript interface {@link #JS_INTERFACE_NAME}; the ad's
 * state and size go back to the page as javascript: urls.
 */
public class MraidWebView extends WebView {

	/**
	 * The name /xmraid.js uses to reach MraidAdView (window.MraidBridge).
	 */
	public static final String JS_INTERFACE_NAME = "MraidBridge";

	/**
	 * Base url of the ad's html, as for the other html banners.
	 */
	private static final String BASE_URL = "";

	/**
	 * What the mraid runnables act on.
	 */
	static final class MraidWebViewHost {
		final MraidWebView mraidWebView;

		MraidWebViewHost(MraidWebView mraidWebView) {
			this.mraidWebView = mraidWebView;
		}
	}

	private final Activity activity;

	private final boolean interstitial;

	private final MraidWebViewHost host;

	final MraidAdView adView;

	private MraidAdListener adListener;

	/**
	 * Shows the expanded ad; null unless expanded.
	 */
	CloseDialog closeDialog;

	/**
	 * Where the ad was before it was resized or expanded.
	 */
	ViewGroup originalParent;

	ViewGroup.LayoutParams originalLayoutParams;

	/**
	 * Holds the resized ad and its close area; null unless resized.
	 */
	RelativeLayout expandContainer;

	View closeButton;

	/**
	 * Set once the page has loaded, so its window.mraid can be called.
	 */
	volatile boolean pageFinished;

	/**
	 * Base url of the loaded ad; null until loadContent.
	 */
	String currentUrl;

	public MraidWebView(Activity activity) {
		this(activity, false);
	}

	/**
	 * @param context the activity showing the ad
	 * @param interstitial true for an interstitial ad; the page gets placement type
	 *            "interstitial" instead of "inline"
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public MraidWebView(Context context, boolean interstitial) {
		super(context);
		this.activity = (Activity) context;
		this.interstitial = interstitial;
		host = new MraidWebViewHost(this);
		adView = new MraidAdView(host, this);
		getSettings().setJavaScriptEnabled(true);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setWebViewClient(new MraidWebViewClient(this));
		addJavascriptInterface(adView, JS_INTERFACE_NAME);
	}

	public void setAdListener(MraidAdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loads the ad's html page.
	 */
	public void loadContent(String html) {
		pageFinished = false;
		currentUrl = BASE_URL;
		loadDataWithBaseURL(currentUrl, html, "text/html", "utf-8", null);
	}

	/**
	 * Loads the ad's html page and adds this view to the interstitial, sized to the ad.
	 */
	public void loadContent(String html, InterstitialBannerDialog dialog) {
		loadContent(html);
		dialog.addAdView(this);
	}

	final Activity getActivity() {
		return activity;
	}

	static int dpToPixels(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * True when an activity on the device can take the intent.
	 */
	final boolean canStartActivity(Intent intent) {
		return intent.resolveActivity(getContext().getPackageManager()) != null;
	}

	/**
	 * Tells the page the ad's new state; expanded and resized are also told to the listener.
	 */
	final void fireStateChangeEvent(MraidAdView adView, ViewState state) {
		if (pageFinished) {
			adView.webView.loadUrl("javascript:mraid.fireStateChangeEvent('"
					+ state.name().toLowerCase(Locale.US) + "')");
		}
		if (adListener != null) {
			if (state == ViewState.Expanded) {
				adListener.mraidAdExpanded();
			} else if (state == ViewState.Resized) {
				adListener.mraidAdResized();
			}
		}
	}

	/**
	 * Tells the page the ad's size in dp.
	 */
	final void fireSizeChangeEvent() {
		if (pageFinished) {
			final float density = getResources().getDisplayMetrics().density;
			loadUrl("javascript:mraid.fireSizeChangeEvent(" + Math.round(getWidth() / density)
					+ "," + Math.round(getHeight() / density) + ")");
		}
	}

	/**
	 * Once the page has loaded from url, its window.mraid becomes ready in the default state.
	 */
	final void fireReadyEvent(String url) {
		if (pageFinished && url != null) {
			final float density = getResources().getDisplayMetrics().density;
			loadUrl("javascript:mraid.fireReadyEvent('" + (interstitial ? "interstitial" : "inline")
					+ "'," + Math.round(getWidth() / density) + "," + Math.round(getHeight() / density) + ")");
		}
	}

	/**
	 * Puts a resized or expanded ad back in its place, then tells the listener the ad closed.
	 */
	final void resetToDefaultState() {
		if (expandContainer != null) {
			new CollapseAdRunnable(host, this, adView).run();
		} else if (closeDialog != null) {
			new CloseDialogRunnable(host, adView).run();
		}
		if (adListener != null) {
			adListener.mraidAdClosed();
		}
	}

	/**
	 * Shows the ad full screen in a dialog with a close button; CloseDialogRunnable puts it back.
	 */
	final void expand() {
		if (closeDialog != null || expandContainer != null || !(getParent() instanceof ViewGroup)) {
			return;
		}
		originalParent = (ViewGroup) getParent();
		originalLayoutParams = getLayoutParams();
		closeDialog = new CloseDialog(this);
		closeDialog.show();
		closeDialog.setContent(this);
		fireStateChangeEvent(adView, ViewState.Expanded);
		adView.setViewState(ViewState.Expanded);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		fireSizeChangeEvent();
	}

	/**
	 * Full screen dialog for the expanded ad, with the close button on top.
	 */
	static final class CloseDialog extends Dialog {
		private final FrameLayout frame;

		CloseDialog(final MraidWebView view) {
			super(view.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			// Back would leave the ad in a closed dialog; the close button closes it.
			setCancelable(false);
			frame = new FrameLayout(getContext());
			final ImageView close = new ImageView(getContext());
			close.setImageDrawable(DefaultManager.getCloseButtonDrawable(getContext()));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.adView.close();
				}
			});
			frame.addView(close, new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50),
					Gravity.TOP | Gravity.RIGHT));
			setContentView(frame);
		}

		/**
		 * Takes the web view from where it is; while the dialog shows, puts it in under the
		 * close button.
		 */
		final void setContent(WebView content) {
			if (content.getParent() != null) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			if (isShowing()) {
				frame.addView(content, 0, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}
}

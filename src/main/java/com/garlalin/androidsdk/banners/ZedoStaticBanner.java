package com.garlalin.androidsdk.banners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.mraid.MraidWebView;

/**
 * A simple view to display Zedo's Static Banner. This is a non-auto refreshing
 * banner. It supports image, GIF and HTML/MRAID ads.
 */
public class ZedoStaticBanner extends AbstractBanner implements View.OnClickListener {

	/**
	 * The id for image banner in case of image ad JPG/GIF.
	 */
	public static final int ID_IMAGE_BANNER = 1;

	/**
	 * The id for HTML banner.
	 */
	public static final int ID_HTML_BANNER = 2;

	/**
	 * The id for MRAID banner.
	 */
	public static final int ID_MRAID_BANNER = 3;

	/**
	 * When set, the ad view fills the banner instead of using the ad's own
	 * width/height
	 */
	private boolean forceLayoutDimensions = false;

	/**
	 * The click url base on the code snippet for the current ad
	 */
	private String mClickUrl;

	/**
	 * @param context
	 */
	public ZedoStaticBanner(Context context) {
		super(context);
		init(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public ZedoStaticBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The android layout that holds the singe ad
	 */
	View mStickyView;

	/**
	 * LayoutParams
	 */
	LinearLayout.LayoutParams mStickyViewParams;

	protected Activity mActivity;

	/**
	 * If media type create a web view containing html snippet
	 * 
	 * @param snippet
	 *            to add into the webview
	 * @return {@link WebView} with the html snippet inside
	 */
	@SuppressLint({ "SetJavaScriptEnabled" })
	private WebView getHtmlBanner(String snippet) {
		WebView htmlWebView = (WebView) findViewById(ID_HTML_BANNER);
		if (htmlWebView == null) {
			htmlWebView = new WebView(getContext());
			htmlWebView.setWebViewClient(new BannerWebViewClient(this));
			htmlWebView
					.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			htmlWebView.getSettings().setAllowFileAccess(true);
			htmlWebView.getSettings().setJavaScriptEnabled(true);
		}
		htmlWebView.loadDataWithBaseURL("", snippet, "text/html",
				"utf-8", "");
		return htmlWebView;
	}

	/**
	 * If media type create a base image banner with id = "ID_IMAGE_BANNER" to
	 * show image
	 * 
	 * @param context
	 * @return
	 */
	private static ImageView getImageBanner(Context context) {
		return new ImageView(context);
	}

	/**
	 * Create banner of type image and add to linear layout
	 * 
	 * @param mBitmap
	 * @return
	 */
	private ImageView getImageBanner(Bitmap mBitmap) {
		ImageView imageBanner = (ImageView) findViewById(ID_IMAGE_BANNER);
		if (imageBanner == null) {
			imageBanner = getImageBanner(getContext());
			imageBanner.setId(ID_IMAGE_BANNER);
			imageBanner.setOnClickListener(this);
		}
		imageBanner.setImageBitmap(mBitmap);
		return imageBanner;
	}

	/**
	 * @param flag
	 */
	public void forceLayoutDimensions(boolean flag) {
		forceLayoutDimensions = flag;
	}

	/**
	 * Create a Mraid type ad view
	 * 
	 * @param snippet
	 * @return
	 */
	MraidWebView getMraidBanner(String snippet) {
		MraidWebView mraidBanner = new MraidWebView(mActivity);
		mraidBanner.loadContent(snippet);
		return mraidBanner;
	}

	/**
	 * Set visibility to GONE
	 */
	public void hide() {
		setVisibility(GONE);
	}

	/**
	 * Keeps the hosting activity and centers the content
	 * 
	 * @param context
	 */
	protected void init(final Context context) {
		mActivity = (Activity) context;
		setGravity(Gravity.CENTER);
	}

	/**
	 * This method will do a basic housekeeping when any type of ad is available
	 * including setting the visibility with or without any animation
	 */
	@Override
	void onAdAvailable() {
		setVisibility(VISIBLE);
		if ("stdbanner".equalsIgnoreCase(adIndexModel
				.getAdType())) {
			/*
			 * This is for image/gif
			 */
			mClickUrl = adTriggerModel.getClickUrl();
			String urlPath = AdDisplayDao.getFileName(adDisplayModel
					.getClickUrl());
			if (urlPath.endsWith(".gif")) {
				// convert image into html code snippets for desired
				String url = "file://" + adDisplayModel.getClickUrl();
				String snippet = "<html>" + "<head>" + "<style>"
						+ "body{padding:0px 0px 0px 0px;margin:0px 0px 0px 0px;}"
						+ " img{" + "position: absolute;" + "margin: auto;"
						+ "top: 0;" + "left: 0;" + "right: 0;" + "bottom: 0;"
						+ "width:100%;" + "}" + "</style>"
						+ "</head><body><a href=\""
						+ TextUtils.htmlEncode(String.valueOf(mClickUrl))
						+ "\" target=\"_blank\">" + "<img src=\""
						+ TextUtils.htmlEncode(url)
						+ "\"/></a></body>" + "</html>";
				mStickyView = getHtmlBanner(snippet);
			} else {
				Bitmap bitmap = BitmapFactory
						.decodeFile(adDisplayModel.getClickUrl());

				mStickyView = getImageBanner(bitmap);
			}
		} else if ("html".equalsIgnoreCase(adIndexModel
				.getAdType())) {
			/*
			 * This is for html/js
			 */
			mStickyView = getMraidBanner(adDisplayModel.getImpressionUrl());
		}
		/*
		 * To handle if webView content is smaller than default set width
		 * 
		 * set default color
		 */
		mStickyView.setBackgroundColor(Color.TRANSPARENT);

		// Set the layout params
		mStickyViewParams = (LinearLayout.LayoutParams) mStickyView
				.getLayoutParams();
		if (mStickyViewParams == null) {
			if (forceLayoutDimensions) {
				mStickyViewParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				mStickyViewParams = new LinearLayout.LayoutParams(
						mBannerWidth, mBannerHeight);
			}
		}
		/*
		 * runs on ui thread by view
		 */
		postDelayed(new StickyViewRunnable(this), 0L);
	}

	/**
	 * Used to handle click event on image
	 */
	@Override
	public void onClick(View v) {
		if (!TextUtils.isEmpty(mClickUrl)) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mClickUrl));
				getContext().startActivity(i);
				return;
			} catch (Exception e) {
				Log.e(TAG, "Can't perform click!! Error handling click url '"
						+ mClickUrl + "'");
			}
		}
		Log.e(TAG, "No click action found :(");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseResources();
	}

	@Override
	void onError(int status) {
		if (status == 404) {
			if (zedoBannerListener != null) {
				zedoBannerListener.onNoAdsAvailable();
			}
		}
	}

	@Override
	void onScreenOff() {

	}

	@Override
	void onScreenOn() {
	}

	@Override
	void onSdkReady() {

	}

	/**
	 * Clean resources when view is detached from window
	 */
	void releaseResources() {
		if (mStickyView != null) {
			mStickyView.removeCallbacks(null);
			mStickyView.clearAnimation();
		}
		if (mCustomAnimation != null) {
			mCustomAnimation.cancel();
			mCustomAnimation.setAnimationListener(null);
		}
		if (mStickyView != null && mStickyView instanceof MraidWebView) {
			((MraidWebView) mStickyView).loadUrl("about:blank");
		}
	}

	private ZedoBannerListener zedoBannerListener;

	public interface ZedoBannerListener {
		void onNoAdsAvailable();
	}

	public void setZedoBannerListener(ZedoBannerListener listener) {
		this.zedoBannerListener = listener;
	}

}

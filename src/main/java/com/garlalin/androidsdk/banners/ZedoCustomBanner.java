package com.garlalin.androidsdk.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.garlalin.androidsdk.mraid.MraidAdListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.utils.DefaultManager;

/**
 * The banner is a custom layout capable of displaying ads from server no
 * matter if it's HTML or MRAID enabled. Unlike {@link ZedoStaticBanner} it
 * can refresh ads automatically at the interval set with
 * {@link #setAutoRefreshIntervalInSeconds(int)} (disabled by default).
 */
public class ZedoCustomBanner extends ZedoStaticBanner implements MraidAdListener {

	private static final long FIRST_AD_POLLING_INTERVAL_IN_MILLIS = 2000l;

	private boolean firstTimeRendering = false;

	/**
	 * The interval in between impressions in milliseconds. Intervals below
	 * {@link DefaultManager#AD_AUTO_REFRESH_INTERVAL_SECONDS} seconds fall back
	 * to {@link DefaultManager#AD_AUTO_REFRESH_INTERVAL_IN_MILLIS}
	 */
	private long mAutoRefreshMillis = -1;

	/**
	 * Variable to hold timer interval (disabled by default)
	 */
	private int mAutoRefreshInterValInSec = -1;

	/**
	 * Handler to manage refreshAd
	 */
	Handler mHandler;

	/**
	 * MRAID ad state markers
	 */
	volatile boolean mraidAdExpanded;
	volatile boolean mraidAdResized;

	/**
	 * Flags to check if handler is running or not
	 */
	boolean isHandlerRunning = false;

	/**
	 * @param context
	 */
	public ZedoCustomBanner(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public ZedoCustomBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Helper method to get the delay before the next ad is shown
	 * 
	 * @return
	 */
	private long getNextAdPollingInterval() {
		return firstTimeRendering ? FIRST_AD_POLLING_INTERVAL_IN_MILLIS
				: (mAutoRefreshInterValInSec < DefaultManager.AD_AUTO_REFRESH_INTERVAL_SECONDS ? DefaultManager.AD_AUTO_REFRESH_INTERVAL_IN_MILLIS
						: mAutoRefreshMillis);
	}

	/**
	 * Utility method to prepare handler to show next ad
	 */
	private void prepareToShowNextAd() {
		isHandlerRunning = true;
		Message msg = Message.obtain();
		msg.what = 0;
		mHandler.sendMessageDelayed(msg, getNextAdPollingInterval());
	}

	/**
	 * Displays ads for the alias unless the refresh handler is already running;
	 * with auto refresh disabled nothing runs, and each call displays an ad
	 * 
	 * @param zedoAlias
	 */
	public void displayAd(String zedoAlias) {
		if (!isHandlerRunning || mAutoRefreshInterValInSec == -1)
			super.displayAd(zedoAlias);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlalin.androidsdk.banners.ZedoStaticBanner#getMraidBanner(
	 * java.lang.String)
	 */
	@Override
	protected MraidWebView getMraidBanner(String html) {
		MraidWebView mraidBanner = super.getMraidBanner(html);
		mraidBanner.setAdListener(this);
		return mraidBanner;
	}

	/**
	 * Creates the refresh handler on the main looper
	 * 
	 * @param context
	 */
	@Override
	protected void init(Context context) {
		super.init(context);
		if (mHandler == null) {
			mHandler = new BannerHandler(this, Looper.getMainLooper());
		}
	}

	
	@Override
	public void mraidAdClosed() {
		mraidAdResized = false;
		mraidAdExpanded = false;
		if (!isHandlerRunning)
			loadAdFromDb();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlalin.androidsdk.mraid.MraidAdListener#mraidAdExpanded()
	 */
	@Override
	public void mraidAdExpanded() {
		mraidAdExpanded = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlalin.androidsdk.mraid.MraidAdListener#mraidAdResized()
	 */
	@Override
	public void mraidAdResized() {
		mraidAdResized = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlalin.androidsdk.banners.AbstractBanner#onAdAvailable()
	 */
	@Override
	void onAdAvailable() {
		super.onAdAvailable();
		firstTimeRendering = false;
		isHandlerRunning = true;
		mHandler.removeCallbacksAndMessages(null);
		if (mAutoRefreshInterValInSec != -1) {
			prepareToShowNextAd();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garlalin.androidsdk.banners.ZedoStaticBanner#onError(int)
	 */
	@Override
	void onError(int status) {
		super.onError(status);
		isHandlerRunning = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garlalin.androidsdk.banners.AbstractBanner#onScreenOff()
	 */
	@Override
	void onScreenOff() {
		mHandler.removeCallbacksAndMessages(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garlalin.androidsdk.banners.ZedoStaticBanner#onScreenOn()
	 */
	@Override
	void onScreenOn() {
		super.onScreenOn();
		if (isHandlerRunning && mAutoRefreshInterValInSec != -1)
			prepareToShowNextAd();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garlalin.androidsdk.banners.AbstractBanner#onSdkReady()
	 */
	@Override
	void onSdkReady() {
		if (mZedoAlias == null) {
			Log.e(TAG, "Zedo Alias found NULL! Can't render ads!");
		} else {
			emptyResFromServer = false;
			if (!isHandlerRunning) {
				loadAdFromDb();
			}
		}
	}

	/**
	 * Sets the auto refresh interval in seconds.
	 * 
	 * @param autoRefreshIntervalInSeconds
	 *            the new auto refresh interval in seconds
	 */
	public void setAutoRefreshIntervalInSeconds(int autoRefreshIntervalInSeconds) {
		mAutoRefreshMillis = ((this.mAutoRefreshInterValInSec = autoRefreshIntervalInSeconds) * DefaultManager.ONE_SEC_IN_MILLIS);
	}
}

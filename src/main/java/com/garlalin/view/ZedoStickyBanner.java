/*
 * Pins an ad banner to the top or bottom of the activity's content frame and keeps swapping in the
 * next ad on a timer. attach adds the view to that FrameLayout and calls resumeHandler, which
 * sends message 0 to an AdRefreshHandler on the main looper. RenderAdAsyncTask picks an ad record
 * in the background, sizes it, builds an image, HTML or MRAID child on the UI thread, and then
 * schedules the next message after the polling interval. The task, the broadcast receiver and the
 * MRAID callbacks all share flags such as isHandlerRunning, firstTimeRendering and the MRAID
 * resize and expand state. Window detach, screen-off and local broadcasts pause or restart the
 * cycle.
 */
package com.garlalin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.mraid.MraidAdListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own click listener for image banners and as the MRAID listener for HTML banners, so
 * taps and MRAID state changes come back to this view.
 */
public final class ZedoStickyBanner extends LinearLayout implements
	View.OnClickListener, MraidAdListener {

    /**
     * Values for attach's bannerType; every check compares against the header value only, so any
     * other number takes the footer path.
     */
    public static final int BANNER_TYPE_HEADER = 0;

    public static final int BANNER_TYPE_FOOTER = 1;

    /**
     * Id that getImageBanner uses to find an earlier image child and reuse it instead of building
     * a new one on each refresh.
     */
    public static final int ID_IMAGE_BANNER = 1;

    public static final int ID_HTML_BANNER = 2;
    
    public static final int ID_GIF_BANNER = 3;

    /**
     * Delay used while no ad has been shown yet, so the first ad is polled for more often than the
     * auto-refresh interval.
     */
    private static final long FIRST_AD_POLLING_INTERVAL_IN_MILLIS = 2000;

    static String TAG = "ZedoStickyBanner";

    Animation mCustomAnimation;

    Activity mActivity;

    View mStickyView;

    public FrameLayout mRootView;

    RenderAdAsyncTask mRenderAdAsyncTask;

    /**
     * Screen width in pixels read once in init; ads wider than this are scaled down in
     * doInBackground.
     */
    volatile int mMaxWidth;

    private int mBannerType = BANNER_TYPE_HEADER;

    /**
     * Set to true by resumeHandler and to false by pauseHandler; resumeHandler does nothing while
     * it is true, so the refresh cycle is never scheduled twice.
     */
    boolean isHandlerRunning = false;

    boolean isScreenOn = true;

    /**
     * Both MRAID flags are set by the listener callbacks and cleared together in mraidAdClosed.
     */
    volatile boolean mraidAdResized;

    volatile boolean mraidAdExpanded;

    /**
     * The background task writes the ad size in pixels and the UI thread reads it, so both fields
     * are volatile.
     */
    volatile int mBannerHeight = 0;

    volatile int mBannerWidth = 0;

    private int mAnimationType = DefaultManager.DEFAULT_BANNER_ANIMATION;

    private int lastAdId;

    /**
     * Set to true by attach and to false once an ad is published; this makes
     * getNextAdPollingInterval use 2000 ms until the first ad appears.
     */
    private volatile boolean firstTimeRendering = false;

    private WakeUpReceiver wakeUpReceiver;

    private long mAutoRefreshMillis = DefaultManager.AD_AUTO_REFRESH_INTERVAL_IN_MILLIS;

    private Handler mHandler;

    /**
     * Taken from the trigger record of the current ad and opened by onClick.
     */
    private String mClickUrl;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Set to true by the receiver when an empty-response broadcast names this alias; cleared on
     * every resume.
     */
    boolean emptyResFromServer = false;

    private int mAutoRefreshIntervalInSeconds;

    /**
     * Ad slot key used for the DAO lookups, the broadcast alias match and the rendered-ad service
     * intent.
     */
    private String mAlias;

    /**
     * Both constructors call init, which casts the context to Activity, so the banner must be
     * created with an Activity context.
     */
    public ZedoStickyBanner(final Context context) {
	super(context);
	init();
    }

    public ZedoStickyBanner(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    /**
     * Scales by the smaller of the two ratios so the result fits both limits and keeps the aspect
     * ratio. Example: 728x90 into 360x90 gives ratio 360/728≈0.4945, so the result is 360x45,
     * since 90×0.4945≈44.5 rounds to 45.
     */
    final Pair<Integer, Integer> calculateAspectRatioFit(final float srcWidth,
	    final float srcHeight, final float maxWidth, final float maxHeight) {
	final float ratio = Math.min(maxWidth / srcWidth, maxHeight / srcHeight);

	int width = Math.round(srcWidth * ratio);
	int height = Math.round(srcHeight * ratio);

	return new Pair<Integer, Integer>(width, height);
    }

    /**
     * Reuses a child found by ID_HTML_BANNER, or else builds a WebView with hardware layers where
     * supported, a background of alpha 1 out of 255, file access and JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled") private WebView getHtmlBanner(final String htmlString) {
	WebView htmlWebView = (WebView) findViewById(ID_HTML_BANNER);
	if (htmlWebView == null) {
	    htmlWebView = new WebView(getContext());

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		htmlWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    }

	    htmlWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
	    htmlWebView.setWebViewClient(new HtmlBannerWebViewClient(this));

	    htmlWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

	    final WebSettings webSettings = htmlWebView.getSettings();
	    webSettings.setAllowFileAccess(true);
	    webSettings.setJavaScriptEnabled(true);

	    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}
	// Runs for both new and reused views, so each call replaces the page with the given markup and
	// uses an empty base URL.
	htmlWebView.loadDataWithBaseURL("", htmlString, "text/html", "utf-8",
		"");
	return htmlWebView;
    }

    /**
     * FIT_CENTER keeps the bitmap's aspect ratio inside the size set by the layout parameters. A
     * null bitmap, as from a failed decode, leaves the view empty.
     */
    private ImageView getImageBanner(final Bitmap bitmapFromFile) {
	ImageView imageBanner = (ImageView) findViewById(ID_IMAGE_BANNER);
	if (imageBanner == null) {
	    imageBanner = new ImageView(mActivity);
	    imageBanner.setId(ID_IMAGE_BANNER);
	    imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    imageBanner.setOnClickListener(this);
	}

	imageBanner.setImageBitmap(bitmapFromFile);
	return imageBanner;
    }

    /**
     * Unlike the other banner kinds, a new MraidWebView is built on every call, with this view as
     * its listener and a transparent background.
     */
    private MraidWebView getMraidBanner(final String htmlString) {
	final MraidWebView mraidWebView = new MraidWebView(mActivity);
	mraidWebView.setAdListener(this);
	mraidWebView.setBackgroundColor(Color.TRANSPARENT);
	mraidWebView.loadContent(htmlString);
	return mraidWebView;
    }

    private long getNextAdPollingInterval() {
	return firstTimeRendering ? FIRST_AD_POLLING_INTERVAL_IN_MILLIS
		: mAutoRefreshMillis;
    }

    /**
     * Called from doInBackground, so hiding is posted to the UI thread instead of being done
     * directly.
     */
    private void hideMe() {
	post(new HideBannerRunnable(this));
    }

    /**
     * The mHandler null check makes setup run once even though both constructors call it. The root
     * is the android.R.id.content frame of the activity's window, which is where attach adds this
     * view.
     */
    private void init() {
	if (mHandler == null) {
	    mMaxWidth = AdDisplayDao.getScreenWidth(getContext());
	    mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext()
		    .getApplicationContext());
	    wakeUpReceiver = new WakeUpReceiver();
	    setOrientation(HORIZONTAL);
	    setGravity(Gravity.CENTER_HORIZONTAL);
	    mActivity = (Activity) getContext();
	    mRootView = (FrameLayout) ((ViewGroup) mActivity.getWindow()
		    .getDecorView()).findViewById(android.R.id.content);
	    mHandler = new AdRefreshHandler(this, Looper.getMainLooper());
	}
    }

    /**
     * Only these child positions are checked, so the banner counts as attached only near the front
     * or end of the frame.
     */
    final boolean isBannerAttached() {
	// A header shown after a footer is brought to the front, after it: each
	// banner looks for itself, not for any sticky banner
	boolean attached;
	if (mBannerType == BANNER_TYPE_HEADER) {
	    attached = mRootView.getChildAt(1) == this || mRootView.getChildAt(mRootView.getChildCount() - 1) == this;
	} else {
	    attached = mRootView.getChildAt(mRootView.getChildCount() - 1) == this || mRootView.getChildAt(mRootView.getChildCount() - 2) == this;
	}
	return attached;
    }

    /**
     * The ConfigChangeRunnable is posted 200 ms later instead of running inside the configuration
     * callback.
     */
    private void onConfigurationChangedSupport(final Configuration newConfig) {
	postDelayed(new ConfigChangeRunnable(this), 200);
    }

    /**
     * Drops every pending refresh message and interrupts a running render task. A cancelled task
     * schedules nothing in onPostExecute, so the cycle stays stopped until resumeHandler runs.
     */
    final void pauseHandler() {
	mHandler.removeCallbacksAndMessages(null);
	if (mRenderAdAsyncTask != null
		&& mRenderAdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
	    mRenderAdAsyncTask.cancel(true);
	}
	isHandlerRunning = false;
    }

    /**
     * Reads the InputStream entirely into a byte array.
     */
    public static byte[] readFully(final InputStream in) throws IOException {
	// Copies in 8 KB chunks until read returns -1. An empty stream gives a zero-length array, and
	// the stream is left open for the caller.
	final byte[] internalBuffer = new byte[8192];
	int bytesRead = 0;

	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	while ((bytesRead = in.read(internalBuffer)) != -1) {
	    output.write(internalBuffer, 0, bytesRead);
	}

	return output.toByteArray();
    }

    /**
     * Does nothing if the cycle is already running. Otherwise it clears the empty-response flag
     * and pending messages, then starts the cycle with message 0 after 500 ms.
     */
    final void resumeHandler() {
	if (!isHandlerRunning) {
	    emptyResFromServer = false;
	    mHandler.removeCallbacksAndMessages(null);
	    removeCallbacks(null);
	    isHandlerRunning = true;
	    if (mRenderAdAsyncTask != null
		    && mRenderAdAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
		mRenderAdAsyncTask.cancel(true);
	    }
	    mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 500);
	}
    }

    /**
     * The alias and type are set before anything else because the attached check and the next
     * render task read them. A header is appended and then brought to the front; a footer is added
     * at the last index with bottom gravity. If the cycle is already running, resumeHandler is a
     * no-op and the new alias is picked up on the next task run.
     */
    public final void attach(final String alias, final int bannerType) {
	this.mBannerType = bannerType;
	this.mAlias = alias;
	this.firstTimeRendering = true;
	if (!isBannerAttached()) {
	    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    if (mBannerType == BANNER_TYPE_HEADER) {
		mRootView.addView(this, layoutParams);
		setVisibility(View.VISIBLE);
		mRootView.bringChildToFront(this);
	    } else {
		layoutParams.gravity = Gravity.BOTTOM;
		mRootView.addView(this,
			mRootView.getChildCount(),
			layoutParams);
		setVisibility(View.VISIBLE);
	    }
	}
	resumeHandler();
    }

    /**
     * Only a render task that is running is cancelled; the view stays in the frame and pending
     * handler messages are left in place.
     */
    public final void detach() {
	if (mRenderAdAsyncTask != null
		&& mRenderAdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
	    mRenderAdAsyncTask.cancel(true);
	}
    }

    public final int getBannerType() {
	return mBannerType;
    }

    public final int getAutoRefreshSeconds() {
	return mAutoRefreshIntervalInSeconds;
    }

    /**
     * Closing an MRAID ad clears both state flags and restarts refreshing if it had been paused.
     */
    @Override
    public final void mraidAdClosed() {
	mraidAdResized = false;
	mraidAdExpanded = false;
	if (!isHandlerRunning) {
	    resumeHandler();
	}

    }

    @Override
    public final void mraidAdExpanded() {
	mraidAdExpanded = true;
    }

    @Override
    public final void mraidAdResized() {
	mraidAdResized = true;
    }

    /**
     * One receiver is registered twice: with LocalBroadcastManager for the SDK's own actions, and
     * with the context for screen on and off, which are system broadcasts that the local manager
     * does not carry. Both registrations are undone in onDetachedFromWindow.
     */
    @Override
    protected final void onAttachedToWindow() {
	super.onAttachedToWindow();
	final IntentFilter filter = new IntentFilter();
	filter.addAction("com.garlalin.androidsdk.adready");
	filter.addAction("com.garlalin.androidsdk.emptyresfromadserver");
	mLocalBroadcastManager.registerReceiver(wakeUpReceiver, filter);
	final IntentFilter screenActionFilter = new IntentFilter();
	screenActionFilter.addAction(Intent.ACTION_SCREEN_OFF);
	screenActionFilter.addAction(Intent.ACTION_SCREEN_ON);
	getContext().registerReceiver(wakeUpReceiver, screenActionFilter);
    }

    /**
     * Opens the current click URL with an ACTION_VIEW intent; a null or empty URL is only logged.
     */
    @Override
    public final void onClick(final View v) {
	if (!TextUtils.isEmpty(mClickUrl)) {
	    final Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(mClickUrl));
	    getContext().startActivity(i);
	} else {
	    Log.e(TAG, "No click action found :(");
	}
    }

    @Override
    protected final void onConfigurationChanged(final Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	onConfigurationChangedSupport(newConfig);
    }

    /**
     * Unregisters from both sources, then stops the refresh cycle and releases the current ad
     * view's animation and content.
     */
    @Override
    protected final void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	mLocalBroadcastManager.unregisterReceiver(wakeUpReceiver);
	getContext().unregisterReceiver(wakeUpReceiver);
	pauseHandler();
	releaseResources();
    }

    /**
     * Stops the animation and removes its listener, and loads about:blank into an MRAID view so
     * its page stops running.
     */
    final void releaseResources() {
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

    /**
     * setOnScrollListener keeps a single listener, so any scroll listener the list already had is
     * replaced. A null list is ignored.
     */
    public final void setAdhesive(final AbsListView listView) {
	if (listView != null) {
	listView.setOnScrollListener(new AdhesiveScrollListener(this));
	}
    }

    /**
     * Changes only the background drawable's alpha (0–255), not the view's own alpha. A
     * transparent background is created first if none is set.
     */
    public final void setAlpha(final int alpha) {
	if (getBackground() == null) {
	    setBackgroundColor(Color.TRANSPARENT);
	}
	getBackground().setAlpha(alpha);
    }

    public final void setAnimationType(final int animationType) {
	mAnimationType = animationType;
    }

    /**
     * The interval takes effect from the next scheduled poll after the first ad; 0 seconds gives a
     * zero delay between refreshes.
     */
    public final void setAutoRefreshSeconds(
	    final int autoRefreshIntervalInSeconds) {
	this.mAutoRefreshIntervalInSeconds = autoRefreshIntervalInSeconds;
	this.mAutoRefreshMillis = this.mAutoRefreshIntervalInSeconds * DefaultManager.ONE_SEC_IN_MILLIS;
    }

    /**
     * Strings that parseColor rejects are logged and replaced with transparent instead of
     * throwing.
     */
    public final void setBackgroundColor(final String color) {
	int colorToSet = Color.TRANSPARENT;
	try {
	    colorToSet = Color.parseColor(color);
	} catch (final IllegalArgumentException ex) {
	    Log.e(TAG, "Illegal color supplied. Using default banner color.");
	}
	super.setBackgroundColor(colorToSet);
    }

    /**
     * The switch in onProgressUpdate assigns mCustomAnimation on every render, so an animation set
     * here is replaced before it is used.
     */
    public final void setCustomAnimation(final Animation mCustomAnimation) {
	this.mCustomAnimation = mCustomAnimation;
    }

    /**
     * Holds a strong reference to the banner. doInBackground picks and sizes an ad,
     * onProgressUpdate builds the child view, and the Long result is the delay before the next
     * refresh message.
     */
    static class RenderAdAsyncTask extends AsyncTask<Void, AdIndexRecord, Long> {
	/**
	 * When set, onProgressUpdate shows the stdbanner through a WebView instead of an ImageView.
	 */
	private String htmlGifTag;

	private Bitmap bmpForImageBanner;

	private AdIndexRecord adIndexModel;

	private Context mApplicationContext;

	private String htmlString;

	ZedoStickyBanner mStickyBanner;

	LinearLayout.LayoutParams mStickyLayoutParams;

	public RenderAdAsyncTask(final ZedoStickyBanner stickyBanner) {
	    this.mStickyBanner = stickyBanner;
	    mApplicationContext = mStickyBanner.getContext()
		    .getApplicationContext();
	}

	/**
	 * Tells ZedoAdServingService which record was shown and for which alias; onPostExecute passes
	 * -1 when no ad was found.
	 */
	final void fireAdRenderedAction(final long adIndexId) {
	    final Intent intent = new Intent(mApplicationContext,
		    ZedoAdServingService.class);
	    intent.setAction("com.garlalin.androidsdk.adrendered");
	    intent.putExtra("_id", adIndexId);
	    intent.putExtra("alias", mStickyBanner.mAlias);
	    mApplicationContext.startService(intent);
	}

	/**
	 * Depends on onProgressUpdate having set mStickyView, mStickyLayoutParams and mCustomAnimation
	 * first.
	 */
	void addBanner() {
	    mStickyBanner.mStickyView.setLayoutParams(mStickyLayoutParams);
	    mStickyBanner.addView(mStickyBanner.mStickyView);
	    mStickyBanner.mStickyView.startAnimation(mStickyBanner.mCustomAnimation);
	    mStickyBanner.mCustomAnimation
		    .setAnimationListener(new SizeLoggingAnimationListener(this));
	    fireAdRenderedAction(adIndexModel.getId());
	}

	@Override
	protected Long doInBackground(final Void... v) {
	    final AdIndexDao adIndexDao = new AdIndexDao(mApplicationContext);
	    // Without a network connection the lookup uses findAvailableNonHtml instead of
	    // findAvailable.
	    if (AdDisplayDao.isNetworkConnected(mApplicationContext)) {
		adIndexModel = adIndexDao.findAvailable(mStickyBanner.mAlias);
	    } else {
		adIndexModel = adIndexDao.findAvailableNonHtml(mStickyBanner.mAlias);
	    }

	    final long timeoutInterval;
	    // With no record, the banner is hidden and polling continues; firstTimeRendering stays
	    // true, so the next attempt comes after 2000 ms if nothing was shown yet.
	    if (adIndexModel == null) {
		mStickyBanner.hideMe();
		timeoutInterval = mStickyBanner.getNextAdPollingInterval();
	    } else {
		final AdTriggerRecord adDisplayModel = new AdDisplayDao(
			mApplicationContext).findByAdId(adIndexModel.getAdId());

		// Width comes from getPriority and height from getRetryCount, both converted from dp to
		// pixels. A missing or inactive record is only logged, and nothing is published.
		if (adDisplayModel != null && adDisplayModel.isActive()) {
		    mStickyBanner.mBannerWidth = AdDisplayDao.dpToPixels(mApplicationContext,
			    adDisplayModel.getPriority());
		    mStickyBanner.mBannerHeight = AdDisplayDao.dpToPixels(mApplicationContext,
			    adDisplayModel.getRetryCount());

		    // scale the banner down to fit the screen width
		    if (mStickyBanner.mBannerWidth > mStickyBanner.mMaxWidth) {
			// The current height is passed as the height limit, so only the width constrains the
			// result; for example, 800x100 px on a 400 px screen becomes 400x50.
			final Pair<Integer, Integer> widthHeight = mStickyBanner.calculateAspectRatioFit(
				mStickyBanner.mBannerWidth, mStickyBanner.mBannerHeight,
				mStickyBanner.mMaxWidth, mStickyBanner.mBannerHeight);
			mStickyBanner.mBannerWidth = widthHeight.first;
			mStickyBanner.mBannerHeight = widthHeight.second;
		    }

		    final AdTriggerRecord adAction = new AdTriggerDao(mStickyBanner.getContext())
			    .findByAdIndexId(adIndexModel.getId());
		    mStickyBanner.mClickUrl = adAction.getClickUrl();

		    if ("stdbanner".equalsIgnoreCase(adIndexModel.getAdType())) {
			String mediaFile = AdDisplayDao.getFileName(adDisplayModel.getClickUrl());
			if(mediaFile.endsWith(".gif")){
				mediaFile = "file://"+adDisplayModel.getClickUrl();
				htmlGifTag ="<html><head><style>body{padding:0px 0px 0px 0px;" +
				"margin:0px 0px 0px 0px;} img{width:100%;}" +
				"</style></head><body><a href=\"" + TextUtils.htmlEncode(String.valueOf(mStickyBanner.mClickUrl)) + "\" target=\"_blank\">" +
				"<img src=\"" + TextUtils.htmlEncode(mediaFile) + "\"/></a></body></html>";
			} else{
				bmpForImageBanner = BitmapFactory.decodeFile(adDisplayModel.getClickUrl());
			}

		    } else if ("html".equalsIgnoreCase(adIndexModel.getAdType())) {
			htmlString = adDisplayModel.getImpressionUrl();

		    }
		    publishProgress(adIndexModel);
		    adIndexDao.markShown(adIndexModel.getId());
		    mStickyBanner.firstTimeRendering = false;
		} else {
		    Log.e(TAG, "ad media not ready");
		}
		timeoutInterval = mStickyBanner.getNextAdPollingInterval();
	    }
	    return timeoutInterval;
	}

	@Override
	protected void onPostExecute(final Long timeoutInterval) {
	    // A cancelled task schedules no further message, which is how pauseHandler stops the
	    // cycle.
	    if (!isCancelled()) {
		final Message msg = Message.obtain();
		msg.what = 0;
		mStickyBanner.mHandler.sendMessageDelayed(msg, timeoutInterval);
		if (adIndexModel == null) {
		    // no ad available
		    fireAdRenderedAction(-1);
		}
	    }
	}

	@Override
	protected void onProgressUpdate(final AdIndexRecord... adIndexRecords) {
	    final AdIndexRecord adIndexRecord = adIndexRecords[0];
	    final String adType = adIndexRecord.getAdType();

	    if (adType.equalsIgnoreCase("stdbanner")) {
		if(htmlGifTag == null){
			mStickyBanner.mStickyView = mStickyBanner.getImageBanner(bmpForImageBanner);
		}else{
			mStickyBanner.mStickyView = mStickyBanner.getHtmlBanner(htmlGifTag);
		}
		
		
	    } else if (adType.equalsIgnoreCase("html")) {
		mStickyBanner.mStickyView = mStickyBanner.getMraidBanner(htmlString);
	    }

	    // get layout params or create if null
	    mStickyLayoutParams = (LinearLayout.LayoutParams) mStickyBanner.mStickyView.getLayoutParams();
	    if (mStickyLayoutParams == null) {
		mStickyLayoutParams = new LinearLayout.LayoutParams(mStickyBanner.mBannerWidth,
			mStickyBanner.mBannerHeight);
	    } else {
		mStickyLayoutParams.width = mStickyBanner.mBannerWidth;
		mStickyLayoutParams.height = mStickyBanner.mBannerHeight;
	    }

	    if (mStickyBanner.getVisibility() != View.VISIBLE) {
		mStickyBanner.setVisibility(View.VISIBLE);
	    }

	    // 1 is slide up and 2 is slide down, both over the banner height; 3 is scale up and 4 is
	    // pop; any other value fades in.
	    switch (mStickyBanner.mAnimationType) {
	    case 1:
		mStickyBanner.mCustomAnimation = AdDisplayDao.slideUpAnimation(mStickyBanner.mBannerHeight);
		break;

	    case 2:
		mStickyBanner.mCustomAnimation = AdDisplayDao.slideDownAnimation(mStickyBanner.mBannerHeight);
		break;
	    case 3:
		mStickyBanner.mCustomAnimation = AdDisplayDao.createScaleUpAnimation();
		break;
	    case 4:
		mStickyBanner.mCustomAnimation = AdDisplayDao.createPopAnimation();
		break;
	    default:
		mStickyBanner.mCustomAnimation = AdDisplayDao.createFadeInAnimation();
		break;
	    }

	    // The old child is removed first, and the render step is posted so it runs after this
	    // update finishes.
	    mStickyBanner.removeAllViews();
	    mStickyBanner.post(new StickyRenderRunnable(this, adIndexRecord));
	}
    }

    /**
     * One instance handles both the local SDK broadcasts and the system screen broadcasts.
     */
    final class WakeUpReceiver extends BroadcastReceiver {
	private ZedoStickyBanner stickyBanner;

	WakeUpReceiver() {
	    stickyBanner = ZedoStickyBanner.this;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
	    // ad-ready restarts only a paused cycle. Screen off pauses the cycle, and screen on
	    // resumes it, which does nothing if it is already running. An empty response sets the flag
	    // only when its EXTRA_TEXT alias matches this banner's alias, ignoring case.
	    if (intent.getAction().equalsIgnoreCase(
		    "com.garlalin.androidsdk.adready")) {
		if (!stickyBanner.isHandlerRunning) {
		    stickyBanner.resumeHandler();
		}
	    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		stickyBanner.isScreenOn = false;
		stickyBanner.pauseHandler();

	    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
		stickyBanner.isScreenOn = true;
		stickyBanner.resumeHandler();

	    } else if (intent.getAction().equalsIgnoreCase(
		    "com.garlalin.androidsdk.emptyresfromadserver")) {
		final String alias = intent.getExtras().getString(
			Intent.EXTRA_TEXT);
		if (stickyBanner.mAlias.equalsIgnoreCase(alias)) {
		    stickyBanner.emptyResFromServer = true;
		}
	    }
	}
    }
}

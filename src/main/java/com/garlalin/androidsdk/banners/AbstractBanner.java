package com.garlalin.androidsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;

/**
 * This is the boiler plate for banner. It provide the common methods used
 * across different type of banner
 */
public abstract class AbstractBanner extends LinearLayout {

	/**
	 * Tag for logs
	 */
	static final String TAG = "AbstractBanner";

	/************************************* ANIMATION ***************************/
	/**
	 * Default type of animation. @see
	 * {@link DefaultManager#DEFAULT_BANNER_ANIMATION}
	 */
	protected int mAnimationType = DefaultManager.DEFAULT_BANNER_ANIMATION;

	/**
	 * The animation used to elaborate the hiding/showing of new ads
	 */
	protected Animation mCustomAnimation;

	/**
	 * The width of the banner based on the code snippet
	 */
	protected int mBannerWidth;

	/**
	 * The height of the banner based on the code snippet
	 */
	protected int mBannerHeight;

	/**
	 * Zedo Alias obtained at time of {@link #displayAd(String)}
	 */
	protected String mZedoAlias;

	/**
	 * The Ad Index to be served in code snippet
	 */
	protected AdIndexRecord adIndexModel;

	/**
	 * The ad display set as per the ad display nextAd(a database record used if
	 * you are serving creatives/assets)
	 */
	protected AdTriggerRecord adDisplayModel;

	/**
	 * The ad trigger set as per the ad trigger next(a database record to track
	 * impressions/clicks)
	 */
	protected AdTriggerRecord adTriggerModel;

	/**
	 * Flag to check if the screen is on or off
	 */
	private boolean isScreenOn = true;

	/**
	 * @param context
	 */
	public AbstractBanner(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public AbstractBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Flag to toggle if server returns nextAd or not
	 */
	boolean emptyResFromServer = false;

	/**
	 * Display creative or asset returned from server using standard SDK API
	 * 
	 * @param zedoAlias
	 */
	public void displayAd(String zedoAlias) {
		if (zedoAlias == null) {
			throw new RuntimeException(
					"parameter \"zedoAlias\" cannot be NULL! Please provide a valid alias!");
		}
		mZedoAlias = zedoAlias;
		loadAdFromDb();
	}

	/**
	 * Helper method to fire fireAdRenderedAction
	 * 
	 * @param adIndexId
	 */
	protected void fireAdRenderedAction(long adIndexId) {
		Intent intent = new Intent(getContext(), ZedoAdServingService.class);
		intent.setAction("com.garlalin.androidsdk.adrendered");
		intent.putExtra("_id", adIndexId);
		intent.putExtra("alias", mZedoAlias);
		getContext().startService(intent);
	}

	boolean isScreenOn() {
		return isScreenOn;
	}

	/**
	 * Background task
	 */
	private LoadAdTask loadAdAsyncTask;

	/**
	 * Helper method to load display ads from SQLite db depending on alias
	 */
	void loadAdFromDb() {
		if (loadAdAsyncTask != null
				&& loadAdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadAdAsyncTask.cancel(true);
		}

		loadAdAsyncTask = new LoadAdTask(this);
		loadAdAsyncTask.execute((Void) null);
	}

	/**
	 * All subclass must add some logic here to handle whats to be done once ad
	 * is available. If not keep this one empty
	 */
	abstract void onAdAvailable();

	/**
	 * <p>
	 * When user wake the phone up after a period off standby you want the SDK
	 * to service banners (ads) that maybe has been shown/cached so far.
	 * </p>
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
			if (mLocalBroadcastManager == null) {
				mLocalBroadcastManager = LocalBroadcastManager
						.getInstance(getContext().getApplicationContext());
			}

			if (wakeUpReceiver == null) {
				wakeUpReceiver = new WakeUpReceiver();
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.garlalin.androidsdk.adready");
			intentFilter.addAction("com.garlalin.androidsdk.emptyresfromadserver");

			mLocalBroadcastManager.registerReceiver(wakeUpReceiver,
					intentFilter);

			// register ACTION_SCREEN_OFF and ACTION_SCREEN_ON
			IntentFilter screenOffFilter = new IntentFilter();
			screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenOffFilter.addAction(Intent.ACTION_SCREEN_ON);
			getContext().registerReceiver(wakeUpReceiver, screenOffFilter);
	}

	/**
	 * <p>
	 * (non-Javadoc)
	 * </p>
	 * 
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(wakeUpReceiver);
			getContext().unregisterReceiver(wakeUpReceiver);
		}
	}

	/**
	 * Method that shows error
	 * 
	 * @param status
	 */
	abstract void onError(int status);

	/**
	 * Method that is called when screen is OFF
	 */
	abstract void onScreenOff();

	/**
	 * Method that is called when screen is ON
	 */
	abstract void onScreenOn();

	/**
	 * Method that is called when ads can be built
	 */
	abstract void onSdkReady();

	/******************* METHODS FOR ANIMATION ****************************/

	/**
	 * Sets the animation used when a new ad is shown
	 * 
	 * @param animationType
	 */
	public void setAnimationType(int animationType) {
		this.mAnimationType = animationType;
	}

	/**
	 * The receiver that handle wake-up events from SDK
	 */
	private WakeUpReceiver wakeUpReceiver;
	/**
	 * Callback to notify view that ad is ready
	 */
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Receiver to get wake - up call from SDK
	 */
	final class WakeUpReceiver extends BroadcastReceiver {
		private AbstractBanner abstractBanner;

		private WakeUpReceiver() {
			this.abstractBanner = AbstractBanner.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.garlalin.androidsdk.adready")) {
				abstractBanner.onSdkReady();
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				abstractBanner.isScreenOn = false;
				abstractBanner.onScreenOff();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				abstractBanner.isScreenOn = true;
				abstractBanner.onScreenOn();
			}
			if (intent
					.getAction()
					.equalsIgnoreCase(
							"com.garlalin.androidsdk.emptyresfromadserver")) {
				Bundle bundle = intent.getExtras();
				if (bundle.getString(Intent.EXTRA_TEXT)
						.equalsIgnoreCase(abstractBanner.mZedoAlias)) {
					abstractBanner.emptyResFromServer = true;
				}
			}
		}
	}

	/**
	 * Background operations out of ui thread
	 */
	static final class LoadAdTask extends AsyncTask<Void, Void, Integer> {
		AbstractBanner banner;
		private Context context;

		public LoadAdTask(AbstractBanner banner) {
			this.banner = banner;
			context = banner.getContext().getApplicationContext();
		}

		@Override
		protected final Integer doInBackground(Void... params) {

			AdIndexDao adIndexDao = new AdIndexDao(context);
			/*
			 * check if network is connected then only fetch rich media ads
			 */
			if (AdDisplayDao.isNetworkConnected(context))
			{
				banner.adIndexModel = adIndexDao
						.findAvailable(banner.mZedoAlias);
			}
			else
			{
				banner.adIndexModel = adIndexDao
						.findAvailableNonHtml(banner.mZedoAlias);
			}

			if (banner.adIndexModel == null) {
				return 404;
			}

			/*
			 * Get the ad display attribute to prepare what is supposed to be
			 * showed
			 */
			AdDisplayDao adMediaDao = new AdDisplayDao(context);
			banner.adDisplayModel = adMediaDao.findByAdId(banner.adIndexModel
					.getAdId());

			if (banner.adDisplayModel == null) {
				Log.e(TAG, "ad media not ready");
				return 405;
			}

			banner.mBannerWidth = AdDisplayDao.dpToPixels(context,
					banner.adDisplayModel.getPriority());
			banner.mBannerHeight = AdDisplayDao.dpToPixels(context,
					banner.adDisplayModel.getRetryCount());

			/*
			 * Set the ad display next ad { track clicks }
			 */
			AdTriggerDao adTriggerDao = new AdTriggerDao(banner.getContext());
			banner.adTriggerModel = adTriggerDao.findByAdIndexId(banner.adIndexModel
					.getId());

			/*
			 * mark the fetched ads as shown { to service it at least once in a
			 * refresh cycle }
			 */
			adIndexDao.markShown(banner.adIndexModel.getId());

			/*
			 * Create animation as set by user { would be defaulted }
			 */
			switch (banner.mAnimationType) {
			case 1:
				banner.mCustomAnimation = AdDisplayDao
						.slideUpAnimation(banner.mBannerHeight);
				break;
			case 2:
				banner.mCustomAnimation = AdDisplayDao
						.slideDownAnimation(banner.mBannerHeight);
				break;
			case 3:
				banner.mCustomAnimation = AdDisplayDao.createPopAnimation();
				break;
			case 4:
				banner.mCustomAnimation = AdDisplayDao.createScaleUpAnimation();
				break;
			default:
				banner.mCustomAnimation = AdDisplayDao
						.createFadeInAnimation();
			}

			banner.mCustomAnimation
					.setAnimationListener(new AdAnimationListener(this));

			return 200;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (!isCancelled()) {
				if (result == 200) {
					banner.onAdAvailable();
				} else {
					banner.onError(result);
				}
			}

			/*
			 * This is useally TRUE when nothing is returned from server.
			 */
			if (banner.adIndexModel == null) {
				banner.fireAdRenderedAction(-1);
			}
		}
	}
	
	

}

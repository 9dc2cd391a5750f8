package com.garlalin.androidsdk.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.androidsdk.ZedoAndroidSdk;
import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.LocationHelper;
import com.garlalin.androidsdk.utils.PrefsStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 *Backbone service for ad serving
 */
public final class ZedoAdServingService extends Service {

	/**
	 * Maps each alias to its AdDownloadJob, built once in onCreate and reused on every submission.
	 */
	private Map jobs;

	/**
	 * Maps alias to the Future of its last submitted download. A missing or done entry means a new
	 * job may be queued.
	 */
	Map futures;

	/**
	 * Aliases that had an ad rendered and whose job has not completed. While non-empty, jobs of
	 * other aliases get cancelled.
	 */
	Set priorityAliases;

	/**
	 * If a resource has being interrupted, then it must have been cancelled.
	 * Keep a set of those cancelled future for resuming later.
	 */
	private Set cancelledFutures;

	/**
	 * Maps alias to Boolean, true once the server returned no ad. submitJobs skips true entries;
	 * init and resume reset every alias to false.
	 */
	Map emptyResponses;

	private ExecutorService executor;

	AdTrackerPool trackerPool;

	/**
	 * The tracker pool runs 1 to 2 threads; extra idle threads live 1000 * 5 ms = 5 s.
	 */
	private int corePoolSize = 1;

	private int maxPoolSize = 2;

	BlockingQueue jobQueue;

	BlockingQueue downloadQueue;

	MediaDownloadPool downloadExecutor;

	Handler messageHandler;

	private String[] aliases;

	private LocalBroadcastManager broadcastManager;

	private NetworkChangeReceiver networkReceiver;

	private ServiceLocationListener locationListener;

	// Broadcast Intents
	private final Intent emptyResIntent = new Intent(
			DefaultManager.ACTION_ZEDO_EMPTY_RESPONSE_FROM_AD_SERVER);

	private final Intent adReadyIntent = new Intent(
			DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY);

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());

		jobs = new HashMap();
		futures = new HashMap();
		priorityAliases = new HashSet();
		cancelledFutures = new HashSet();
		emptyResponses = new HashMap();

		// The preference holds aliases separated by commas; every entry gets its own download job
		// below.
		aliases = PrefsStore.getAliases(getApplicationContext()).split(",");

		jobQueue = new LinkedBlockingQueue();
		// One thread, so download jobs run one after another. A job of a rendered alias only
		// starts sooner if the others are cancelled.
		executor = Executors.newSingleThreadExecutor();

		trackerPool = new AdTrackerPool(corePoolSize, maxPoolSize, 1000 * 5,
				TimeUnit.MILLISECONDS, jobQueue);
		downloadQueue = new LinkedBlockingQueue();
		downloadExecutor = new MediaDownloadPool(corePoolSize, maxPoolSize, 1000 * 5,
				TimeUnit.MILLISECONDS, downloadQueue);

		// Bound to the main looper, so messages posted by download jobs are handled on the main
		// thread.
		messageHandler = new ServiceHandler(this, Looper.getMainLooper());

		// Create job for downloading ads for each alias and add it to jobs map
		for (final String alias : aliases) {
			jobs.put(alias, new AdDownloadJob(getApplicationContext(),
					messageHandler, alias));
		}

		networkReceiver = new NetworkChangeReceiver();
		IntentFilter phoneStateFilter = new IntentFilter();
		phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(networkReceiver, phoneStateFilter);

		// Added for sending location to Ad Servers
		if (ZedoAndroidSdk.isPermissionGranted(getApplicationContext(),
				ACCESS_COARSE_LOCATION)
				|| ZedoAndroidSdk.isPermissionGranted(getApplicationContext(),
						ACCESS_FINE_LOCATION)) {
			// Location updates are requested only when coarse or fine location permission is
			// granted.
			locationListener = new ServiceLocationListener(this);
			new LocationHelper().requestLocationUpdates(this, locationListener);
		} else {
			Log.e("ZedoAdServingService",
					"No permission to access location APIs");
		}
	}

	/**
	 * Submits download job for all aliases on service start or reboot.
	 */
	final void startDownloadJobs() {
		// Only download while the network is connected
		if (AdDisplayDao.isNetworkConnected(getApplicationContext())) {
			submitJobs(aliases);
			PrefsStore.markFirstInitDone(getApplicationContext(), false);
		}

	}

	/**
	 * Submit jobs to executor if they are not already submitted
	 * 
	 * @param keys
	 */
	private void submitJobs(final String... keys) {
		for (final String alias : keys) {
			// A key with no entry in emptyResponses yet, before any init or resume action, has had
			// no empty response.
			if (!isEmptyResponse(alias)) {
				final Future future = (Future) futures.get(alias);
				// A queued or running job is left alone, so one alias is never queued twice.
				if (future == null || future.isDone()) {
					// submit job
					final Future job = executor
							.submit((Runnable) jobs.get(alias));
					futures.put(alias, job);

				}
			}
		}
	}

	/**
	 * Cancels the jobs of non-priority aliases while priority aliases are
	 * pending.
	 */
	static void cancelNonPriorityJobs(ZedoAdServingService service) {
		// cancelJobs keeps the given aliases and cancels the rest, so an empty set would cancel
		// every job.
		if (!service.priorityAliases.isEmpty()) {
			service.cancelJobs(service.priorityAliases);
		}
	}

	private boolean isEmptyResponse(String alias) {
		// The containsKey check keeps an alias with no entry from unboxing null.
		return emptyResponses.containsKey(alias)
				&& (Boolean) emptyResponses.get(alias);
	}

	/**
	 * Submits tracker jobs for ads which have been shown but not tracked.
	 */
	final void resumeUntrackedAds() {
		final List list = new AdIndexDao(getApplicationContext())
				.findUntracked();

		// Without a network nothing is tracked; the records stay untracked for the next init or
		// resume.
		if (!list.isEmpty()
				&& AdDisplayDao.isNetworkConnected(getApplicationContext())) {
			for (final AdIndexRecord record : (List<AdIndexRecord>) list) {
				trackImpression(record.getId());
			}
		}
	}

	/**
	 * Use this method to notify ad view listener about an empty response.
	 * 
	 * @param alias
	 */
	final void notifyEmptyResponse(String alias) {
		emptyResponses.put(alias, true);
		// The intent is one shared instance; each call overwrites EXTRA_TEXT with the latest
		// alias.
		emptyResIntent
				.putExtra(Intent.EXTRA_TEXT, alias);
		broadcastManager.sendBroadcast(emptyResIntent);
	}

	/**
	 * Notify ad preparation is complete. If AdView is present then it will call
	 * getAd method which will then display ad to user.
	 */
	final void sendAdReady() {
		broadcastManager.sendBroadcast(adReadyIntent);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkReceiver);
		if (locationListener != null) {
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		}
		// shutdownNow interrupts running jobs; download jobs check the interrupt flag and return.
		executor.shutdownNow();
		trackerPool.shutdownNow();
		downloadExecutor.shutdownNow();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		String alias = null;
        if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(ZedoAndroidSdk.ACTION_ZEDO_SDK_INIT)) {
                for (final String a : aliases) {
                    // Clears earlier empty responses so every alias is tried again; this also
                    // gives submitJobs an entry for each alias.
                    emptyResponses.put(a, false);
                }

                if (PrefsStore.isFirstInit(getApplicationContext())) {
                    if (AdDisplayDao.isNetworkConnected(getApplicationContext())) {
                        startDownloadJobs();
                    }
                } else {
                    submitJobs(aliases);
                    resumeUntrackedAds();
                }
            } else if (action.equalsIgnoreCase(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED)) {
                final long impressionPkId = intent.getLongExtra(
                        "_id", -1);
                alias = intent.getStringExtra("alias");
                // The alias is added even when offline; only onJobCompleted removes it.
                priorityAliases.add(alias);
                if (AdDisplayDao
                        .isNetworkConnected(getApplicationContext())) {
                    if (!isEmptyResponse(alias)) {
                        // Cancelling the other aliases frees the single executor thread for the
                        // rendered aliases.
                        cancelJobs(priorityAliases);
                        for (String a : aliases) {
                            if (priorityAliases.contains(a)
                                    && !isEmptyResponse(a)) {
                                final Future f = (Future) futures.get(a);
                                if (f == null || f.isDone()) {
                                    submitJobs(a);
                                }
                            }
                        }
                    } else {
                        notifyEmptyResponse(alias);
                    }
                    // -1 is the default when the intent has no "_id" extra; no impression is
                    // tracked then.
                    if (impressionPkId != -1) {
                        trackImpression(impressionPkId);
                    }
                }
            } else if (action
                    .equalsIgnoreCase("com.garlalin.androidsdk.cacheexpired")) {
                // Nothing to do when the cache has expired
            } else if (action
                    .equalsIgnoreCase(DefaultManager.ACTION_ZEDO_RESUME_ALIAS_DOWNLOADS)) {
                // Handle empty responses first
                for (final String a : aliases) {
                    emptyResponses.put(a, false);
                }

                submitJobs(aliases);
                resumeUntrackedAds();
            }
        } else{
            Log.e("ZedoAdServingService", "Intent found NULL :( ");
        }

		// START_NOT_STICKY: after the process is killed the service is not recreated unless a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Cancels the download jobs of all aliases that are not in the given set.
	 * This method will call cancel with mayBeInterrupt set to true, such that
	 * the jobs of the given aliases are not blocked. The cancelled jobs are
	 * rescheduled once a job completes.
	 * 
	 * @param keys
	 *            aliases whose jobs are kept.
	 */
	private void cancelJobs(Set keys) {
		if (!futures.isEmpty()) {
			boolean cancelled;
			for (final String a : aliases) {
				final Future handle = (Future) futures.get(a);
				if (!keys.contains(a)) {
					if (handle != null) {
						// cancel(true) interrupts a running job. It returns false for a job that
						// has already finished, which then stays in futures.
						cancelled = handle.cancel(true);
						if (cancelled) {
							// Recorded so onJobCompleted can submit the job again.
							cancelledFutures.add(a);
							futures.remove(a);
						}
					}
				} 
			}
		}
	}

	/**
	 * Handles the completion of the download job of an alias: reschedules
	 * cancelled jobs and clears the state kept for the alias.
	 * 
	 * @param alias
	 *            alias whose download job has completed.
	 */
	final void onJobCompleted(final String alias) {
		// If network is available and cancelled futures is not empty, go ahead
		// and submit
		// new jobs
		if (AdDisplayDao.isNetworkConnected(getApplicationContext())
				&& !cancelledFutures.isEmpty()) {
			// Copied to an array because submitJobs takes varargs.
			final String[] array = new String[cancelledFutures.size()];
			cancelledFutures.toArray(array);
			// Check for network availability again
			if (AdDisplayDao.isNetworkConnected(getApplicationContext())) {
				submitJobs(array);
				// Cleared only after resubmitting; when offline the set is kept for the next
				// completion.
				cancelledFutures.clear(); // Empty cancelled futures buffer
			}
		}

		futures.remove(alias);
		cancelledFutures.remove(alias);
		priorityAliases.remove(alias);
	}

	/**
	 * Schedules an impression tracker job for the provided index id.
	 * 
	 * @param adIndexId
	 */
	private void trackImpression(final long adIndexId) {
		AdTrackerJob j = new AdTrackerJob(getApplicationContext(), adIndexId);
		if (trackerPool != null && !trackerPool.isTerminated()) {

			// AdTrackerJob.equals compares adIndexId, so a job for an ad already waiting in the
			// queue is not added twice.
			if (jobQueue.contains(j)) {
				// Already scheduled
			} else if (trackerPool.isTracking(j)) {
				// Already tracking
			} else {
				trackerPool.execute(j);
			}
		}
	}

	/**
	 * Broadcast Receiver for listening network state changes
	 * 
	 */
	public final class NetworkChangeReceiver extends BroadcastReceiver {
		private ZedoAdServingService service;

		public NetworkChangeReceiver() {
			service = ZedoAdServingService.this;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			/*
			 * On network connectivity state change, send message to handler to
			 * check for pending downloads
			 */
			if (AdDisplayDao.isNetworkConnected(context)
					&& PrefsStore.isFirstInit(context)) {
				// Registered for phone-state and connectivity broadcasts alike, so one network
				// change may post this message more than once.
				service.messageHandler.sendEmptyMessage(3);
			}
		}

	}
}

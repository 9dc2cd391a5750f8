/*
 * Downloads ads for one alias on a worker thread, stores them in the local database and reports
 * progress to the given handler through numbered messages. run first deletes expired index rows
 * for the alias, takes the cookie from the latest index row, and retries media downloads still
 * pending. While the quota allows, it then calls downloadAd repeatedly. downloadAd sends one GET,
 * parses the JSON reply into index, trigger and display records, and passes image media to
 * downloadMedia or saves html ads at once. The cookie field is shared between calls: each parsed
 * reply replaces it and later requests send it.
 */
package com.garlalin.androidsdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.AdUrlBuilder;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad Download job responsible for downloading Ad for particular alias.
 * Instances will be submitted to Service Pool for concurrent execution.
 * 
 * 
 */
final class AdDownloadJob implements Runnable {
	/**
	 * Context object passed by original caller
	 */
	private final Context context;

	/**
	 * Alias for which ad is to be downloaded
	 */
	private final String alias;

	/**
	 * Handler object for sending messages
	 */
	private final Handler handler;

	/**
	 * Cookie sent with the ad requests
	 */
	private String cookie;

	/**
	 * @param context
	 * @param handler
	 * @param alias
	 */
	public AdDownloadJob(final Context context, final Handler handler,
			final String alias) {
		super();
		this.alias = alias;
		this.context = context;
		this.handler = handler;

	}

	/**
	 * Constructs appropriate URL and then initiates an httpget request for
	 * downloading Ad.
	 * 
	 * @throws InterruptedException
	 */
	private int downloadAd(final String alias)
			throws InterruptedException {
		// -1 is kept when an exception occurs before a status is read; since it is neither 404 nor
		// 503, run counts it as an attempt and keeps looping.
		int resCode = -1;

		// Construct Ad Request URL
		String urlStr = AdUrlBuilder.buildAdRequestUrl(context, alias);

		// HTTPGet to download Ad
		final HttpParams httpParams = new BasicHttpParams();
		// Allows 3 s to connect and 10 s between reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		final HttpGet httpget = new HttpGet();

		String ua = DefaultManager.getZedoUserAgent();
		httpget.setHeader("User-Agent", ua);

		// The cookie is null on the first request unless run loaded one from the latest index row,
		// so no Cookie header is sent then.
		if (!TextUtils.isEmpty(cookie)) {
			httpget.addHeader("Cookie", cookie);
		}
		HttpClient httpclient = null;
		try {
			httpget.setURI(new URI(urlStr));
			// Load content from Pub Server using Http Get Request
			httpclient = new DefaultHttpClient(httpParams);
			final HttpResponse response = httpclient.execute(httpget);
			resCode = response.getStatusLine().getStatusCode();
			if (resCode == 200) {
				final HttpEntity entity = response.getEntity();
				final String res = EntityUtils.toString(entity, "UTF-8");
				// A body of exactly "{}" carries no ad: the handler gets message 7 with the alias,
				// and the 404 makes run's loop stop.
				if (!TextUtils.isEmpty(res) && res.equals("{}")) {
					handler
							.sendMessage(handler
									.obtainMessage(
											7,
											alias));
					resCode = 404;
				} else {
					AdTriggerRecord adTriggerModel = null;
					final JSONObject jRoot = new JSONObject(res);

					final int creativeId = (int) jRoot.getLong("creativeId");
					final JSONObject jTrackingData = jRoot
							.getJSONObject("trackingData");
					final String impressionUrl = jTrackingData
							.getString("impressionUrl");
					final JSONObject jPersistantData = jRoot
							.getJSONObject("persistantData");
					// A missing cookie key throws JSONException, which is caught below and leaves
					// resCode at 200.
					cookie = jPersistantData.getString("cookie");

					// Message 2 with the (alias, cookie) pair goes out before any database write,
					// so the handler gets the cookie even if later parsing fails.
					Message msg = Message.obtain(handler);
					msg.what = 2;
					msg.obj = Pair.create(alias, cookie);
					msg.sendToTarget();

					// Create trigger model
					final AdTriggerRecord adRecord = new AdTriggerRecord();
					final AdIndexRecord adIndexModel = new AdIndexRecord();
					final AdIndexDao adIndexDao = new AdIndexDao(context);
					final AdDisplayDao adDisplayDao = new AdDisplayDao(context);

					adIndexModel.setAlias(alias);
					adIndexModel.setAdId(creativeId);
					adIndexModel.setCookie(cookie);

					adTriggerModel = new AdTriggerRecord();
					adTriggerModel.setAdId(creativeId);
					adTriggerModel.setRvt(null);
					adTriggerModel.setImpressionUrl(impressionUrl);

					adRecord.setAdId(creativeId);

					// Parse adContent and update models
					JSONObject jAdContent = null;
					JSONObject adType = null;
					int width;
					int height;
					// stdBanner is checked before html, so it wins when both are present.
					if (jRoot.has("adContent")) {
						jAdContent = jRoot.getJSONObject("adContent");
						if (jAdContent.has("stdBanner")) {
							adType = jAdContent.getJSONObject("stdBanner");
							final String url = adType.getString("src");
							final String clickUrl = adType.getString("clickUrl");
							adTriggerModel.setClickUrl(clickUrl);
							adRecord.setImpressionUrl(url);
							adIndexModel.setType("stdBanner");
						} else if (jAdContent.has("html")) {
							adType = jAdContent.getJSONObject("html");
							// HTML_AD is filled with the MRAID script and then the ad markup, and
							// the result is stored as the display record's impression URL.
							final String url = String.format(
									DefaultManager.HTML_AD,
									DefaultManager.getMraidJavaScript(),
									adType.getString("html"));
							adRecord.setImpressionUrl(url);
							adIndexModel.setType("html");
						}
						// Throwing here stops the method after message 2 but before any row is
						// inserted.
						if (adType == null) {
							throw new JSONException("adContent holds no stdBanner or html");
						}
						width = adType.getInt("width");
						height = adType.getInt("height");
						adRecord.setPriority(width);
						adRecord.setRetryCount(height);
					} else {
						throw new JSONException("No adContent");
					}

					adIndexModel.setTimestamp(System.currentTimeMillis());

					// The index row is inserted first because its generated id links the trigger
					// row to it.
					long lastId = adIndexDao.insert(adIndexModel);
					adTriggerModel.setAdIndexId(lastId);

					// Insert model
					new AdTriggerDao(context).insert(adTriggerModel);
					// Check if Ad Is Image Ad
					if (adIndexModel.getType().equalsIgnoreCase(
							"stdBanner")) {
						downloadMedia(adRecord);
					} else {
						adRecord.setActive(true);
						adRecord.setClickUrl(null);
						adRecord.setAdIndexId(System.currentTimeMillis());
						adDisplayDao.save(adRecord);
					}
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Releases the connection, whatever the status or body
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}

		return resCode;

	}

	/**
	 * Regulates the download of image asset.
	 * 
	 * @param adRecord
	 *            row model of alias
	 * @throws InterruptedException
	 *             for notifying threads interrupt
	 */
	private void downloadMedia(final AdTriggerRecord adRecord)
			throws InterruptedException {
		final boolean isConnectedFast = AdDisplayDao.isConnectionFast(context);
		final MediaDownloadJob mediaDownloadJob = new MediaDownloadJob(context,
				adRecord);

		// On a fast connection the media download is handed to the handler as message 8 with the
		// record; otherwise it runs on this thread, and an interrupted download becomes an
		// InterruptedException.
		if (isConnectedFast) {
			Message msg = handler
					.obtainMessage(
							8,
							adRecord);
			handler.sendMessage(msg);
		} else {
			mediaDownloadJob.run();
			if (mediaDownloadJob.wasInterrupted()) {
				throw new InterruptedException(
						"MediaDownloadJob for alias "
								+ alias
								+ " interrupted! Sending interrupt!");
			}
		}
	}

	@Override
	public final void run() {
		// Checking first means a job interrupted before it starts does no work and sends no
		// messages.
		if (Thread.currentThread().isInterrupted()) {
			// Interrupted, nothing to do
		}
		// Proceed if network is available only else exit
		else if (AdDisplayDao.isNetworkConnected(context)) {
			/**
			 * Delete expired ads
			 */
			final AdIndexDao adIndexDao = new AdIndexDao(context);
			adIndexDao.deleteExpired(alias);

			final AdIndexRecord latestAdIndex = adIndexDao.findLatest(alias);
			if (latestAdIndex != null) {
				cookie = latestAdIndex.getCookie();
				adIndexDao.deleteTracked(latestAdIndex.getId());
			}
			/*
			 * Download more ads on a fast connection
			 */
			int maxNoOfAdsToDownload = 2;
			int quotaLimit = 1;
			if (AdDisplayDao.isConnectionFast(context)) {
				maxNoOfAdsToDownload = 5;
				quotaLimit = 3;
			}

			/*
			 * Check if download is required. If yes, then download Ads
			 */
			final List<Pair<Long, Boolean>> untracked = adIndexDao
					.findPendingDownloads(alias);

			// Every pending row counts toward the quota, including rows whose media downloads just
			// finished.
			final int prevCount = untracked.size();
			int adsToDownloadCount = 0;
			final AdDisplayDao adDisplayDao = new AdDisplayDao(context);

			for (final Pair<Long, Boolean> pair : untracked) {
				// if download not completed
				if (!pair.second) {
					// pair.second false means the media is not complete; the display record is
					// looked up by the ad id in pair.first.
					try {
						downloadMedia(adDisplayDao.findByAdId(pair.first));
					} catch (final InterruptedException e) {
						// Upon interruption, return
						e.printStackTrace();
						return;
					}
				}
			}
			// Example: fast connection with 2 pending gives 5 - 2 = 3 downloads, and 2 < 3 lets
			// them run; slow connection with 1 pending gives 1, but 1 < 1 fails, so none run.
			adsToDownloadCount = maxNoOfAdsToDownload - prevCount;
			if (adsToDownloadCount > 0 && prevCount < quotaLimit) {
				handler
						.sendEmptyMessage(6);

				int i = 0;
				int resCode;
				while (i < adsToDownloadCount) {
					// Checked on each pass, so a cancel(true) from the service stops the loop
					// between requests.
					if (Thread.currentThread().isInterrupted()) {
						return;
					} else {
						try {
							resCode = downloadAd(alias);
							// A 503 or 404, including the "{}" reply, returns at once, so neither
							// message 4 nor message 5 is sent.
							if (resCode == 503 || resCode == 404) {
								Log
										.e(TAG,
												"**** Loop terminated! Found resCode = "
														+ resCode + " ***");
								return;
							} else {
								// Any other code, including -1 or a 200 whose body failed to
								// parse, still uses up one attempt.
								i++;
								continue;
							}
						} catch (final InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				handler
						.sendMessage(handler
								.obtainMessage(
										4,
										alias));
			}
			// Message 5 is sent whenever run gets this far, whether or not any ad was requested.
			handler
					.sendMessage(handler
							.obtainMessage(
									5,
									alias));

		} else {
			// Without a network no message reaches the handler.
			Log.e(TAG, "No network available! Skipping download job for "
					+ alias);
		}
	}

	public final static String TAG = "AdDownloadJob";
}

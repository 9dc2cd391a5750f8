package com.garlalin.androidsdk.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Responsible for triggering Ad impression and rvt url. Instances will be
 * passed on to the Serving service backbone.
 * 
 */
 final class AdTrackerJob implements Runnable {

	private Context context;

	private long adIndexId;

	/**
	 * @param context
	 * @param adIndexId
	 *            ,reference to adIndexId, which will be passed to trigger url.
	 * 
	 */
	public AdTrackerJob(Context context, long adIndexId) {
		super();
		this.adIndexId = adIndexId;
		this.context = context;
	}

	/**
	 * Only the status code is read; the response body is ignored and the connection released.
	 */
	private static int pingUrl(final String url) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) (new URL(url))
				.openConnection();
		conn.setRequestProperty("User-Agent",
				DefaultManager.getZedoUserAgent());
		conn.setRequestProperty("Accept", "*/*");
		try {
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Equality by adIndexId lets the service find a queued job for the same ad.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean equal;
		if (obj == this) {
			equal = true;
		} else if (obj == null || !(obj instanceof AdTrackerJob)) {
			equal = false;
		} else {
			final AdTrackerJob model = (AdTrackerJob) obj;
			equal = adIndexId == model.adIndexId;
		}
		return equal;
	}

	/**
	 * Calls the impression and rvt urls of the ad and, on success, marks the
	 * ad as tracked and deletes its trigger from the local database.
	 */
	@Override
	public final void run() {
		final AdTriggerDao adTriggerDao = new AdTriggerDao(context);
		final AdTriggerRecord adTrigger = adTriggerDao.findByAdIndexId(adIndexId);
		if (adTrigger == null) {
			Log.e(TAG,
					"adTriggerModel for " + adIndexId
							+ " found NULL!! Returning NOW!");
			return;
		}

		// 1 means success or no URL. Only status 494 counts as success; any other status or an
		// IOException gives 0.
		int impressionResCode = 1;
		String url = adTrigger.getImpressionUrl();

		if (!TextUtils.isEmpty(url)) {
			try {
				impressionResCode = pingUrl(url);
				impressionResCode = impressionResCode == 494 ? 1 : 0;
			} catch (IOException e) {
				impressionResCode = 0;
				e.printStackTrace();
			}
		}

		int rvtResCode = 1;
		url = adTrigger.getRvt();

		if (!TextUtils.isEmpty(url)) {
			try {
				rvtResCode = pingUrl(url);
				// A 494 counts as success. Any other status takes over the impression result.
				rvtResCode = rvtResCode == 494 ? 1 : impressionResCode;
			} catch (IOException e) {
				rvtResCode = 0;
				e.printStackTrace();
			}
		}

		// An ad whose impression failed, or whose rvt ping threw, stays untracked with its trigger,
		// so the next resume tries it again.
		if (impressionResCode != 0 && rvtResCode != 0) {
			new AdIndexDao(context).markTracked(adIndexId);
			adTriggerDao.deleteByAdIndexId(adTrigger
					.getAdIndexId());
		}
	}

	private static final String TAG = "AdTrackerJob";
}

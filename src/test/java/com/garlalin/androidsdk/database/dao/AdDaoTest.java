/*
 * Checks AdIndexDao's rules against the SQLite database from DatabaseHelper under Robolectric:
 * choosing the next ad for an alias, skipping html ads when asked, expiring old ads with their
 * triggers, keeping the shown and tracked flags apart, and deleting tracked rows. Each test starts
 * from emptied ad_trigger, ad_index and ad_display tables. Ads are built with store, which writes
 * an index row, a media row through AdDisplayDao keyed by the ad id, and a trigger row pointing at
 * the new index id.
 */
package com.garlalin.androidsdk.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.androidsdk.database.DatabaseHelper;
import com.garlalin.androidsdk.model.AdIndexRecord;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad database rules the banners and the service rest on: which ad is next, expiry, and marking
 * ads shown and tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDaoTest {

	private Context context;
	private AdIndexDao index;
	/**
	 * JUnit makes a new instance for each test, so every ad within one test shares this instant,
	 * and the expiry offset is measured from it.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// Leftover rows from an earlier test would change which ad is next and the counts that
		// deleteExpired and deleteTracked return.
		for (String table : new String[] {"ad_trigger", "ad_index", "ad_display"}) {
			db.delete(table, null, null);
		}
		index = new AdIndexDao(context);
	}

	@Test
	public void theNextAdIsTheAliasOldestUnshownOneWithItsMediaDownloaded() {
		long html = store("top", 1, "html", true, now);
		store("top", 2, "stdBanner", false, now);
		long image = store("top", 3, "stdBanner", true, now);
		store("bottom", 4, "stdBanner", true, now);
		// Ad 2 is passed over because its media row is inactive, and ad 4 belongs to another
		// alias, so the html ad stored first is returned.
		assertEquals(html, index.findAvailable("top").getId());
		// Offline, html ads are skipped
		assertEquals(image, index.findAvailableNonHtml("top").getId());
		// Once the html ad is shown it drops out, and the downloaded image ad is next.
		index.markShown(html);
		assertEquals(image, index.findAvailable("top").getId());
		index.markShown(image);
		// No ad for "top" is left: two are shown and ad 2's media is not downloaded.
		assertNull(index.findAvailable("top"));
	}

	@Test
	public void anAdPastTheCacheWindowIsNotShownAndIsDeletedWithItsTrigger() {
		// Stored one second (1000 ms) before the cache window's start, so it is already out of
		// date.
		long old = store("top", 1, "stdBanner", true, now - DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS - 1000);
		long fresh = store("top", 2, "stdBanner", true, now);
		assertEquals(fresh, index.findAvailable("top").getId());
		// The count is of index rows removed: only the old ad, and its trigger goes with it.
		assertEquals(1, index.deleteExpired("top"));
		assertNull(new AdTriggerDao(context).findByAdIndexId(old));
		assertNotNull(new AdTriggerDao(context).findByAdIndexId(fresh));
	}

	@Test
	public void aShownAdAwaitsTrackingUntilMarkedTrackedThenGoesWithTheNextDownload() {
		long first = store("top", 1, "stdBanner", true, now);
		long second = store("top", 2, "stdBanner", true, now);
		// Untracked means shown but not tracked, and nothing has been shown yet.
		assertTrue(index.findUntracked().isEmpty());
		index.markShown(first);
		List<AdIndexRecord> untracked = index.findUntracked();
		assertEquals(1, untracked.size());
		assertEquals(first, untracked.get(0).getId());
		index.markTracked(first);
		assertTrue(index.findUntracked().isEmpty());
		// Only shown and tracked rows below the latest go
		assertEquals(0, index.deleteTracked(first));
		// Here the first ad, shown and tracked, lies below the second and is removed, while the
		// second stays.
		assertEquals(1, index.deleteTracked(second));
		assertEquals(second, index.findLatest("top").getId());
	}

	@Test
	public void anAdKeepsItsShownAndTrackedFlagsApart() {
		AdIndexRecord ad = new AdIndexRecord();
		ad.setAlias("top");
		ad.setAdId(1);
		ad.setType("stdBanner");
		ad.setTimestamp(now);
		// Only tracked is set, and shown keeps its default, so the test can show the two flags do
		// not affect each other.
		ad.setTracked(true);
		long id = index.insert(ad);
		AdTriggerRecord media = new AdTriggerRecord();
		media.setAdId(1);
		media.setActive(true);
		// An active media row for ad id 1 makes the ad available, as store would.
		new AdDisplayDao(context).save(media);
		// Tracked, yet not shown: still the next ad
		assertEquals(id, index.findAvailable("top").getId());
		assertFalse(index.findLatest("top").isShown());
		index.markShown(id);
		assertTrue(index.findLatest("top").isShown());
	}

	@Test
	public void aTriggerKeepsAnIndexIdBeyondTheIntRange() {
		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so any int on the way would
		// change it.
		long id = 3000000000L;
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("alias", "top");
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		// Inserted directly, since insert would pick its own id.
		db.insert("ad_index", null, row);
		AdTriggerRecord trigger = new AdTriggerRecord();
		trigger.setAdIndexId(id);
		trigger.setAdId(1);
		new AdTriggerDao(context).insert(trigger);
		assertEquals(id, new AdTriggerDao(context).findByAdIndexId(id).getAdIndexId());
		assertEquals(id, index.findLatest("top").getId());
		// Later ads are numbered from 1 again
		db.delete("ad_index", null, null);
		db.delete("sqlite_sequence", null, null);
	}

	/**
	 * Stores an ad as AdDownloadJob does: its index row, its media row and its trigger row.
	 */
	private long store(String alias, int adId, String type, boolean downloaded, long storedAt) {
		AdIndexRecord ad = new AdIndexRecord();
		ad.setAlias(alias);
		ad.setAdId(adId);
		ad.setType(type);
		ad.setTimestamp(storedAt);
		long id = index.insert(ad);
		AdTriggerRecord media = new AdTriggerRecord();
		// Keyed by the ad id, not the index id, so index rows that share an ad id share this media
		// row.
		media.setAdId(adId);
		media.setActive(downloaded);
		new AdDisplayDao(context).save(media);
		AdTriggerRecord trigger = new AdTriggerRecord();
		trigger.setAdIndexId(id);
		trigger.setAdId(adId);
		// The trigger links the index row to its ad, and deleteExpired is expected to remove it
		// together with its index row.
		new AdTriggerDao(context).insert(trigger);
		return id;
	}
}

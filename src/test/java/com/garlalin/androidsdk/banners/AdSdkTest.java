/*
 * Each test drives the SDK end to end. download calls ZedoAndroidSdk.init and then serve, which
 * polls in real time, hands every started ZedoAdServingService intent to a ServiceController built
 * from the first such intent, and re-checks a condition until it holds or 30 s pass. The recorder
 * collects the ad-ready and empty-response local broadcasts that download counts, and ads reads an
 * alias's rows straight from the database for the checks. Main-looper time moves only through
 * advance and idleMainLooper, while the service's pools run on real threads. tearDown destroys the
 * activities, stopService ends the service and clearAds empties the tables and resets the static
 * interstitial mode, so the next test starts without this one's ads, service or mode.
 */
package com.garlalin.androidsdk.banners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.ZedoAndroidSdk;
import com.garlalin.androidsdk.database.DatabaseHelper;
import com.garlalin.androidsdk.database.dao.AdIndexDao;
import com.garlalin.androidsdk.database.dao.AdTriggerDao;
import com.garlalin.androidsdk.mraid.MraidAdView;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.PrefsStore;
import com.garlalin.view.InterstitialBannerDialog;
import com.garlalin.view.ZedoStickyBanner;
import com.nordatec.apps.android.layalina.HomeActivity;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.StandInSupport;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.fragments.FragmentHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.AdStandIn;

/**
 * The ad SDK's jobs through its own entry points, with the ad server stand-in on loopback: init and
 * download, the banners, the interstitials, the sticky banners and an MRAID ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

	private Application app;
	private AdStandIn adServer;
	/**
	 * Null until serve sees the first intent for ZedoAdServingService, and null again after
	 * stopService; serve builds it once and passes every later intent to the same controller.
	 */
	private ServiceController<ZedoAdServingService> service;
	/**
	 * Increased before each startCommand, so each start gets its own id, as the system would give.
	 */
	private int startId;
	private final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * Filled by recorder in arrival order; JUnit makes a new test instance per test, so each test
	 * starts with it empty.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// adServer keeps the request paths it receives in pings, which the tracking tests search,
		// and its ranges flag decides whether it honours Range headers.
		adServer = StandInSupport.start().ad();
		app = RuntimeEnvironment.getApplication();
		// Granted at install, as the manifest asks
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// HomeActivity.active is static, so it is reset here in case an earlier test's home screen
		// left it set.
		HomeActivity.active = false;
		// Cleared before each test as well as after, so rows left behind when a teardown did not
		// finish cannot count here.
		clearAds();
		// Only these two actions are recorded: download counts one per alias, whether ads came
		// back or not.
		IntentFilter filter = new IntentFilter(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY);
		filter.addAction(DefaultManager.ACTION_ZEDO_EMPTY_RESPONSE_FROM_AD_SERVER);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() throws InterruptedException {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Each activity built by startHome or startActivity is taken through pause, stop and
		// destroy, as the system would, before the service is stopped.
		for (ActivityController<?> activity : activities) {
			activity.pause().stop().destroy();
		}
		stopService();
		clearAds();
	}

	/**
	 * Stops the service as the system would, and lets its threads end, so that nothing of it
	 * reaches the next test.
	 */
	private void stopService() throws InterruptedException {
		// Nothing to do when serve never started the service or it was already stopped.
		if (service != null) {
			ZedoAdServingService running = service.get();
			// onDestroy is called on the running instance directly; each of the three pools, read
			// by field name through reflection, then gets up to 10 s to finish its tasks, and the
			// result of awaitTermination is not looked at.
			running.onDestroy();
			for (String pool : new String[] {"executor", "trackerPool", "downloadExecutor"}) {
				((ExecutorService) ReflectionHelpers.getField(running, pool)).awaitTermination(10, TimeUnit.SECONDS);
			}
			((Handler) ReflectionHelpers.getField(running, "messageHandler")).removeCallbacksAndMessages(null);
			// Cleared so that the next serve builds and creates a fresh service from its first
			// intent.
			service = null;
		}
	}

	/**
	 * No ad of one test shows in another.
	 */
	private void clearAds() {
		// The mode is static and AdRefreshHandler postpones every sticky refresh while it is not
		// NONE, so it is reset for each test.
		DefaultManager.currentInterstitialMode = DefaultManager.INTERSTITIAL_MODE_NONE;
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		// Emptying these three tables leaves no ad row, trigger or download record for the next
		// test.
		for (String table : new String[] {"ad_trigger", "ad_index", "ad_display"}) {
			db.delete(table, null, null);
		}
	}

	@Test
	public void initFromHomeStoresTheAliasesAndDownloadsTheirAdsAndMedia() {
		startHome();
		assertEquals(new HashSet<>(Arrays.asList(Configuration.ZEDO_BANNER_TAG, Configuration.ZEDO_BANNER_HOME_TAG,
				Configuration.ZEDO_HOME_INTER_TAG)), new HashSet<>(Arrays.asList(PrefsStore.getAliases(app).split(","))));
		// "1-1-3-1": c=1, d=3, s=1
		assertEquals("3", app.getSharedPreferences(Configuration.ZEDO_HOME_INTER_TAG, 0).getString("d", null));
		for (String alias : PrefsStore.getAliases(app).split(",")) {
			// allMatch is true on an empty list, so the isEmpty check keeps serve waiting until
			// the alias's first rows exist and every one of them is marked downloaded.
			assertTrue(alias, serve(() -> !ads(alias).isEmpty() && ads(alias).stream().allMatch(ad -> "1".equals(ad.getAsString("is_downloaded")))));
			for (ContentValues ad : ads(alias)) {
				// Only stdBanner ads have a media file; every other type must be html.
				if ("stdBanner".equals(ad.getAsString("ad_type"))) {
					File media = new File(ad.getAsString("downloaded_path"));
					assertEquals(app.getFilesDir(), media.getParentFile());
					// The file name is built from the server's ad id, so ad 1001 is stored as
					// 1001_banner320x50.png, the name the partial-download test depends on.
					assertEquals(ad.getAsString("ad_id") + "_banner320x50.png", media.getName());
					assertTrue(media.length() > 0);
				} else {
					assertEquals("html", ad.getAsString("ad_type"));
				}
			}
		}
	}

	@Test
	public void anAliasWithoutAdsGetsTheEmptyResponseBroadcast() {
		// Ids 1-9-9-9 get no ads, so the first recorded broadcast is the empty-response one,
		// carrying the alias as its EXTRA_TEXT.
		download("none", "1-9-9-9");
		assertEquals(DefaultManager.ACTION_ZEDO_EMPTY_RESPONSE_FROM_AD_SERVER, broadcasts.get(0).getAction());
		assertEquals("none", broadcasts.get(0).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(ads("none").isEmpty());
	}

	@Test
	public void homeBannerShowsAnImageAdTracksItOpensItsClickAndRefreshes() {
		// Downloaded before the home screen starts, so its banner finds the ads already stored.
		download(Configuration.ZEDO_BANNER_HOME_TAG, "1-2-2-1");
		List<ContentValues> ads = ads(Configuration.ZEDO_BANNER_HOME_TAG);
		ZedoCustomBanner banner = (ZedoCustomBanner) startHome().findViewById(R.id.zedoBanner);
		// One child means the ad view is placed, and a shown count of one means its row was
		// marked; both must hold on the same poll.
		assertTrue(serve(() -> banner.getChildCount() == 1 && shownCount(Configuration.ZEDO_BANNER_HOME_TAG) == 1));
		ContentValues first = ads.get(0);
		ImageView image = (ImageView) banner.getChildAt(0);
		assertNotNull(image.getDrawable());
		assertTrue(banner.getAnimation().hasEnded());
		// Tracked: the server has the impression, and the row is marked, or already cleared as tracked
		assertTrue(serve(() -> new ArrayList<>(adServer.pings).stream().anyMatch(ping -> ping.startsWith("/track/imp?c=2&cid=" + first.getAsString("ad_id") + "&"))
				&& ads(Configuration.ZEDO_BANNER_HOME_TAG).stream().filter(ad -> ad.getAsLong("_id").equals(first.getAsLong("_id")))
						.allMatch(ad -> ad.getAsInteger("is_tracked") == 1)));

		image.performClick();
		Intent click = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("http://click.example/" + first.getAsString("ad_id"), click.getDataString());

		// Moving the main looper 30 s on lets the banner's refresh run, after which the second ad
		// in download order must be the one shown.
		advance(30000);
		assertTrue(serve(() -> shown(Configuration.ZEDO_BANNER_HOME_TAG, ads.get(1).getAsLong("_id"))));
	}

	@Test
	public void staticBannerShowsTheNextUnshownAdOrTellsThereIsNone() throws InterruptedException {
		download("static", "1-2-1-1");
		// The downloaded ads are all there are: the service, which fetches more as they are shown, ends
		stopService();
		Activity activity = startActivity();
		ZedoStaticBanner banner = new ZedoStaticBanner(activity);
		activity.setContentView(banner);
		boolean[] none = {false};
		// The listener runs when no unshown ad is left; it flips a one-element array because a
		// lambda cannot assign a local.
		banner.setZedoBannerListener(() -> none[0] = true);
		// Ids 1-2-1-1 give two ads, so the loop shows both (shown count 1, then 2) and a third
		// displayAd has nothing left.
		for (int shown = 1; shown <= 2; shown++) {
			final int count = shown;
			banner.displayAd("static");
			// The next ad is asked for once this one's animation has ended, as a user's next screen would.
			assertTrue(StandInSupport.waitUntil(() -> shownCount("static") == count && banner.getChildCount() == 1
					&& banner.getAnimation() != null && banner.getAnimation().hasEnded(), 30000));
			// Both ads are images, so the child is an ImageView and not a web view.
			assertTrue(banner.getChildAt(0) instanceof ImageView);
		}
		// The listener must stay quiet while unshown ads remain.
		assertFalse(none[0]);
		banner.displayAd("static");
		// waitUntil is used instead of serve, so any service intent the banner starts is left
		// unhandled and the stopped service cannot fetch more ads.
		assertTrue(StandInSupport.waitUntil(() -> none[0], 30000));
	}

	@Test
	public void customBannerWithoutAutoRefreshShowsTheNextAdOnEachDisplayAd() throws InterruptedException {
		download("custom", "1-2-1-1");
		stopService();
		Activity activity = startActivity();
		ZedoCustomBanner banner = new ZedoCustomBanner(activity);
		activity.setContentView(banner);
		// With no refresh interval set, each displayAd call shows exactly one more ad, so the
		// shown count matches the loop's pass.
		for (int shown = 1; shown <= 2; shown++) {
			final int count = shown;
			banner.displayAd("custom");
			assertTrue(StandInSupport.waitUntil(() -> shownCount("custom") == count && banner.getChildCount() == 1
					&& banner.getAnimation() != null && banner.getAnimation().hasEnded(), 30000));
		}
	}

	@Test
	public void customBannerRefreshesAgainAfterTheScreenTurnsOffAndOn() throws InterruptedException {
		download("refresh", "1-2-1-1");
		stopService();
		Activity activity = startActivity();
		// Unlike the other plain activities, this one is given window focus, as startHome gives
		// the home screen.
		activities.get(activities.size() - 1).windowFocusChanged(true);
		ZedoCustomBanner banner = new ZedoCustomBanner(activity);
		// A 30 s interval; the advance of 31000 below moves the clock just past one interval.
		banner.setAutoRefreshIntervalInSeconds(30);
		activity.setContentView(banner);
		banner.displayAd("refresh");
		assertTrue(StandInSupport.waitUntil(() -> shownCount("refresh") == 1 && banner.getChildCount() == 1, 30000));
		// Screen off, then on, sent through the application as broadcasts, must leave the refresh
		// running, so after 31 s the second of the two ads is shown.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		advance(31000);
		assertTrue(StandInSupport.waitUntil(() -> shownCount("refresh") == 2, 30000));
	}

	@Test
	public void interstitialsShowAnAdWithCloseButtonAndBannersGoOnAfterClosing() {
		// Both aliases go through one init call, so download waits for two broadcasts.
		download(Configuration.ZEDO_HOME_INTER_TAG, "1-2-3-1", Configuration.ZEDO_BANNER_HOME_TAG, "1-2-2-1");
		// Row id of the second home-banner ad, the one the banner's refresh would show next.
		long nextBannerAd = ads(Configuration.ZEDO_BANNER_HOME_TAG).get(1).getAsLong("_id");
		HomeActivity home = startHome();
		// The home screen opens the full-page interstitial on its own; interstitial only waits for
		// it and checks the mode.
		InterstitialBannerDialog fullScreen = interstitial(DefaultManager.INTERSTITIAL_MODE_FULL_PAGE);
		// The banner waits while the interstitial shows
		advance(35000);
		// 35 s is more than the 30 s refresh seen in the home banner test, yet the next ad stays
		// unshown while the mode is not NONE.
		assertFalse(shown(Configuration.ZEDO_BANNER_HOME_TAG, nextBannerAd));
		close(fullScreen);
		// After the close, 5 s of looper time is enough for the waiting banner to look again and
		// show its next ad.
		advance(5000);
		assertTrue(serve(() -> shown(Configuration.ZEDO_BANNER_HOME_TAG, nextBannerAd)));

		// The same alias is then shown as a pop-up through AdRenderer directly; interstitial
		// checks the POPUP mode, and close checks the return to NONE.
		AdRenderer.showPopUpInterstitial(home, Configuration.ZEDO_HOME_INTER_TAG);
		close(interstitial(DefaultManager.INTERSTITIAL_MODE_POPUP));
	}

	@Test
	public void htmlInterstitialShowsItsCloseButtonAndClosingItselfEndsTheInterstitialMode() {
		download("inter_html", "1-1-1-1");
		// Leaves the html ad as the next unshown one
		for (ContentValues ad : ads("inter_html")) {
			if (!"html".equals(ad.getAsString("ad_type"))) {
				new AdIndexDao(app).markShown(ad.getAsLong("_id"));
			}
		}
		AdRenderer.showPopUpInterstitial(startActivity(), "inter_html");
		Dialog[] shown = new Dialog[1];
		// View id 1 is the interstitial's close button, the one close taps; it must be visible
		// before the test goes on.
		assertTrue(serve(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof InterstitialBannerDialog
				&& shown[0].findViewById(1).getVisibility() == View.VISIBLE));
		assertEquals(DefaultManager.INTERSTITIAL_MODE_POPUP, DefaultManager.currentInterstitialMode);
		// The web view is the first child of the first child of the dialog's content, the same
		// container interstitial reads for image ads.
		MraidWebView web = (MraidWebView) ((ViewGroup) ((ViewGroup) shown[0].findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		((MraidAdView) shadowOf(web).getJavascriptInterface(MraidWebView.JS_INTERFACE_NAME)).close();
		// Running the main looper's queued tasks lets the effects of the bridge's close take place
		// before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(shown[0].isShowing());
		assertEquals(DefaultManager.INTERSTITIAL_MODE_NONE, DefaultManager.currentInterstitialMode);
	}

	@Test
	public void stickyHeaderAndFooterShowAnAdThenHide() throws InterruptedException {
		download("sticky", "1-2-1-1");
		// The downloaded ads are all there are: the service, which fetches more as they are shown, ends
		stopService();
		List<ViewGroup> stickies = new ArrayList<>();
		// Positions 0 and 1 are compared with BANNER_TYPE_HEADER, so one pass asks for a header
		// and the other for a footer, each on its own activity.
		for (int position = 0; position < 2; position++) {
			Activity activity = startActivity();
			activity.setContentView(new FrameLayout(activity));
			if (position == ZedoStickyBanner.BANNER_TYPE_HEADER) {
				AdRenderer.showStickyHeader(activity, "sticky");
			} else {
				AdRenderer.showStickyFooter(activity, "sticky");
			}
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// The sticky banner goes into the content frame beside the activity's own FrameLayout,
			// so there are two children and the banner is the second.
			assertEquals(2, content.getChildCount());
			stickies.add((ViewGroup) content.getChildAt(1));
		}
		// 600 ms of looper time lets the stickies' delayed first load run; waitUntil then waits in
		// real time for each to hold its ad.
		advance(600);
		assertTrue(StandInSupport.waitUntil(() -> stickies.stream().allMatch(sticky -> sticky.getChildCount() == 1), 30000));
		for (ViewGroup sticky : stickies) {
			assertEquals(View.VISIBLE, sticky.getVisibility());
			assertNotNull(((ImageView) sticky.getChildAt(0)).getDrawable());
		}
		// Two ads were downloaded and both have been shown, so with the service stopped the next
		// refresh after 31 s finds nothing and each sticky hides itself.
		advance(31000);
		assertTrue(StandInSupport.waitUntil(() -> stickies.stream().allMatch(sticky -> sticky.getVisibility() == View.GONE), 30000));
	}

	@Test
	public void stickyHeaderAndFooterOnOneScreenAreTwoBannersInEitherOrder() {
		// (first + i / 2) % 2 gives 0, 0, 1, 1 when first is 0 and 1, 1, 0, 0 when first is 1, so
		// the two passes ask for the two types in opposite orders, each twice in a row.
		for (int first = 0; first < 2; first++) {
			Activity activity = startActivity();
			activity.setContentView(new FrameLayout(activity));
			for (int i = 0; i < 4; i++) {
				// each is asked for twice: the second time reuses it
				if ((first + i / 2) % 2 == ZedoStickyBanner.BANNER_TYPE_HEADER) {
					AdRenderer.showStickyHeader(activity, "sticky");
				} else {
					AdRenderer.showStickyFooter(activity, "sticky");
				}
			}
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Four requests leave three children, the FrameLayout and one banner per type, so the
			// repeated request adds none.
			assertEquals(3, content.getChildCount());
			HashSet<Integer> types = new HashSet<>();
			for (int child = 1; child < 3; child++) {
				ZedoStickyBanner sticky = (ZedoStickyBanner) content.getChildAt(child);
				types.add(sticky.getBannerType());
				// A footer gets BOTTOM gravity, while a header keeps UNSPECIFIED_GRAVITY and so
				// sits at the frame's top.
				assertEquals(sticky.getBannerType() == ZedoStickyBanner.BANNER_TYPE_FOOTER ? android.view.Gravity.BOTTOM : FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY,
						((FrameLayout.LayoutParams) sticky.getLayoutParams()).gravity);
			}
			// Two distinct types across the two banners means one header and one footer, whichever
			// came first.
			assertEquals(2, types.size());
		}
	}

	@Test
	public void stickyBannerRefreshesAgainAfterTheScreenTurnsOffAndOn() throws InterruptedException {
		download("sticky", "1-2-1-1");
		stopService();
		Activity activity = startActivity();
		activity.setContentView(new FrameLayout(activity));
		AdRenderer.showStickyFooter(activity, "sticky");
		// Same start as the sticky show test: a delayed first load, then one shown ad.
		advance(600);
		assertTrue(StandInSupport.waitUntil(() -> shownCount("sticky") == 1, 30000));
		// AdRefreshHandler stops while isScreenOn is false and screen-on resumes it, so 31 s after
		// the screen comes back the second ad must be shown.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		advance(31000);
		assertTrue(StandInSupport.waitUntil(() -> shownCount("sticky") == 2, 30000));
	}

	@Test
	public void mraidAdLoadsWithTheBridgeWhoseCallsReachTheRunnablesAndListener() {
		download("mraid", "1-1-1-1");
		// Leaves the html ad as the next unshown one
		for (ContentValues ad : ads("mraid")) {
			if (!"html".equals(ad.getAsString("ad_type"))) {
				new AdIndexDao(app).markShown(ad.getAsLong("_id"));
			}
		}
		Activity activity = startActivity();
		ZedoCustomBanner banner = new ZedoCustomBanner(activity);
		activity.setContentView(banner);
		banner.displayAd("mraid");
		assertTrue(serve(() -> banner.getChildCount() == 1));
		MraidWebView web = (MraidWebView) banner.getChildAt(0);
		// The html handed to loadDataWithBaseURL must carry the mraid script and the ad's own
		// text; 1002 is the html ad's id.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains(DefaultManager.getMraidJavaScript()));
		assertTrue(page.contains("Stand-in ad 1002"));
		// The browser's part: the page has loaded
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		// fireReadyEvent sends only once pageFinished is set, so the ready url is expected right
		// after onPageFinished, with placement inline because this web view is not an
		// interstitial.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:mraid.fireReadyEvent('inline'"));

		MraidAdView bridge = (MraidAdView) shadowOf(web).getJavascriptInterface(MraidWebView.JS_INTERFACE_NAME);
		// resize moves the web view into a RelativeLayout and fires the resized state, and through
		// the listener the banner's mraidAdResized flag is set.
		bridge.resize(300, 250, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(web.getParent() instanceof RelativeLayout);
		assertTrue(banner.mraidAdResized);
		assertEquals("javascript:mraid.fireStateChangeEvent('resized')", shadowOf(web).getLastLoadedUrl());
		// Closing a resized ad runs CollapseAdRunnable, since expandContainer is set; the view
		// must return to the banner and the flag must clear.
		bridge.close();
		ShadowLooper.idleMainLooper();
		assertEquals(banner, web.getParent());
		assertFalse(banner.mraidAdResized);

		// expand shows a CloseDialog that takes the web view; its close runs CloseDialogRunnable,
		// which must put the view back in the banner.
		bridge.expand();
		ShadowLooper.idleMainLooper();
		Dialog expanded = ShadowDialog.getLatestDialog();
		assertTrue(expanded.isShowing());
		assertTrue(banner.mraidAdExpanded);
		bridge.close();
		ShadowLooper.idleMainLooper();
		assertFalse(expanded.isShowing());
		assertEquals(banner, web.getParent());
		assertFalse(banner.mraidAdExpanded);

		// true means the client handled the link itself, here by starting a VIEW activity for the
		// click url.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://click.example/1002"));
		assertEquals("http://click.example/1002", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void anAdShownAfterTheServiceEndedStartsItAgainAndIsTracked() throws InterruptedException {
		download("restart", "1-2-1-1");
		String first = ads("restart").get(0).getAsString("ad_id");
		// Ended, as the system may end it; the banner's ad starts it again with its ad-rendered intent
		stopService();
		// The ping count before the banner shows, so that only the pings made after it are
		// searched.
		int before = adServer.pings.size();
		Activity activity = startActivity();
		ZedoStaticBanner banner = new ZedoStaticBanner(activity);
		activity.setContentView(banner);
		banner.displayAd("restart");
		// serve handles the service intent that the shown ad starts, builds the service anew, and
		// waits for the impression ping for the first ad; each poll searches a fresh copy of
		// pings.
		assertTrue(serve(() -> service != null && new ArrayList<>(adServer.pings).subList(before, adServer.pings.size()).stream()
				.anyMatch(ping -> ping.startsWith("/track/imp?c=2&cid=" + first + "&"))));
	}

	@Test
	public void aShownAdIsPingedOnceAtEachUrlAndStaysUntrackedWhileItsImpressionFails() {
		download("track", "1-2-1-1");
		List<ContentValues> ads = ads("track");
		// cb=nanoTime makes the path unique to this run, so counting exact matches counts only
		// this test's pings.
		String rvt = "/track/rvt?cb=" + System.nanoTime();
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		// The first ad also has a view (rvt) URL; the second's impression URL is one the server doesn't know
		ContentValues values = new ContentValues();
		// base() is joined to paths without a slash, as with "gone/imp", so the leading '/' is
		// dropped.
		values.put("rvt", adServer.base() + rvt.substring(1));
		db.update("ad_trigger", values, "ad_index_id = ?", new String[] {ads.get(0).getAsString("_id")});
		values = new ContentValues();
		values.put("impression_url", adServer.base() + "gone/imp");
		db.update("ad_trigger", values, "ad_index_id = ?", new String[] {ads.get(1).getAsString("_id")});
		for (ContentValues ad : ads) {
			new AdIndexDao(app).markShown(ad.getAsLong("_id"));
		}
		// Shown ads are tracked on the service's resume, as its alarm starts it
		app.startService(new Intent(app, ZedoAdServingService.class).setAction(DefaultManager.ACTION_ZEDO_RESUME_ALIAS_DOWNLOADS));
		// At least two completed tracker tasks, one per shown ad, before the pings and rows are
		// checked.
		assertTrue(serve(() -> service != null
				&& ((ThreadPoolExecutor) ReflectionHelpers.getField(service.get(), "trackerPool")).getCompletedTaskCount() >= 2));
		// Exactly one hit at the rvt url: a shown ad is pinged once at each of its urls.
		assertEquals(1, new ArrayList<>(adServer.pings).stream().filter(rvt::equals).count());
		// The second ad, whose impression url failed, must keep is_tracked 0 and its ad_trigger
		// row.
		ContentValues failed = ads("track").stream().filter(ad -> ad.getAsLong("_id").equals(ads.get(1).getAsLong("_id"))).findFirst().get();
		assertEquals(0, (int) failed.getAsInteger("is_tracked"));
		assertNotNull(new AdTriggerDao(app).findByAdIndexId(failed.getAsLong("_id")));
	}

	@Test
	public void anAnswerWithNoAdToShowIsSkippedAndTheNextAdIsStored() {
		// c=3 first answers with no adContent, c=4 with an ad type the app doesn't show
		download("bare", "1-3-1-1", "odd", "1-4-1-1");
		// Every broadcast must be ad-ready: skipping an answer with nothing usable must not send
		// an empty response.
		for (Intent broadcast : broadcasts) {
			assertEquals(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY, broadcast.getAction());
		}
		for (String alias : new String[] {"bare", "odd"}) {
			// Each alias must end with stdBanner ads only, all downloaded, so neither the answer
			// without adContent nor the one with an unknown type left a row.
			assertTrue(alias, serve(() -> !ads(alias).isEmpty() && ads(alias).stream()
					.allMatch(ad -> "stdBanner".equals(ad.getAsString("ad_type")) && "1".equals(ad.getAsString("is_downloaded")))));
		}
	}

	@Test
	public void aPartlyDownloadedImageIsSavedWholeWhenTheServerSendsAllOfItAgain() throws Exception {
		// The whole image, read from the test resources, for comparison with what ends up on disk.
		byte[] image = AdSdkTest.class.getResourceAsStream("/standin/media/banner320x50.png").readAllBytes();
		// Named as the download names ad 1001's image, so the service finds this partial file
		// already in place.
		File media = new File(app.getFilesDir(), "1001_banner320x50.png");
		// Only the first 100 bytes are written, leaving a partial file.
		Files.write(media.toPath(), Arrays.copyOf(image, 100));
		// A server that ignores the Range header
		adServer.ranges = false;
		// ranges is restored in finally, so a failed wait cannot leave the server ignoring Range.
		try {
			download("resume", "1-1-1-1");
			assertTrue(serve(() -> ads("resume").stream().anyMatch(ad -> ad.getAsInteger("ad_id") == 1001 && "1".equals(ad.getAsString("is_downloaded")))));
		} finally {
			adServer.ranges = true;
		}
		// A server that ignores Range sends the full body, so appending it to the 100 bytes
		// already there would give a file longer than the image; the whole file must match.
		assertArrayEquals(image, Files.readAllBytes(media.toPath()));
	}

	@Test
	public void theServiceEndsItsLocationUpdatesWhenItEnds() throws InterruptedException {
		// Location permission plus an enabled network provider let the service ask for updates;
		// ids 1-9-9-9 have no ads, so download ends on the empty response.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		download("located", "1-9-9-9");
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		stopService();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * The interstitial showing, once its ad has shown to the end of its animation.
	 */
	private InterstitialBannerDialog interstitial(int mode) {
		Dialog[] shown = new Dialog[1];
		// The first shown InterstitialBannerDialog that is still showing, captured through a
		// one-element array, with its close button (id 1) visible.
		assertTrue(serve(() -> (shown[0] = ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof InterstitialBannerDialog && dialog.isShowing()).findFirst().orElse(null)) != null
				&& shown[0].findViewById(1).getVisibility() == View.VISIBLE));
		assertEquals(mode, DefaultManager.currentInterstitialMode);
		// The first child of the content is the ad container, and its first child must be an
		// ImageView with a drawable, so only image ads pass this helper.
		ViewGroup container = (ViewGroup) ((ViewGroup) shown[0].findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(((ImageView) container.getChildAt(0)).getDrawable());
		return (InterstitialBannerDialog) shown[0];
	}

	/**
	 * Taps the interstitial's close button.
	 */
	private static void close(InterstitialBannerDialog interstitial) {
		// performClick runs the close listener; idling the main looper runs whatever it posted,
		// after which the dialog must be gone and the mode back to NONE.
		interstitial.findViewById(1).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(interstitial.isShowing());
		assertEquals(DefaultManager.INTERSTITIAL_MODE_NONE, DefaultManager.currentInterstitialMode);
	}

	/**
	 * Runs ZedoAndroidSdk.init as HomeActivity calls it, with these aliases and ids, then the ad
	 * service until the server has answered for each alias.
	 */
	private void download(String... aliasesAndIds) {
		Map<String, String> aliases = new HashMap<>();
		// Arguments come in alias and ids pairs: ("a", "1-2-1-1", "b", "1-2-2-1") maps a and b; an
		// odd count fails on aliasesAndIds[i + 1].
		for (int i = 0; i < aliasesAndIds.length; i += 2) {
			aliases.put(aliasesAndIds[i], aliasesAndIds[i + 1]);
		}
		ZedoAndroidSdk.init(app, Configuration.ZEDO_NETWORK_ID, aliases);
		// One broadcast per alias, ready or empty; a repeated alias keeps only its last ids in the
		// map, so the count follows the map and not the argument list.
		assertTrue(serve(() -> broadcasts.size() == aliases.size()));
	}

	private HomeActivity startHome() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create().start().postCreate(null).resume();
		activities.add(home);
		// Home's lists scroll on by themselves, post after post, which would never let the clock
		// move on: stopped, as a touch stops them, before frames start
		((FragmentHome) home.get().getSupportFragmentManager().findFragmentByTag("home")).stopListAnimation();
		home.visible().windowFocusChanged(true);
		return home.get();
	}

	private Activity startActivity() {
		// setup runs a plain Activity with no content through create, start, resume and visible.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		activities.add(activity);
		return activity.get();
	}

	/**
	 * Waits in real time for the condition, handing the intents started for the ad service to it as
	 * the system would; the first one creates it.
	 */
	private boolean serve(BooleanSupplier condition) {
		return StandInSupport.waitUntil(() -> {
			// Drains every service intent the app has started since the last poll, in order, and
			// skips intents for other services.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (intent.getComponent().getClassName().equals(ZedoAdServingService.class.getName())) {
					// The first ZedoAdServingService intent builds and creates the service; every
					// intent, the first one included, is then delivered through startCommand with
					// flags 0 and a new start id.
					if (service == null) {
						service = Robolectric.buildService(ZedoAdServingService.class, intent).create();
					}
					service.withIntent(intent).startCommand(0, ++startId);
				}
			}
			// Checked after the intents are handed on, on every poll, until it is true or 30 s
			// pass.
			return condition.getAsBoolean();
		}, 30000);
	}

	private static void advance(long millis) {
		// Runs the main looper's tasks that fall due within millis of simulated time; no real time
		// passes.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private boolean shown(String alias, long id) {
		// id is the ad_index row's _id, not the server's ad_id.
		return ads(alias).stream().anyMatch(ad -> ad.getAsLong("_id") == id && ad.getAsInteger("is_shown") == 1);
	}

	private int shownCount(String alias) {
		return (int) ads(alias).stream().filter(ad -> ad.getAsInteger("is_shown") == 1).count();
	}

	/**
	 * The alias's ad_index rows, oldest first, each with its ad_display row's download state.
	 */
	private List<ContentValues> ads(String alias) {
		List<ContentValues> rows = new ArrayList<>();
		// The LEFT JOIN keeps ads that have no ad_display row yet, whose is_downloaded and
		// downloaded_path are then null, which "1".equals counts as not downloaded; the join is on
		// the server's ad_id, so aliases holding the same ad share one download row.
		try (Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
				"SELECT ai._id, ai.ad_id, ai.ad_type, ai.is_shown, ai.is_tracked, ad.is_downloaded, ad.downloaded_path"
						+ " FROM ad_index ai LEFT JOIN ad_display ad ON ai.ad_id = ad.ad_id WHERE ai.alias = ? ORDER BY ai._id",
				new String[] {alias})) {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				// Each non-blob column is put in as a string, so the getAsLong and getAsInteger
				// calls in the tests parse it.
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(row);
			}
		}
		return rows;
	}
}

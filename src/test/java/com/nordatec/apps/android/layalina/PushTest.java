/*
 * Drives HomeActivity under Robolectric against the HTTP server from StandInSupport and checks
 * push registration on first start, the handling of GCM messages by GcmIntentService into the
 * notifications store, the badge, the status-bar notification and the notifications list with what
 * its items open. The helpers open Home with its list scrolling stopped, deliver a push by running
 * the started service and waiting for the store count to grow, and step the main looper through
 * settle until a condition holds. Registration is checked by comparing the ids the api object
 * recorded with the id kept in the "HomeActivity" preferences. The static HomeActivity.active is
 * reset before each test, and a test that changes Configuration.apiHost sets it back.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.awi.core.GcmIntentService;
import com.awi.core.NotificationItem;
import com.awi.core.notifications;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.fragments.FragmentArticle;
import com.nordatec.apps.android.layalina.fragments.FragmentEvent;
import com.nordatec.apps.android.layalina.fragments.FragmentHome;
import com.nordatec.apps.android.layalina.fragments.FragmentNotifications;

import standin.ApiStandIn;

/**
 * Push: registration on the first start, receipt through GcmIntentService with its badge and
 * status-bar notification, the notifications list and what its messages open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	/**
	 * Its requests and regIds lists are what the assertions read; the helpers at the end read them
	 * under a lock.
	 */
	private ApiStandIn api;

	@Before
	public void setUp() throws Exception {
		api = StandInSupport.start().api();
		app = RuntimeEnvironment.getApplication();
		Configuration.setAppContext(app);
		// HomeActivity.active is static, so it is reset here to keep one test's activity state
		// from carrying into the next.
		HomeActivity.active = false;
	}

	@Test
	public void firstStartRegistersAndConfirmsThenReusesTheStoredId() throws Exception {
		// Counting the ids recorded so far lets the test demand exactly one new registration,
		// whatever earlier tests sent to the same server.
		int sent = regIds().size();
		ActivityController<HomeActivity> first = open(new Intent(app, HomeActivity.class));
		assertTrue(settle(first.get(), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.push_confirmation_msg), shadowOf(dialog).getMessage().toString());
		// The default "" stands for no stored id; the value must equal the newest id the server
		// recorded.
		String stored = app.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE).getString("registration_id", "");
		assertEquals(sent + 1, regIds().size());
		assertEquals(regIds().get(sent), stored);
		first.pause().stop().destroy();

		ActivityController<HomeActivity> next = open(new Intent(app, HomeActivity.class));
		// With no condition, settle returns once no main-looper task is due within a second; the
		// real sleep then gives any background registration time to reach the server before the
		// count is checked again.
		settle(next.get(), null);
		Thread.sleep(1000);
		assertEquals(sent + 1, regIds().size());
		assertEquals(stored, app.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE).getString("registration_id", ""));
		next.pause().stop().destroy();
	}

	@Test
	public void aFailedRegistrationPostStoresNoIdSoTheNextStartRegistersAgain() throws Exception {
		String host = Configuration.apiHost;
		// Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
		// listening there, so the app's registration post to that host cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			Configuration.apiHost = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		ActivityController<HomeActivity> offline = open(new Intent(app, HomeActivity.class));
		settle(offline.get(), null);
		// Settling on both sides of a real-time sleep lets the failed post finish and any
		// main-thread work it queued run before the checks.
		Thread.sleep(1000);
		settle(offline.get(), null);
		assertEquals("", app.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE).getString("registration_id", ""));
		// No confirmation dialog appears after the failed post, and the empty stored id is what
		// makes the next start register again.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		offline.pause().stop().destroy();

		// apiHost is static, so it is set back before the second start and for the tests that
		// follow.
		Configuration.apiHost = host;
		int sent = regIds().size();
		ActivityController<HomeActivity> next = open(new Intent(app, HomeActivity.class));
		assertTrue(settle(next.get(), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(sent + 1, regIds().size());
		assertEquals(regIds().get(sent), app.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE).getString("registration_id", ""));
		next.pause().stop().destroy();
	}

	@Test
	public void pushesAreSavedCountedNotifiedAndOpenTheList() {
		ActivityController<HomeActivity> home = open(new Intent(app, HomeActivity.class));
		push("Jazz at the harbour tonight", "event", "201");
		push("Our rooftop picks", "article", "101");
		TextView badge = (TextView) home.get().findViewById(R.id.GCMNotifications_count);
		// The badge text changes after the pushes are handled, so the test waits for "2" instead
		// of reading it at once.
		assertTrue(settle(home.get(), () -> "2".equals(badge.getText().toString())));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(2, new notifications().getCount());
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull(posted);
		assertFalse(HomeActivity.showNotifications);
		home.pause().stop().destroy();

		// The saved intent of the notification's content intent is replayed as a new launch of
		// Home; the list must appear on its own, newest message first.
		ActivityController<HomeActivity> opened = open(shadowOf(posted.contentIntent).getSavedIntent());
		FragmentNotifications list = waitForList(opened.get());
		assertEquals(List.of("Our rooftop picks", "Jazz at the harbour tonight"), messages(list));
		opened.pause().stop().destroy();
	}

	@Test
	public void pushesInTheBackgroundAreSavedAndTheNotificationReopensHomeOnTheList() throws Exception {
		ActivityController<HomeActivity> home = open(new Intent(app, HomeActivity.class));
		settle(home.get(), null);
		// Paused and stopped but not destroyed, so Home is in the background while both pushes
		// arrive.
		home.pause().stop();
		push("Jazz at the harbour tonight", "event", "201");
		push("Our rooftop picks", "article", "101");
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		// Sending the PendingIntent records an activity start in the shadow application; the test
		// reads that start and checks it targets Home.
		posted.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

		// The tap is handed to the same instance through newIntent before restart and resume, the
		// order in which a stopped activity is brought back.
		home.newIntent(tap).restart().resume();
		FragmentNotifications list = waitForList(home.get());
		assertEquals(List.of("Our rooftop picks", "Jazz at the harbour tonight"), messages(list));
		assertEquals(2, new notifications().getCount());
		assertEquals("2", ((TextView) home.get().findViewById(R.id.GCMNotifications_count)).getText().toString());
		home.pause().stop().destroy();
	}

	@Test
	public void messagesOpenTheirEventAndArticleThenTheListIsEmpty() {
		ActivityController<HomeActivity> home = open(new Intent(app, HomeActivity.class));
		push("Jazz at the harbour tonight", "event", "201");
		push("Our rooftop picks", "article", "101");
		HomeActivity activity = home.get();
		assertTrue(settle(activity, () -> new notifications().getCount() == 2));
		// Requests are counted from here, so requested only looks at fetches made after both
		// pushes were stored, not at those of Home's start.
		int from = api.requests.size();

		tap(openList(activity), "Jazz at the harbour tonight");
		assertTrue(settle(activity, () -> shown(activity, FragmentEvent.class) != null));
		assertEquals("201", ((FragmentEvent) shown(activity, FragmentEvent.class)).getEvent().getId());
		assertTrue(requested("/events/201", from));
		activity.onBackAction();

		tap(openList(activity), "Our rooftop picks");
		assertTrue(settle(activity, () -> shown(activity, FragmentArticle.class) != null));
		assertEquals("Rooftop terraces open for the summer", ((TextView) shown(activity, FragmentArticle.class)
				.getView().findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(requested("/articles/101", from));
		activity.onBackAction();

		// After both messages were opened, the list shows its empty view.
		FragmentNotifications empty = openList(activity);
		assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.llNotificationsEmpty).getVisibility());
		home.pause().stop().destroy();
	}

	@Test
	public void storeListsNewestFirstUpToTheLimit() {
		notifications store = new notifications();
		// Saved out of order with timestamps 2000, 3000 and 1000: getAll(2) must give "at 3000"
		// then "at 2000" and drop "at 1000", while getAll(10) gives all three because the limit
		// exceeds the count.
		for (long time : new long[] { 2000, 3000, 1000 }) {
			NotificationItem item = new NotificationItem();
			item.setTimestamp(time);
			item.setMsg("at " + time);
			store.save(item);
		}
		List<NotificationItem> two = store.getAll(2);
		assertEquals(2, two.size());
		assertEquals("at 3000", two.get(0).getMsg());
		assertEquals("at 2000", two.get(1).getMsg());
		assertEquals(3, store.getAll(10).size());
	}

	/**
	 * Starts Home as the system does. Home's lists scroll by a runnable that posts itself again at
	 * once, under which a Robolectric idle never ends: it is stopped before the window shows and at
	 * each step of settle.
	 */
	private static ActivityController<HomeActivity> open(Intent intent) {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent)
				.create().start().postCreate(null).resume();
		stopLists(home.get());
		return home.visible();
	}

	private static void stopLists(HomeActivity home) {
		// The fragment tagged "home" may be absent, so null is skipped; settle calls this at each
		// step.
		Fragment lists = home.getSupportFragmentManager().findFragmentByTag("home");
		if (lists != null) {
			((FragmentHome) lists).stopListAnimation();
		}
	}

	/** Play services delivers the message; the system then runs the started service. */
	private void push(String msg, String type, String destination) {
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		extras.putString("msgType", type);
		extras.putString("msgDestination", destination);
		// Clearing first makes getNextStartedService return the intent this delivery started, not
		// one left from an earlier push.
		shadowOf(app).clearStartedServices();
		// Store count before delivery; the wait below needs it to grow by at least one.
		long saved = new notifications().getCount();
		GoogleCloudMessaging.deliver(app, extras);
		Intent started = shadowOf(app).getNextStartedService();
		// The intent the delivery started is handed to a newly built service with flags 0 and
		// start id 1.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		// The service handles it on its own thread: the next push comes once this one is saved.
		assertTrue(StandInSupport.waitUntil(() -> new notifications().getCount() > saved, 20000));
	}

	/** The badge button of the action bar opens the list. */
	private FragmentNotifications openList(HomeActivity home) {
		settle(home, null);
		home.findViewById(R.id.GCMNotifications_btn).performClick();
		return waitForList(home);
	}

	private FragmentNotifications waitForList(HomeActivity home) {
		assertTrue(settle(home, () -> shown(home, FragmentNotifications.class) != null));
		return (FragmentNotifications) shown(home, FragmentNotifications.class);
	}

	private void tap(FragmentNotifications list, String msg) {
		ListView view = (ListView) list.getView().findViewById(R.id.lvNotifications);
		// The message must be listed: its position is its index among the adapter's items.
		int position = messages(list).indexOf(msg);
		// The adapter's own id for that position is passed along with it.
		view.performItemClick(null, position, view.getAdapter().getItemId(position));
	}

	private static List<String> messages(FragmentNotifications list) {
		ListView view = (ListView) list.getView().findViewById(R.id.lvNotifications);
		List<String> messages = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Each adapter item is cast to NotificationItem to read its message.
			messages.add(((NotificationItem) view.getAdapter().getItem(i)).getMsg());
		}
		return messages;
	}

	private static Fragment shown(HomeActivity home, Class<?> type) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			// Being added with a created view is what counts as shown, rather than being merely
			// held by the fragment manager.
			if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) {
				return fragment;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper's tasks one at a time, the clock moving to each (animations, delays up
	 * to a second), Home's lists stopped, and waits in real time for background work, until the
	 * condition holds or, with none, until no task is due within a second; false after 30 s.
	 */
	private static boolean settle(HomeActivity home, BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline uses wall-clock time, because runOneTask moves the looper's clock and that
		// clock can't measure real waiting.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			stopLists(home);
			long next = looper.getNextScheduledTaskTime().toMillis();
			// A value of 0 or less counts as nothing scheduled. With uptime at 5000, a task at
			// 5800 is due and gets run, while one at 7000 is not; with no condition, that second
			// case counts as settled.
			boolean due = next > 0 && next <= SystemClock.uptimeMillis() + 1000;
			// A given condition alone decides success; without one, success means no task is due.
			if (condition == null ? !due : condition.getAsBoolean()) {
				return true;
			}
			if (due) {
				looper.runOneTask();
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as a failure.
					return false;
				}
			}
		}
		return false;
	}

	/** Whether the API stand-in got a GET of path after its first from requests. */
	private boolean requested(String path, int from) {
		// Streaming the sublist iterates the shared list, so its lock is held for the whole check.
		synchronized (api.requests) {
			return api.requests.subList(from, api.requests.size()).stream()
					.anyMatch(r -> r.method.equals("GET") && r.path.equals(path));
		}
	}

	private List<String> regIds() {
		synchronized (api) {
			// A copy is taken under the api object's lock, so callers can index it while
			// registrations keep arriving.
			return new ArrayList<String>(api.regIds);
		}
	}
}

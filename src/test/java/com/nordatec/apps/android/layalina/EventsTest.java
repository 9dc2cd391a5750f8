/*
 * Exercises the public events screens from Home under Robolectric. It covers the events list and
 * its city filter, an event page's report action, and the photo viewer's paging, tags and report.
 * It also covers the action bar's filter toggle, row recycling, and teardown while work is
 * pending. Each test reaches the list through openEvents, which builds Home, opens the side menu
 * and taps the events row. It then reads the list through cells and shownTitles, from the
 * LayalinaData tags the adapter puts on each visible cell. Server effects are checked in
 * ApiStandIn's requests and reports, read under locks, and StandInSupport.waitUntil with a
 * never-true condition serves as a plain wait.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.ui.LayalinaActionBar;
import com.nordatec.apps.android.layalina.fragments.FragmentEvents;
import com.slidinglayer.SlidingLayer;

import kankan.wheel.widget.WheelView;
import standin.ApiStandIn;
import standin.Request;
import uk.co.senab.photoview.PhotoView;

/**
 * The events jobs as a user drives them from Home: the events list and its city filter, an event
 * page and its report, and the event's photo viewer with its report, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/** Real milliseconds to wait for the stand-in's answers. */
	private static final long WAIT = 20000;

	/**
	 * Controllers are kept as fields so tearDown can destroy whatever a test opened. A test that
	 * destroys Home itself sets home to null.
	 */
	private ApiStandIn api;
	private ActivityController<HomeActivity> home;
	private ActivityController<PhotoViewerActivity> viewer;

	@Before
	public void setUp() throws Exception {
		// A static flag, reset so it cannot carry over from an earlier test's Home.
		HomeActivity.active = false;
		api = StandInSupport.start().api();
	}

	@After
	public void tearDown() {
		if (viewer != null) {
			viewer.pause().stop().destroy();
		}
		if (home != null) {
			home.pause().stop().destroy();
		}
	}

	@Test
	public void eventsListFiltersByCity() {
		HomeActivity activity = openEvents();
		click(activity, R.id.btnFilterEvents);
		WheelView wheel = (WheelView) activity.findViewById(R.id.wheelCity);
		assertTrue("city picker shown", StandInSupport.waitUntil(() -> activity.findViewById(R.id.llCity).isShown(), WAIT));
		// Cities are read from the TextViews under the wheel, so only the rows the wheel has made
		// are seen.
		List<String> cities = texts(wheel);
		assertTrue("wheel filled from cities: " + cities, cities.containsAll(List.of("Beirut", "Dubai", "Cairo", "Amman")));

		// turn the wheel until Cairo is in its middle row
		for (int i = 0; i < cities.size() && !texts(wheel.getChildAt(wheel.getChildCount() / 2)).equals(List.of("Cairo")); i++) {
			// The wheel's middle child is taken as the selected row. The wheel turns one step at a
			// time, at most once per listed city, until that child reads Cairo.
			wheel.setCurrentItem(wheel.getCurrentItem() + 1);
		}
		click(activity, R.id.btnSetCity);
		// Only the two Cairo events should remain, and the last GET /events must have sent the
		// city as its country parameter.
		assertTrue("list reloaded for Cairo", StandInSupport.waitUntil(() -> shownTitles(activity).equals(List.of("Nile boat party", "Souk night market")), WAIT));
		assertTrue(lastRequest("GET", "/events").query.contains("country=Cairo"));
	}

	@Test
	public void eventPageReportsTheEvent() {
		HomeActivity activity = openEvent("202");
		// The event page is Home's fragment tagged fragment_event.
		View page = fragmentView(activity, "fragment_event");
		assertEquals("Rooftop cinema", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
		// Report count before the tap, so the check waits for any new report. It then compares the
		// newest one with event 202 and req_type 1.
		int before = reportCount();
		click(page.findViewById(R.id.llReport));
		confirm(activity);
		assertTrue("report sent", StandInSupport.waitUntil(() -> reportCount() > before, WAIT));
		assertEquals(Map.of("event_id", "202", "req_type", "1"), lastReport());
		assertTrue("success toast", StandInSupport.waitUntil(() -> activity.getString(R.string.message_report_event_success).equals(ShadowToast.getTextOfLatestToast()), WAIT));
	}

	@Test
	public void photoViewerPagesTagsAndReportsAPhoto() {
		HomeActivity activity = openEvent("203");
		View page = fragmentView(activity, "fragment_event");
		// llPhotoCount showing is taken as the gallery having loaded, before the photo is tapped.
		assertTrue("gallery known", StandInSupport.waitUntil(() -> page.findViewById(R.id.llPhotoCount).isShown(), WAIT));
		click(page.findViewById(R.id.ivPhoto));
		// Robolectric only records the viewer's intent, so the test builds PhotoViewerActivity
		// from it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
		viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
		PhotoViewerActivity photos = viewer.get();
		StandInSupport.waitUntil(() -> false, 300);

		ViewGroup pager = (ViewGroup) photos.findViewById(R.id.vp);
		assertEquals("1/2", count(photos));
		List<List<String>> tags = new ArrayList<List<String>>();
		// Pager children are the pages made so far, in whatever order they sit, so their tag lists
		// are compared as a set.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertTrue(pager.getChildAt(i).findViewById(R.id.ivPhoto) instanceof PhotoView);
			tags.add(texts(pager.getChildAt(i).findViewById(R.id.llTags)));
		}
		assertTrue("pages with their tags: " + tags, tags.containsAll(List.of(List.of("walk"), List.of("old town", "history"))));

		click(photos, R.id.ivNext);
		assertEquals("2/2", count(photos));
		// On the last page the next arrow hides and the previous arrow shows.
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.ivNext).getVisibility());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.ivPrevious).getVisibility());
		click(photos, R.id.ivPrevious);
		assertEquals("1/2", count(photos));

		// Moves to the second photo again so the report is for it. That photo is teal.jpg with its
		// version query, sent with req_type 2.
		click(photos, R.id.ivNext);
		int before = reportCount();
		click(photos, R.id.llReport);
		confirm(photos);
		assertTrue("report sent", StandInSupport.waitUntil(() -> reportCount() > before, WAIT));
		assertEquals(Map.of("event_id", "203", "req_type", "2", "file_url", api.base() + "images/teal.jpg?v=1"), lastReport());
		assertTrue("success toast", StandInSupport.waitUntil(() -> photos.getString(R.string.message_report_photo_success).equals(ShadowToast.getTextOfLatestToast()), WAIT));
	}

	@Test
	public void eventsFilterButtonTurnsOnThenOff() {
		HomeActivity activity = openEvents();
		// The action bar's listener is replaced with one that records only filter events, so two
		// taps should give true and then false.
		List<Boolean> states = new ArrayList<Boolean>();
		((LayalinaActionBar) activity.findViewById(R.id.actionBar)).setListener(new LayalinaActionBar.OnActionBarListener() {
			public void onBtnFilterEventsSelected(boolean isActive) {
				states.add(isActive);
			}
			public void onBtnMenuSelected() {}
			public void onBtnEditEventSelected() {}
			public void onBtnSearchSelected(boolean isActive) {}
			public void onBtnNotificationsSelected(boolean isActive) {}
			public void onBtnFilterPhotoSelected() {}
			public void onBackSelected() {}
		});
		click(activity, R.id.btnFilterEvents);
		click(activity, R.id.btnFilterEvents);
		assertEquals(List.of(true, false), states);
	}

	// A city chosen while the list of the city before is on its way lists its own events alone.
	@Test
	public void cityChosenWhileTheListLoadsListsItsOwnEvents() {
		HomeActivity activity = openEvents();
		FragmentEvents events = (FragmentEvents) activity.getSupportFragmentManager().findFragmentByTag("fragment_events");
		// Two filters set back to back. After 1.5 s only Cairo's events may be listed, whichever
		// answer came back last.
		events.setupFilterCity("Dubai");
		events.setupFilterCity("Cairo");
		StandInSupport.waitUntil(() -> false, 1500);
		assertEquals(List.of("Nile boat party", "Souk night market"), shownTitles(activity));
	}

	// A row shown again for an event with no photo shows no photo, not the photo it had before.
	@Test
	public void eventWithNoPhotoShowsNoneInARecycledRow() throws Exception {
		// An event with an empty images array is added to ApiStandIn's list under its lock, and
		// removed in finally so later tests don't see it.
		JSONObject added = new JSONObject().put("id", "299").put("type", "event").put("title", "Poetry evening")
				.put("body", "<p>Poetry evening.</p>").put("city", "Amman").put("author", "Editors").put("images", new JSONArray());
		synchronized (api) {
			api.events.add(added);
		}
		try {
			HomeActivity activity = openEvents();
			ListView list = (ListView) fragmentView(activity, "fragment_events").findViewById(R.id.lvEvents);
			// A row made for position 0 is later passed as the convertView for position 4, the
			// added event, the way a ListView reuses rows.
			View row = list.getAdapter().getView(0, null, list);
			ImageView photo = (ImageView) row.findViewById(R.id.ivPhotoRight);
			// First waits until position 0's photo has loaded into the row, then lets loading
			// settle for a second.
			assertTrue(StandInSupport.waitUntil(() -> photo.getDrawable() != null, WAIT));
			StandInSupport.waitUntil(() -> false, 1000);
			assertEquals("Poetry evening", ((TextView) list.getAdapter().getView(4, row, list).findViewById(R.id.tvTitleRight)).getText().toString());
			StandInSupport.waitUntil(() -> false, 500);
			// After reuse for the event with no images, the photo view must be empty rather than
			// keep position 0's drawable.
			assertNull(photo.getDrawable());
		} finally {
			synchronized (api) {
				api.events.remove(added);
			}
		}
	}

	// The list's hiding, asked for as an event opens, lands after Home has gone without a crash.
	@Test
	public void listHiddenAfterHomeHasGone() {
		HomeActivity activity = openEvents();
		cells(activity).get(0).performClick();
		// Home is destroyed right after the click and home is set to null so tearDown skips it.
		// The wait then lets pending posts run against the gone activity.
		home.pause().stop().destroy();
		home = null;
		StandInSupport.waitUntil(() -> false, 500);
	}

	/** Home, then the side menu's events row; waits until the first page is listed. */
	private HomeActivity openEvents() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = home.get();
		SlidingLayer layer = (SlidingLayer) activity.findViewById(R.id.slidingLayer);
		StandInSupport.waitUntil(() -> layer.isOpened(), 20000);
		// Home hides its menu once more 300 ms after it starts (switchSection), so the tap comes after that.
		StandInSupport.waitUntil(() -> false, 800);
		click(activity, R.id.btnMenu);
		assertTrue("menu open", StandInSupport.waitUntil(() -> !layer.isOpened(), 20000));
		click(activity, R.id.llEvents);
		// More than four titles counts as the first page having loaded.
		assertTrue("events listed", StandInSupport.waitUntil(() -> shownTitles(activity).size() > 4, WAIT));
		// the menu slides away again
		StandInSupport.waitUntil(() -> layer.isOpened(), 20000);
		StandInSupport.waitUntil(() -> false, 500);
		return activity;
	}

	/** The events list, then a tap on the cell of the event with this id. */
	private HomeActivity openEvent(String id) {
		// Taps every cell whose tag has this id, then waits for the event page fragment to appear.
		HomeActivity activity = openEvents();
		for (View cell : cells(activity)) {
			if (id.equals(((LayalinaData) cell.getTag()).getId())) {
				cell.performClick();
			}
		}
		assertTrue("event page shown", StandInSupport.waitUntil(() -> fragmentView(activity, "fragment_event") != null, WAIT));
		return activity;
	}

	/** The event cells of the list's rows, right then left in each row. */
	private static List<View> cells(HomeActivity activity) {
		List<View> cells = new ArrayList<View>();
		View events = fragmentView(activity, "fragment_events");
		ListView list = events == null ? null : (ListView) events.findViewById(R.id.lvEvents);
		// An empty list is returned while the events view is absent or hidden, so callers can poll
		// on it.
		if (list == null || !list.isShown()) {
			return cells;
		}
		// Footer views sit at the adapter's end, so subtracting their count leaves only event
		// rows. Each row is made fresh with no convertView.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.rlContentRight, R.id.rlContentLeft }) {
				View cell = row.findViewById(id);
				if (cell != null && cell.getVisibility() == View.VISIBLE && cell.getTag() != null) {
					cells.add(cell);
				}
			}
		}
		return cells;
	}

	private static List<String> shownTitles(HomeActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (View cell : cells(activity)) {
			titles.add(((LayalinaData) cell.getTag()).getTitle());
		}
		return titles;
	}

	/**
	 * Collects, depth first and in child order, the text of every TextView under the view; a lone
	 * TextView gives one entry.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static String count(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvCount)).getText().toString();
	}

	/** The view of Home's fragment with this tag, or null. */
	private static View fragmentView(HomeActivity activity, String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment has the tag; the fragment's view may itself be null.
		return fragment == null ? null : fragment.getView();
	}

	private static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	private static void click(View view) {
		view.performClick();
		// delayed posts and the menu's slide run on the fake clock
		StandInSupport.waitUntil(() -> false, 600);
	}

	/** Yes on the report question. */
	private static void confirm(Activity activity) {
		// The question shows in llMessage, and its btnRetry button is the yes answer.
		assertTrue("question shown", StandInSupport.waitUntil(() -> activity.findViewById(R.id.llMessage).isShown(), 20000));
		click(activity.findViewById(R.id.llMessage).findViewById(R.id.btnRetry));
	}

	private int reportCount() {
		// Read under the ApiStandIn lock, the same one the test holds when it adds events.
		synchronized (api) {
			return api.reports.size();
		}
	}

	private Map<String, String> lastReport() {
		synchronized (api) {
			// The newest report; fails if none has been made.
			return api.reports.get(api.reports.size() - 1);
		}
	}

	private Request lastRequest(String method, String path) {
		synchronized (api.requests) {
			// The newest request matching both method and path; throws AssertionError if none
			// does.
			for (int i = api.requests.size() - 1; i >= 0; i--) {
				Request request = api.requests.get(i);
				if (request.method.equals(method) && request.path.equals(path)) {
					return request;
				}
			}
		}
		throw new AssertionError("no " + method + " " + path);
	}
}

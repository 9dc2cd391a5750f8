/*
 * Drives the owner's own-events flow from start to finish under Robolectric. setUp saves a
 * LayalinaUser as the signed-in user, and each test then opens Home's "my events" list through the
 * side menu and edits event 205 or adds photos to it. start builds each activity and records its
 * ActivityController in started, so tearDown can wind them down newest first. Results between
 * activities are passed on by hand: the test reads the intent Home asked for, builds that
 * activity, then gives its result back to Home with receiveResult. Checks read the screens and
 * also ApiStandIn's request log and event JSON, polling with StandInSupport.waitUntil because
 * answers come back asynchronously.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;
import com.nordatec.apps.android.layalina.data.upload.UploadService;
import com.slidinglayer.SlidingLayer;

import kankan.wheel.widget.WheelView;
import standin.ApiStandIn;
import standin.CasStandIn;
import standin.Request;

/**
 * My events, as their owner drives them from Home's side menu: editing an event's details in
 * EventEditActivity, and adding photos to it through the picker and UploadService, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

	/** Marina fireworks, owned by layla.haddad (CasStandIn.USERS[0]). */
	private static final String EVENT = "205";

	/**
	 * Handle on the ApiStandIn started in setUp. Its events list and request log are read under
	 * locks, because the app's worker threads write to them.
	 */
	private ApiStandIn api;
	/**
	 * Every controller built through start, in build order. tearDown destroys them newest first,
	 * and a test may remove one early to destroy it itself.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// A static flag, so it is reset here and cannot carry over from a HomeActivity in an
		// earlier test.
		HomeActivity.active = false;
		api = StandInSupport.start().api();
		// Configuration gets the application context first, ahead of the DataAccess calls that
		// follow.
		Configuration.setAppContext(RuntimeEnvironment.getApplication());
		LayalinaUser user = new LayalinaUser();
		// USERS[0][2] is the same cn that openUserEvents later expects in the /events/user/ path,
		// so the list fetched is this user's own.
		user.setCn(CasStandIn.USERS[0][2]);
		DataAccess.getInstance().saveLayalinaUser(user);
		// Stored events are cleared so the photo test's last check, that nothing is left stored
		// for the event, starts from empty.
		DataAccess.getInstance().removeAllStoredEvents();
	}

	@After
	public void tearDown() {
		// Going backwards tears down the activities opened later, such as the editor and the
		// picker, before the Home that opened them.
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).pause().stop().destroy();
		}
		// Drops the user saved in setUp so the next test starts signed out.
		DataAccess.getInstance().removeSavedUser();
	}

	@Test
	public void editedDetailsShowOnTheEventPage() {
		HomeActivity home = openUserEvents();
		tap(cell(home, EVENT));
		click(home, R.id.btnEditEvent);
		// Robolectric records Home's start-for-result instead of launching it, and the test
		// expects request code 7 on it.
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(7, request.requestCode);
		// The editor is built from Home's own intent, so it opens with event 205's current
		// details, as the place check shows.
		EventEditActivity edit = start(EventEditActivity.class, request.intent);
		assertEquals("Marina walk", text(edit, R.id.etPlace));

		((TextView) edit.findViewById(R.id.etTitle)).setText("Marina fireworks by night");
		((TextView) edit.findViewById(R.id.etPlace)).setText("Marina walk, pier 7");
		((TextView) edit.findViewById(R.id.etInformation)).setText("Fireworks over the water at nine.");
		// The test waits for each slide-up panel to show before turning its wheel. Wheel items
		// count from zero, so item 8 and item 19 become the month and day that event_date holds at
		// the end of the test.
		click(edit, R.id.rlDate);
		waitShown(edit, R.id.llDatePicker);
		((WheelView) edit.findViewById(R.id.wheelMonth)).setCurrentItem(8);
		((WheelView) edit.findViewById(R.id.wheelDay)).setCurrentItem(19);
		click(edit, R.id.btnSetDate);
		click(edit, R.id.rlCity);
		waitShown(edit, R.id.llCity);
		((WheelView) edit.findViewById(R.id.wheelCity)).setCurrentItem(3);
		click(edit, R.id.btnSetCity);
		// City item 3 must read Amman here, and the event JSON's city is checked against it again
		// at the end.
		assertEquals("Amman", text(edit, R.id.tvCity));
		// The save runs off the UI thread, so the test polls up to 20 seconds for the editor to
		// finish. It then checks that the editor set RESULT_OK and that an /editEvent request
		// carried a data field.
		click(edit, R.id.ivCheck);
		click(edit, R.id.btnSelect);
		assertTrue("saved", StandInSupport.waitUntil(edit::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(last("/editEvent/" + EVENT).params.containsKey("data"));

		// Home sees the editor's result only when the test passes it on here. After that the list
		// should refresh, which is checked through the LayalinaData tag on the event's cell.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertTrue("list refreshed", StandInSupport.waitUntil(
				() -> cell(home, EVENT) != null && "Marina fireworks by night".equals(((LayalinaData) cell(home, EVENT).getTag()).getTitle()), 5000));
		tap(cell(home, EVENT));
		// Tapping the cell opens the event page under TAG_EVENT. Title and body are read from that
		// view, while place, city and date are checked in the event JSON.
		View page = home.getSupportFragmentManager().findFragmentByTag(home.TAG_EVENT).getView();
		assertEquals("Marina fireworks by night", text(page, R.id.tvTitle));
		assertEquals("Fireworks over the water at nine.", text(page, R.id.tvBody));
		JSONObject event = event();
		assertEquals("Marina walk, pier 7", event.optString("place"));
		assertEquals("Amman", event.optString("city"));
		assertEquals("2026-09-20", event.optString("event_date"));
	}

	@Test
	public void addedPhotosUploadToTheEvent() throws Exception {
		// Three photos go into the media store but only two are ticked later, so exactly two
		// uploads are expected, matched byte for byte with edit0.jpg and edit1.jpg.
		List<File> photos = mediaStore(3);
		// Image count before the upload, so the later check can wait for before + 2 instead of a
		// fixed number.
		int before = event().getJSONArray("images").length();
		HomeActivity home = openUserEvents();
		View cell = cell(home, EVENT);
		// Opens the editor from the list's edit icon instead of the event page. The icon sits in
		// whichever half of the row holds the event, so the cell's id picks ivEditRight or
		// ivEditLeft.
		click(cell, cell.getId() == R.id.rlContentRight ? R.id.ivEditRight : R.id.ivEditLeft);
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		EventEditActivity edit = start(EventEditActivity.class, request.intent);
		click(edit, R.id.btnAddPhotos);
		waitShown(edit, R.id.llPhotoSource);
		click(edit, R.id.llFromGallery);
		// Choosing the gallery ends the editor with result code 10 rather than opening a picker
		// itself. Home, once given that result, starts the picker.
		assertEquals(10, shadowOf(edit).getResultCode());

		shadowOf(home).receiveResult(request.intent, 10, shadowOf(edit).getResultIntent());
		Intent picker = shadowOf(home).getNextStartedActivity();
		// The picker must carry the event as a LayalinaData extra with id 205.
		assertEquals(EVENT, ((LayalinaData) picker.getExtras().get("event")).getId());
		NewEventActivity nea = start(NewEventActivity.class, picker);
		ListView list = (ListView) nea.findViewById(R.id.lvPhotos);
		// The list loads off the UI thread, and the three photos are expected to fill two rows.
		// The first row's two check marks then select two of them.
		assertTrue("photos listed", StandInSupport.waitUntil(() -> list.isShown() && rows(list).size() == 2, 20000));
		View row = rows(list).get(0);
		click(row, R.id.ivCheck1);
		click(row, R.id.ivCheck2);
		click(nea, R.id.btnInfo);
		// The info step should come prefilled from the event, so its title field is compared with
		// the title in the event JSON.
		assertTrue("details prefilled", StandInSupport.waitUntil(() -> nea.findViewById(R.id.etTitle) != null
				&& text(nea, R.id.etTitle).equals(event().optString("title")), 5000));
		click(nea, R.id.ivCheck);
		// Position in the request log before saving, so the search below only looks at requests
		// caused by this save.
		int sent = api.requests.size();
		click(nea, R.id.btnSelect);

		// A one-element array lets the lambda keep the upload intent it finds. Each poll removes
		// one started service, so intents with other actions are passed over.
		Intent[] upload = new Intent[1];
		assertTrue("upload started", StandInSupport.waitUntil(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null && "com.nordatec.apps.android.layalina.upload_photos".equals(next.getAction())) {
				upload[0] = next;
			}
			return upload[0] != null;
		}, 5000));
		// Robolectric records startService without running it, so the service is built here and
		// given the intent, with start id 1.
		Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
		// Polls the event JSON until two more images are listed. It then gathers the files[] parts
		// of this save's /editEvent requests, in log order.
		assertTrue("photos uploaded", StandInSupport.waitUntil(() -> event().optJSONArray("images").length() == before + 2, 20000));
		List<byte[]> files = new ArrayList<byte[]>();
		synchronized (api.requests) {
			for (Request r : api.requests.subList(sent, api.requests.size())) {
				if (r.path.equals("/editEvent/" + EVENT) && r.files.containsKey("files[]")) {
					files.add(r.files.get("files[]").bytes);
				}
			}
		}
		// Upload order is expected to follow the order of selection: edit0 first, then edit1.
		assertEquals(2, files.size());
		assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), files.get(0));
		assertArrayEquals(Files.readAllBytes(photos.get(1).toPath()), files.get(1));
		// After the upload, DataAccess should hold no stored copy of the event.
		assertTrue("nothing left to upload", StandInSupport.waitUntil(() -> DataAccess.getInstance().getStoredEvent(EVENT) == null, 20000));
	}

	@Test
	public void theEventHandedOnToThePickerKeepsItsPhotosAndTags() {
		HomeActivity home = openUserEvents();
		// The LayalinaData bound to the listed cell, kept to compare with what reaches the picker.
		LayalinaData listed = (LayalinaData) cell(home, EVENT).getTag();
		tap(cell(home, EVENT));
		click(home, R.id.btnEditEvent);
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		EventEditActivity edit = start(EventEditActivity.class, request.intent);
		click(edit, R.id.btnAddPhotos);
		waitShown(edit, R.id.llPhotoSource);
		click(edit, R.id.llFromGallery);
		shadowOf(home).receiveResult(request.intent, 10, shadowOf(edit).getResultIntent());
		// The event extra handed to the picker after the gallery result. It must keep the listed
		// event's three photos and its tags.
		LayalinaData handed = (LayalinaData) shadowOf(home).getNextStartedActivity().getExtras().get("event");
		assertEquals(3, listed.getPhotos().size());
		assertEquals(listed.getPhotos(), handed.getPhotos());
		assertEquals(listed.getTags(), handed.getTags());
	}

	// The list's hiding, asked for as one of my events opens, lands after Home has gone without a crash.
	@Test
	public void myEventsHiddenAfterHomeHasGone() {
		HomeActivity home = openUserEvents();
		cell(home, EVENT).performClick();
		// Home was the first controller started, so removing index 0 destroys it while the click's
		// delayed work may still be pending. tearDown then handles only what remains.
		started.remove(0).pause().stop().destroy();
		// A plain half-second wait lets posted work run; the test passes as long as nothing
		// throws.
		StandInSupport.waitUntil(() -> false, 500);
	}

	/** Home, then the side menu's "my events" row; waits until the event is listed. */
	private HomeActivity openUserEvents() {
		HomeActivity home = start(HomeActivity.class, null);
		SlidingLayer layer = (SlidingLayer) home.findViewById(R.id.slidingLayer);
		// The check after the menu tap treats isOpened being false as the menu showing, so this
		// first wait is for the layer's opened state at start.
		StandInSupport.waitUntil(layer::isOpened, 20000);
		// Home hides its menu once more 300 ms after it starts (switchSection), so the tap comes after that.
		StandInSupport.waitUntil(() -> false, 800);
		click(home, R.id.btnMenu);
		assertTrue("menu open", StandInSupport.waitUntil(() -> !layer.isOpened(), 20000));
		click(home, R.id.llUserEvents);
		assertTrue("my events listed", StandInSupport.waitUntil(() -> cell(home, EVENT) != null, 20000));
		// Throws AssertionError unless the list was fetched from /events/user/ with the saved
		// user's cn.
		last("/events/user/" + CasStandIn.USERS[0][2]);
		return home;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible. The 300 ms wait then
		// lets delayed posts run before the activity is used.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		StandInSupport.waitUntil(() -> false, 300);
		return controller.get();
	}

	/** The cell (rlContentRight or rlContentLeft) of the event with this id in "my events", if listed. */
	private static View cell(HomeActivity home, String id) {
		// Returns null while the fragment is missing, has no view or is hidden, so callers can
		// poll on it.
		Fragment events = home.getSupportFragmentManager().findFragmentByTag(home.TAG_USER_EVENTS);
		if (events == null || events.getView() == null || !events.getView().isShown()) {
			return null;
		}
		for (View row : rows((ListView) events.getView().findViewById(R.id.lvEvents))) {
			// Each row has a right and a left cell. A hidden cell, or one without a LayalinaData
			// tag, is skipped.
			for (int side : new int[] { R.id.rlContentRight, R.id.rlContentLeft }) {
				View cell = row.findViewById(side);
				if (cell.getVisibility() == View.VISIBLE && cell.getTag() != null && id.equals(((LayalinaData) cell.getTag()).getId())) {
					return cell;
				}
			}
		}
		return null;
	}

	/** The list's rows as its adapter makes them for the screen, with their listeners. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		// Views are made fresh with no convertView, so they carry their listeners but are not the
		// list's own children. Header and footer positions are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				rows.add(adapter.getView(i, null, list));
			}
		}
		return rows;
	}

	/**
	 * Writes small JPEG photos under the external storage's DCIM and serves them as the media
	 * store's rows, through NewEventTest's media provider.
	 */
	private static List<File> mediaStore(int count) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		List<File> photos = new ArrayList<File>();
		NewEventTest.MediaProvider media = Robolectric.buildContentProvider(NewEventTest.MediaProvider.class)
				.create(MediaStore.AUTHORITY).get();
		for (int i = 0; i < count; i++) {
			File file = new File(dir, "edit" + i + ".jpg");
			// Each image gets one coloured pixel at (i, i), so the files' bytes differ and the
			// byte checks can tell them apart.
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			image.setRGB(i, i, 0xff8800);
			ImageIO.write(image, "jpg", file);
			photos.add(file);
			// Paths go into NewEventTest's MediaProvider, which serves them as media store rows.
			media.photos.add(file.getAbsolutePath());
		}
		return photos;
	}

	/** The stand-in's copy of the event. */
	private JSONObject event() {
		// Locks the ApiStandIn object while scanning its events, and throws AssertionError if the
		// id is absent.
		synchronized (api) {
			for (JSONObject event : api.events) {
				if (event.optString("id").equals(EVENT)) {
					return event;
				}
			}
		}
		throw new AssertionError("no event " + EVENT);
	}

	private Request last(String path) {
		synchronized (api.requests) {
			// Scans backwards so the newest matching request is returned.
			for (int i = api.requests.size() - 1; i >= 0; i--) {
				if (api.requests.get(i).path.equals(path)) {
					return api.requests.get(i);
				}
			}
		}
		throw new AssertionError("no request " + path);
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitShown(Activity activity, int id) {
		assertTrue("panel shown", StandInSupport.waitUntil(() -> activity.findViewById(id).isShown(), 20000));
	}

	private static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	private static void click(View root, int id) {
		tap(root.findViewById(id));
	}

	private static void tap(View view) {
		view.performClick();
		// Each tap is followed by a 200 ms wait so posted work can run.
		StandInSupport.waitUntil(() -> false, 200);
	}
}

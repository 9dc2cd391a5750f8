/*
 * Drives the app's new-event flow under Robolectric: a signed-in user picks gallery or camera
 * photos in NewEventActivity, tags and filters them, and fills the info form. The first photo goes
 * out with addEvent, and UploadService sends the rest to api as editEvent posts. setUp clears the
 * DataAccess and UploadHandler singletons and registers MediaProvider under the media store
 * authority, so the gallery lists exactly the files a test writes into DCIM/Camera. Helpers idle
 * the main looper after each click and poll with StandInSupport.waitUntil for work done on
 * background threads. Robolectric only records started activities and services, so tests fetch
 * those intents and run them through controllers.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;
import com.nordatec.apps.android.layalina.data.upload.UploadHandler;
import com.nordatec.apps.android.layalina.data.upload.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;
import standin.Request;

/**
 * New events with photos, as a signed-in user makes them from Home: the gallery picker (the media
 * store's rows and files are provided here, as a device would), filters and tags, the info form,
 * addEvent with the first photo, and UploadService uploading the rest to the API stand-in, with its
 * notifications, status screen, pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewEventTest {

	/**
	 * Prefix of the intent actions UploadService is started with here: upload_photos,
	 * upload_finished, network_status_change and remove_notification.
	 */
	static final String ACTION = "com.nordatec.apps.android.layalina.";
	/**
	 * assertNotification and the removal test read the upload notification under this one id,
	 * telling its states apart only by their text.
	 */
	static final int NOTIFICATION_ID = 98914987;
	// The status texts NewEventExpandableLayout shows for a photo.
	static final String PENDING = "تنتظر التحميل", UPLOADED = "تم التحميل";

	Application app;
	ApiStandIn api;
	MediaProvider media;
	File dcim;
	/**
	 * Every activity controller a test builds goes here, so tearDown can take each one down even
	 * when the test fails midway.
	 */
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/**
	 * The device's media store: one row (path and size) for each photo file, newest first.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows come back in list order, so takePhoto inserts at index 0 to make a camera photo the
		 * newest, while addPhotos appends.
		 */
		final List<String> photos = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and sort order are ignored, so every query returns all listed
			// photos with just these two columns.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE });
			for (String path : photos) {
				// The size is read from the file at query time; a path whose file is missing
				// reports length 0.
				cursor.addRow(new Object[] { path, new File(path).length() });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri reports JPEG, even the PNG written by
			// pickerDecodesEachOpenedPhotoForItself.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are accepted and do nothing; the list is changed only by the tests.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// api records the events and requests the app sends, which event, requests and pickCity
		// read back.
		api = StandInSupport.start().api();
		app = RuntimeEnvironment.getApplication();
		// A static flag outlives each test, so it is cleared both before and after.
		HomeActivity.active = false;
		// The context is set before DataAccess is reset and used again by signIn.
		Configuration.setAppContext(app);
		// The singletons keep the context and stored events of earlier tests.
		reset(DataAccess.class, "dataAccess");
		reset(UploadHandler.class, "uploadHandler");
		// Registered under MediaStore.AUTHORITY, so the app's media queries through the content
		// resolver reach this provider.
		media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// writePhoto's FileOutputStream needs the folder to exist already.
		dcim.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> controller : controllers) {
			try {
				// Each controller gets the full pause, stop and destroy sequence; one that throws
				// does not keep the rest from being taken down.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		HomeActivity.active = false;
		// Cleared again so an upload handler left by this test is not kept while the next one
		// starts.
		reset(UploadHandler.class, "uploadHandler");
	}

	// Job 1: gallery → picker (limit, tags, filter) → info form → addEvent → UploadService → all photos with tags.
	@Test
	public void newEventFromGallery() throws Exception {
		signIn();
		addPhotos(22);
		Activity nea = openNewEvent(startHome().get(), R.id.llFromGallery);

		// At most 20 photos; then keep five.
		for (int i = 0; i <= 20; i++) {
			click(photoView(nea, i, R.id.ivCheck1, R.id.ivCheck2));
		}
		assertToast(R.string.cant_choose_more);
		// Tapping indexes 5 to 19 again clears 15 of the 20, which leaves photos 0 to 4 selected.
		for (int i = 5; i < 20; i++) {
			click(photoView(nea, i, R.id.ivCheck1, R.id.ivCheck2));
		}

		// Tag the second photo: a tag over 25 characters and a seventh tag are refused.
		editPhoto(nea, 1);
		View tagEditor = nea.findViewById(R.id.tagEditor);
		String[] tags = { "music", "night", "stage", "crowd", "lights", "band" };
		// The text has 34 characters, which is over the 25 allowed.
		addTag(tagEditor, "a tag that is far too long to keep");
		assertToast(R.string.message_tag_maximum_characters);
		for (String tag : tags) {
			addTag(tagEditor, tag);
		}
		// Six tags are already kept, so opening the field for a seventh shows the maximum message.
		click(tagEditor.findViewById(R.id.addTag));
		assertToast(R.string.message_maximum_tags_reached);
		click(nea.findViewById(R.id.btnFilterPhoto));

		// Filter the third photo grey: the saved copy replaces it in the selection, first in the gallery.
		ImageView ivPhoto = editPhoto(nea, 2);
		// The bitmap is kept so that a filtered result can be told apart by identity.
		Bitmap original = ((BitmapDrawable) ivPhoto.getDrawable()).getBitmap();
		click(nea.findViewById(R.id.rlGrey));
		// The filter runs off the main thread, so the test polls until the shown bitmap is a new
		// object.
		assertTrue(StandInSupport.waitUntil(() -> ((BitmapDrawable) ivPhoto.getDrawable()).getBitmap() != original, 20000));
		click(nea.findViewById(R.id.btnFilterPhoto));
		// Row views carry their photo path as tag; the saved copy's name contains _grey_ and it
		// sorts first.
		assertTrue(StandInSupport.waitUntil(() -> String.valueOf(photoView(nea, 0, R.id.rlPhoto1, R.id.rlPhoto2).getTag()).contains("_grey_"), 20000));

		// The info form.
		click(nea.findViewById(R.id.btnInfo));
		View form = fillForm(nea, "Night concert at the old harbour", "The old harbour square", "Live music with local bands all night.");
		click(form.findViewById(R.id.tvTerms));
		assertNotNull(nextActivity(TermsActivity.class));
		click(form.findViewById(R.id.ivCheck));
		click(form.findViewById(R.id.btnSelect));
		// A valid submit ends the picker, which is how the test knows addEvent has been sent.
		assertTrue(StandInSupport.waitUntil(nea::isFinishing, 20000));
		assertToast(R.string.message_event_submitted);

		JSONObject event = event("Night concert at the old harbour");
		String id = event.getString("id");
		assertEquals("The old harbour square", event.getString("place"));
		assertEquals(city(form), event.getString("city"));
		// The form shows the date as MM/dd/yyyy (see fillForm), but api stores it as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), event.getString("event_date"));
		assertEquals("layla.haddad", event.getString("author"));
		// addEvent carries the first photo of the selection, which is the grey copy.
		assertTrue(request("/addEvent").files.get("files[]").filename.contains("_grey_"));

		// UploadService sends the other four.
		ServiceController<UploadService> service = runService(nextService(ACTION + "upload_photos"));
		assertNotification(R.string.notif_uploading);
		service.withIntent(nextService(ACTION + "upload_finished")).startCommand(0, 2);
		assertNotification(R.string.notif_upload_finished);
		// Five photos are selected and one went with addEvent: 5 − 1 = 4 editEvent posts.
		assertEquals(4, requests("/editEvent/" + id).size());
		event = event("Night concert at the old harbour");
		assertEquals(5, event.getJSONArray("images").length());
		assertTrue(event.getJSONArray("images_tags").toString().contains(String.join(", ", tags)));
		// Once the upload has finished, DataAccess keeps no stored events.
		assertFalse(DataAccess.getInstance().getStoredEvents().size() > 0);
	}

	// Job 2: the camera's result opens the picker with the new photo; the picker's camera reloads it.
	@Test
	public void newEventFromCamera() throws Exception {
		signIn();
		addPhotos(2);
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		openPhotoSource(home);
		click(home.findViewById(R.id.llFromCamera));
		// The camera app covers Home; its result comes before Home shows again and opens the picker over it.
		controller.pause().stop();
		takePhoto(home, "IMG_camera1.jpg");
		// Resuming delivers the result, which starts the picker; startedNewEvent then builds it
		// from the recorded intent.
		controller.resume().pause();
		Activity nea = startedNewEvent();
		// The camera photo was inserted at index 0, so it is the first photo in the gallery.
		assertTrue(String.valueOf(photoView(nea, 0, R.id.rlPhoto1, R.id.rlPhoto2).getTag()).endsWith("IMG_camera1.jpg"));

		click(nea.findViewById(R.id.btnCamera));
		takePhoto(nea, "IMG_camera2.jpg");
		// Each gallery row holds two photos: the 2 added photos and 2 camera photos give 4 photos,
		// so the count reaches 2 rows only after the reload, with the newest photo first.
		assertTrue(StandInSupport.waitUntil(() -> galleryCount(nea) == 2
				&& String.valueOf(photoView(nea, 0, R.id.rlPhoto1, R.id.rlPhoto2).getTag()).endsWith("IMG_camera2.jpg"), 5000));
	}

	// Job 3: the upload notification opens PhotoUploadActivity, which follows each photo's status.
	@Test
	public void uploadStatusFromNotification() throws Exception {
		signIn();
		List<String> photos = addPhotos(3);
		// The event is created through DataAccess directly, without the picker, with its first
		// photo sent at once.
		String id = createEvent("Photo walk in the old town", photos);
		// The main looper is not run here, so the second photo's upload callbacks stay queued
		// until controller.visible().
		startUpload();

		Notification notification = assertNotification(R.string.notif_uploading);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<PhotoUploadActivity> controller = Robolectric.buildActivity(PhotoUploadActivity.class, open);
		controllers.add(controller);
		// Opened while the second photo is on its way: the first went with addEvent.
		Activity status = controller.create().start().resume().get();
		// Texts are gathered depth first in layout order: 0 is the title, then each photo's name
		// is followed by its status (1–2, 3–4, 5–6).
		List<TextView> texts = texts(status.getWindow().getDecorView(), new ArrayList<TextView>());
		assertEquals("Photo walk in the old town", texts.get(0).getText().toString());
		assertEquals(new File(photos.get(1)).getName(), texts.get(3).getText().toString());
		assertEquals(UPLOADED, texts.get(2).getText().toString());
		assertEquals(PENDING, texts.get(4).getText().toString());
		assertEquals(PENDING, texts.get(6).getText().toString());

		// Making the activity visible runs the main looper, which lets the queued upload callbacks
		// go through.
		controller.visible();
		assertTrue(StandInSupport.waitUntil(() -> texts.get(4).getText().toString().equals(UPLOADED)
				&& texts.get(6).getText().toString().equals(UPLOADED), 10000));
		assertTrue(StandInSupport.waitUntil(() -> texts.get(0).getText().toString().endsWith(UPLOADED), 20000));
		assertEquals(3, event("Photo walk in the old town").getJSONArray("images").length());
		// Three photos, one of them sent with addEvent, give 2 editEvent posts.
		assertEquals(2, requests("/editEvent/" + id).size());
	}

	// Job 4: the network drops, the upload pauses with its notification; it returns, the upload ends.
	@Test
	public void uploadPausesAndResumesWithTheNetwork() throws Exception {
		signIn();
		String id = createEvent("Harbour lights festival", addPhotos(6));
		ServiceController<UploadService> service = startUpload();

		setNetwork(false);
		// The app's network receiver is expected to start this action; the intent is delivered
		// with start id 2.
		service.withIntent(nextService(ACTION + "network_status_change")).startCommand(0, 2);
		assertNotification(R.string.notif_upload_paused);
		// Waits one second so that any send already under way finishes before the count.
		StandInSupport.waitUntil(() -> false, 1000);
		int sent = requests("/editEvent/" + id).size();
		// Six photos leave five for editEvent, so fewer than five means the pause held some of
		// them back.
		assertTrue("sent " + sent, sent < 5);
		// The stored event is kept so the upload can go on after the pause.
		assertNotNull(DataAccess.getInstance().getStoredEvent(id));

		setNetwork(true);
		service.withIntent(nextService(ACTION + "network_status_change")).startCommand(0, 3);
		assertNotification(R.string.notif_uploading);
		service.withIntent(nextService(ACTION + "upload_finished")).startCommand(0, 4);
		assertNotification(R.string.notif_upload_finished);
		// All six photos arrive once the network returns: one from addEvent and five from
		// editEvent.
		assertEquals(6, event("Harbour lights festival").getJSONArray("images").length());
	}

	// The start screen's remove_notification takes the upload's notification away.
	@Test
	public void removeNotificationTakesTheUploadNotificationAway() throws Exception {
		signIn();
		String id = createEvent("Souk lanterns evening", addPhotos(3));
		ServiceController<UploadService> service = startUpload();
		assertNotification(R.string.notif_uploading);

		// Sent with an explicit package, in the same way startUpload builds its intent.
		service.withIntent(new Intent(ACTION + "remove_notification").setPackage(app.getPackageName())).startCommand(0, 2);
		assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(NOTIFICATION_ID));
		// Taking the notification away does not stop the upload; the stored event goes once every
		// photo is sent.
		assertTrue("upload ended", StandInSupport.waitUntil(() -> DataAccess.getInstance().getStoredEvent(id) == null, 20000));
	}

	// The form's checks, in their order: each shows its message and nothing is sent.
	@Test
	public void formWithAFieldMissingSendsNothing() throws Exception {
		signIn();
		addPhotos(1);
		// The picker is built without an intent, with no photo source, for the form checks alone.
		ActivityController<NewEventActivity> controller = Robolectric.buildActivity(NewEventActivity.class);
		controllers.add(controller);
		Activity nea = controller.setup().get();
		waitForGallery(nea);
		click(photoView(nea, 0, R.id.ivCheck1, R.id.ivCheck2));
		click(nea.findViewById(R.id.btnInfo));
		ShadowLooper.idleMainLooper();
		View form = lastChild(nea.findViewById(R.id.flContainer));
		// Requests from before this point are excluded, so city and gallery traffic cannot count
		// as a submit.
		int before = api.requests.size();

		// Each submit sets all three fields again, so every step checks exactly the one rule it
		// reaches.
		submit(form, "", "", "", R.string.message_all_fields_required);
		submit(form, "", "The old harbour square", "Live music all night long.", R.string.message_bad_title);
		submit(form, "Night <b>concert</b>", "The old harbour square", "Live music all night long.", R.string.message_invalid_characters);
		submit(form, "Night concert at the harbour", "", "Live music all night long.", R.string.message_bad_location);
		submit(form, "Night concert at the harbour", "The old harbour square", "Live music all night long.", R.string.message_no_date_set);
		// The date is set only after its message has been seen, and then the city check is
		// reached.
		click(form.findViewById(R.id.rlDate));
		ShadowLooper.idleMainLooper();
		click(nea.findViewById(R.id.btnSetDate));
		submit(form, "Night concert at the harbour", "The old harbour square", "Live music all night long.", R.string.message_no_city_set);
		pickCity(nea);
		submit(form, "Night concert at the harbour", "The old harbour square", "", R.string.message_bad_info);
		// Every field is valid now; only the terms check, left unticked, is still failing.
		submit(form, "Night concert at the harbour", "The old harbour square", "Live music all night long.", R.string.message_approve_terms);

		// The wait gives any asynchronous send time to show up in api.requests.
		StandInSupport.waitUntil(() -> false, 300);
		// The list is copied before subList is taken, since api.requests may grow while it is
		// read.
		for (Request request : new ArrayList<Request>(api.requests).subList(before, api.requests.size())) {
			assertFalse(request.toString(), request.path.equals("/addEvent"));
		}
		assertFalse(nea.isFinishing());
	}

	// The picker's editor: a photo left while it decodes leaves nothing behind for the next one, and
	// a filter tapped while the photo decodes is applied once it is decoded.
	@Test
	public void pickerDecodesEachOpenedPhotoForItself() throws Exception {
		// A large photo, that takes a while to decode.
		Bitmap large = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888);
		// A 3000×3000 PNG decodes slowly enough for the test to leave the photo while it is still
		// being decoded.
		large.eraseColor(Color.RED);
		File file = new File(dcim, "IMG_large.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			large.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		media.photos.add(file.getAbsolutePath());
		// The media list now holds the large photo at index 0 and the blue one at index 1.
		media.photos.add(writePhoto("IMG_blue.jpg", Color.BLUE));
		Activity nea = pickerAlone();
		ImageView ivPhoto = (ImageView) nea.findViewById(R.id.pagePhotoEdit).findViewById(R.id.ivPhoto);

		// Threads already running are noted first, so that only the decoder started by this tap is
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertTrue(photoView(nea, 0, R.id.rlPhoto1, R.id.rlPhoto2).performClick());
		// The short sleep lets decoding begin before the edit page is left.
		Thread.sleep(20);
		click(nea.findViewById(R.id.btnFilterPhoto));
		// Once the stale decode has ended and posted its result, a blue centre at the next opening
		// shows that the result was dropped.
		joinNewThreads(before);
		editPhoto(nea, 1);
		assertTrue(StandInSupport.waitUntil(() -> Color.blue(centre(ivPhoto)) > 200, 5000));
		assertTrue(Color.red(centre(ivPhoto)) < 50);
		click(nea.findViewById(R.id.btnFilterPhoto));

		// The filter is tapped at once, before the decode is done, and grey shows as equal red and
		// green.
		assertTrue(photoView(nea, 0, R.id.rlPhoto1, R.id.rlPhoto2).performClick());
		assertTrue(nea.findViewById(R.id.rlGrey).performClick());
		assertTrue(StandInSupport.waitUntil(() -> ivPhoto.getDrawable() instanceof BitmapDrawable
				&& Color.red(centre(ivPhoto)) == Color.green(centre(ivPhoto)), 20000));
	}

	// An empty gallery, whose query has no first row, ends the loading with an empty list and tabs.
	@Test
	public void pickerWithAnEmptyGalleryStopsLoading() throws Exception {
		Activity nea = pickerAlone();
		ListView list = (ListView) nea.findViewById(R.id.lvPhotos);
		// The list becomes visible once loading ends, even with no rows.
		assertTrue(StandInSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.INVISIBLE, nea.findViewById(R.id.pagePhotoSelection).findViewById(R.id.pbLoading).getVisibility());
		// The selection tab then shows tvNoSelection, since nothing is picked.
		click(nea.findViewById(R.id.btnSelected));
		assertEquals(View.VISIBLE, nea.findViewById(R.id.tvNoSelection).getVisibility());
	}

	// --- helpers

	/** The picker as NewEventActivity opens it, for a signed-in user, once its first load is posted. */
	Activity pickerAlone() {
		signIn();
		ActivityController<NewEventActivity> controller = Robolectric.buildActivity(NewEventActivity.class);
		controllers.add(controller);
		Activity nea = controller.setup().get();
		// Waits 300 ms so the first gallery load gets posted; the condition is never true.
		StandInSupport.waitUntil(() -> false, 300);
		return nea;
	}

	/** Waits for the threads started since before to end, leaving what they posted on the main looper. */
	static void joinNewThreads(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default Thread- names are joined, which leaves pool and
			// framework threads alone.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				// Each join is bounded at 20 seconds, so a thread that hangs cannot block the test
				// forever.
				thread.join(20000);
			}
		}
	}

	/** The colour at the middle of the bitmap an image view shows. */
	static int centre(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// For the 3000×3000 bitmap this reads pixel (1500, 1500).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Sets a private static field to null by reflection; a renamed field makes getDeclaredField
	 * throw NoSuchFieldException.
	 */
	static void reset(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Signs in the way LoginProvider does once CAS has validated the ticket. */
	void signIn() {
		LayalinaUser user = new LayalinaUser();
		user.setUsername("layla");
		// The cn value is what addEvent sends as author, as newEventFromGallery checks.
		user.setCn("layla.haddad");
		user.setEmail("layla@mail.example");
		user.setFirstName("Layla");
		user.setLastName("Haddad");
		DataAccess.getInstance().saveLayalinaUser(user);
	}

	/** Small JPEG files in the camera folder, listed by the media store, newest first. */
	List<String> addPhotos(int count) throws Exception {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Names run IMG_00, IMG_01 and so on, each photo a little redder and less blue; for i
			// up to 23 every channel stays within 0–255 (i = 23 gives rgb(247, 120, 59)).
			paths.add(writePhoto(String.format(Locale.ROOT, "IMG_%02d.jpg", i), Color.rgb(40 + i * 9, 120, 220 - i * 7)));
		}
		media.photos.addAll(paths);
		return paths;
	}

	String writePhoto(String name, int color) throws Exception {
		// A small 64×48 bitmap keeps the writing and decoding fast.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dcim, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	/** The camera app saves a photo to the media store and returns to the activity that asked. */
	void takePhoto(Activity activity, String name) throws Exception {
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// The picker and Home must ask for the still image camera action, and for a result.
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.intent.getAction());
		media.photos.add(0, writePhoto(name, Color.rgb(200, 60, 30)));
		// The result carries no data, so the app has to find the new photo through the media
		// store.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	String createEvent(String title, List<String> photos) {
		// The date is given as MM/dd/yyyy, the form's own format, and the tag map is left empty.
		String id = DataAccess.getInstance().createEvent(title, "06/14/2025", "The old harbour square", "Beirut",
				"Lights and music along the harbour.", new ArrayList<String>(photos), new HashMap<String, ArrayList<String>>());
		assertNotNull(id);
		return id;
	}

	ActivityController<HomeActivity> startHome() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
		controllers.add(controller);
		controller.setup();
		// Idling the looper lets Home's posted start-up work run before any click.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	void openPhotoSource(HomeActivity home) {
		click(home.findViewById(R.id.ivNewEvent));
		assertEquals(View.VISIBLE, home.findViewById(R.id.llPhotoSource).getVisibility());
	}

	Activity openNewEvent(HomeActivity home, int source) {
		openPhotoSource(home);
		click(home.findViewById(source));
		return startedNewEvent();
	}

	Activity startedNewEvent() {
		Intent intent = nextActivity(NewEventActivity.class);
		// The activity is built from the intent the app recorded, since Robolectric does not
		// launch it.
		ActivityController<NewEventActivity> controller = Robolectric.buildActivity(NewEventActivity.class, intent);
		controllers.add(controller);
		Activity nea = controller.setup().get();
		waitForGallery(nea);
		return nea;
	}

	void waitForGallery(Activity nea) {
		// Waits up to 20 seconds for the background load to fill at least one row.
		assertTrue(StandInSupport.waitUntil(() -> galleryCount(nea) > 0, 20000));
	}

	int galleryCount(Activity nea) {
		return ((ListView) nea.findViewById(R.id.lvPhotos)).getAdapter().getCount();
	}

	/** A view of the gallery row that shows photo index: the left one or the right one. */
	static View photoView(Activity nea, int index, int left, int right) {
		ListView list = (ListView) nea.findViewById(R.id.lvPhotos);
		// Each row shows two photos: index 5 gives row 2 (5 / 2) and the right view (5 % 2 = 1).
		View row = list.getAdapter().getView(index / 2, null, list);
		return row.findViewById(index % 2 == 0 ? left : right);
	}

	/** Opens a photo in the edit page and waits until it is shown. */
	ImageView editPhoto(Activity nea, int index) {
		click(photoView(nea, index, R.id.rlPhoto1, R.id.rlPhoto2));
		ImageView ivPhoto = (ImageView) nea.findViewById(R.id.pagePhotoEdit).findViewById(R.id.ivPhoto);
		// The photo is decoded in the background; the test waits until a BitmapDrawable is set.
		assertTrue(StandInSupport.waitUntil(() -> ivPhoto.getDrawable() instanceof BitmapDrawable, 20000));
		return ivPhoto;
	}

	static void addTag(View tagEditor, String tag) {
		// addTag opens the input field and llAdd confirms the text typed into it.
		click(tagEditor.findViewById(R.id.addTag));
		((EditText) tagEditor.findViewById(R.id.etTag)).setText(tag);
		click(tagEditor.findViewById(R.id.llAdd));
	}

	View fillForm(Activity nea, String title, String place, String info) {
		View form = lastChild(nea.findViewById(R.id.flContainer));
		// Tapping rlDate shows the date picker, and btnSetDate then takes today's date.
		click(form.findViewById(R.id.rlDate));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, nea.findViewById(R.id.llDatePicker).getVisibility());
		click(nea.findViewById(R.id.btnSetDate));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date()),
				((TextView) form.findViewById(R.id.tvDate)).getText().toString());
		pickCity(nea);
		setText(form, title, place, info);
		return form;
	}

	/** Opens the city wheel (from GET cities) and sets its second city. */
	void pickCity(Activity nea) {
		View form = lastChild(nea.findViewById(R.id.flContainer));
		click(form.findViewById(R.id.rlCity));
		assertTrue(StandInSupport.waitUntil(() -> nea.findViewById(R.id.llCity).getVisibility() == View.VISIBLE, 20000));
		((WheelView) nea.findViewById(R.id.wheelCity)).setCurrentItem(1);
		click(nea.findViewById(R.id.btnSetCity));
		// The lock is held while cities is read, since api may change it from another thread.
		synchronized (api) {
			assertEquals(api.cities.get(1), city(form));
		}
	}

	static String city(View form) {
		return ((TextView) form.findViewById(R.id.tvCity)).getText().toString();
	}

	static void setText(View form, String title, String place, String info) {
		((EditText) form.findViewById(R.id.etTitle)).setText(title);
		((EditText) form.findViewById(R.id.etPlace)).setText(place);
		((EditText) form.findViewById(R.id.etInformation)).setText(info);
	}

	void submit(View form, String title, String place, String info, int message) {
		setText(form, title, place, info);
		click(form.findViewById(R.id.btnSelect));
		assertToast(message);
	}

	static View lastChild(View group) {
		// An empty group gives getChildAt(-1), which returns null.
		return ((ViewGroup) group).getChildAt(((ViewGroup) group).getChildCount() - 1);
	}

	static void click(View view) {
		// performClick returns true only when a click listener is set, so a view that has lost its
		// listener fails here.
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

	void assertToast(int message) {
		// The looper is idled first so a toast posted by the click has been shown.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	Notification assertNotification(int text) {
		Notification notification = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(NOTIFICATION_ID);
		assertNotNull(notification);
		// String.valueOf turns a missing text into "null", so an absent text fails the equality
		// instead of throwing.
		assertEquals(app.getString(text), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return notification;
	}

	/** The next activity of this class started by the app, skipping others. */
	Intent nextActivity(Class<?> type) {
		Intent[] found = new Intent[1];
		assertTrue(type.getName(), StandInSupport.waitUntil(() -> {
			Intent intent;
			// Intents are taken from the queue and discarded until one for this class is found;
			// skipped ones are lost to later calls.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, 5000));
		return found[0];
	}

	/** The next start of UploadService with this action, as the system would deliver it. */
	Intent nextService(String action) {
		Intent[] found = new Intent[1];
		assertTrue(action, StandInSupport.waitUntil(() -> {
			Intent intent;
			// Non-matching service starts are taken from the queue and discarded as well.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, 10000));
		return found[0];
	}

	static ServiceController<UploadService> runService(Intent intent) {
		// Start id 1 is used here; the tests use 2, 3 and 4 for later commands to the same
		// service.
		return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Starts the upload as NewEventActivity asks for it, leaving the main looper unrun, so that the
	 * callbacks of the photo on its way wait there.
	 */
	ServiceController<UploadService> startUpload() {
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
		// Calling onStartCommand directly skips the looper idling that
		// ServiceController.startCommand does.
		service.get().onStartCommand(new Intent(ACTION + "upload_photos").setPackage(app.getPackageName()), 0, 1);
		return service;
	}

	/** The system's connectivity change: the active network, then its broadcast. */
	void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// The active network is set before the broadcast, so receivers that read it see the new
		// state.
		shadowOf(cm).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	JSONObject event(String title) throws Exception {
		synchronized (api) {
			for (JSONObject event : api.events) {
				if (title.equals(event.optString("title"))) {
					// A copy is returned through toString, so callers never share the JSONObject
					// that api holds.
					return new JSONObject(event.toString());
				}
			}
		}
		// A missing event fails the test with the title in its message.
		throw new AssertionError("no event " + title);
	}

	List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (api.requests) {
			for (Request request : api.requests) {
				// Only POSTs that carry files are counted, which are the photo uploads.
				if (request.method.equals("POST") && request.path.equals(path) && !request.files.isEmpty()) {
					found.add(request);
				}
			}
		}
		return found;
	}

	Request request(String path) {
		List<Request> found = requests(path);
		// Returns the latest match; with none, get(-1) throws.
		return found.get(found.size() - 1);
	}

	static List<TextView> texts(View view, List<TextView> texts) {
		// Pre-order traversal: a view is added before its children, which keeps the indexes in
		// layout order.
		if (view instanceof TextView) {
			texts.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}
}

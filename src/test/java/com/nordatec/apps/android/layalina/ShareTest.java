package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.slidinglayer.SlidingLayer;

import standin.ApiStandIn;

/**
 * Sharing the shown item through the share buttons: an article's page, and a photo in the event
 * photo viewer. Each network's button starts a view intent for that network's share page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private ApiStandIn api;
	private ActivityController<HomeActivity> home;
	private ActivityController<PhotoViewerActivity> viewer;
	private HomeActivity activity;

	@Before
	public void setUp() throws Exception {
		HomeActivity.active = false;
		api = StandInSupport.start().api();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		activity = home.get();
	}

	@After
	public void tearDown() {
		if (viewer != null) {
			viewer.pause().stop().destroy();
		}
		home.pause().stop().destroy();
	}

	@Test
	public void articleSharesItsTitleUrlAndBody() {
		LayalinaData article = openFromMenu(R.id.llArticles, item -> true);
		String url = api.base() + "articles/" + article.getId();
		View share = activity.findViewById(R.id.shareLayout);
		assertTrue("a body to share", article.getBody().length() > 0);

		// The options start open; the share button closes them and opens them again.
		click(share.findViewById(R.id.btnShare));
		click(share.findViewById(R.id.btnShare));
		assertTrue("share options shown", share.findViewById(R.id.llOptions).isShown());

		assertShared(share, R.id.btnFcb, "www.facebook.com", article.getTitle(), url, article.getBody());
		assertShared(share, R.id.btnTwitter, "twitter.com", article.getTitle(), url);
		assertShared(share, R.id.btnGoogle, "plus.google.com", article.getTitle(), url);
	}

	@Test
	public void photoViewerSharesTheShownPhoto() {
		LayalinaData event = openFromMenu(R.id.llEvents, item -> item.getPhotos().size() > 1);
		String photo = event.getPhotos().get(1);
		assertTrue("gallery known", StandInSupport.waitUntil(() -> activity.findViewById(R.id.llPhotoCount).isShown(), 20000));
		click(shown(activity.getWindow().getDecorView(), view -> view.getId() == R.id.ivPhoto));
		Intent photosIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), photosIntent.getComponent().getClassName());
		viewer = Robolectric.buildActivity(PhotoViewerActivity.class, photosIntent).setup();
		PhotoViewerActivity photos = viewer.get();
		StandInSupport.waitUntil(() -> false, 300);

		click(photos.findViewById(R.id.ivNext));
		View share = photos.findViewById(R.id.shareLayout);
		// The viewer shares the photo shown now, with its event's title and body.
		assertShared(share, R.id.btnFcb, "www.facebook.com", event.getTitle(), photo, event.getBody());
	}

	/** Taps the network's button and checks the one view intent it starts: its host and what it carries. */
	private void assertShared(View share, int button, String host, String... carried) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		click(share.findViewById(button));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Uri uri = intent.getData();
		assertEquals(host, uri.getHost());
		List<String> values = new ArrayList<String>();
		for (String name : uri.getQueryParameterNames()) {
			values.add(uri.getQueryParameter(name));
		}
		for (String value : carried) {
			assertTrue(value + " in " + uri, values.contains(value));
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Home, then the side menu's row, then a tap on the first listed cell whose item fits; returns the item. */
	private LayalinaData openFromMenu(int row, Predicate<LayalinaData> fits) {
		SlidingLayer layer = (SlidingLayer) activity.findViewById(R.id.slidingLayer);
		StandInSupport.waitUntil(() -> layer.isOpened(), 20000);
		// Home hides its menu once more 300 ms after it starts (switchSection), so the tap comes after that.
		StandInSupport.waitUntil(() -> false, 800);
		click(activity.findViewById(R.id.btnMenu));
		// On Home the menu slides out after a 100 ms delay.
		StandInSupport.waitUntil(() -> false, 100);
		click(activity.findViewById(row));
		View[] cell = new View[1];
		assertTrue("item listed", StandInSupport.waitUntil(() -> (cell[0] = shown(activity.getWindow().getDecorView(), view -> (view.getId() == R.id.rlContentLeft || view.getId() == R.id.rlContentRight)
				&& view.getTag() instanceof LayalinaData && fits.test((LayalinaData) view.getTag()))) != null, 5000));
		click(cell[0]);
		return (LayalinaData) cell[0].getTag();
	}

	/** The first shown view that fits. */
	private static View shown(View view, Predicate<View> fits) {
		if (!view.isShown() || fits.test(view)) {
			return view.isShown() ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shown(((ViewGroup) view).getChildAt(i), fits);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(View view) {
		view.performClick();
		StandInSupport.waitUntil(() -> false, 100);
	}
}

/*
 * Drives HomeActivity and TermsActivity through Robolectric against a local HTTP API server from
 * StandInSupport. Each test checks lists, the side menu, article paging and reading, search or the
 * terms page, by what the views show and by which requests reached the server. setUp starts the
 * servers and notes how many requests they already hold, and requests then looks only at the later
 * ones. Loading runs asynchronously, so checks wait through waitFor, which polls
 * StandInSupport.waitUntil for up to 20 seconds and fails the test on timeout. tearDown destroys
 * any Home still open and calls StandInSupport.start once more.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.fragments.FragmentArticle;
import com.nordatec.apps.android.layalina.fragments.FragmentArticles;
import com.nordatec.apps.android.layalina.fragments.FragmentEvents;
import com.nordatec.apps.android.layalina.fragments.FragmentHome;
import com.nordatec.apps.android.layalina.fragments.FragmentSearch;
import com.nordatec.apps.android.layalina.fragments.FragmentTerms;
import com.nordatec.apps.android.layalina.ui.CircularListAdapter;
import com.nordatec.apps.android.layalina.ui.LayalinaHTMLArticle;
import com.slidinglayer.SlidingLayer;

import standin.Request;
import standin.StandIns;

/**
 * The browsing jobs as a user drives them from Home (or TermsActivity), through DataAccess, against
 * the API stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private StandIns servers;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	/** The stand-in keeps every request of the run; this test's begin here. */
	private int firstRequest;

	@Before
	public void setUp() throws Exception {
		servers = StandInSupport.start();
		firstRequest = servers.api().requests.size();
		// The flag is static, so a value left by an earlier test's Home is cleared before this
		// test opens its own.
		HomeActivity.active = false;
	}

	@After
	public void tearDown() throws Exception {
		closeHome();
		StandInSupport.start();
	}

	@Test
	public void homeShowsListsAndHeaderThenTheOfflineCopy() throws Exception {
		openHome();
		waitFor(() -> homeTitles(R.id.lvEvents).contains("Harbour jazz night")
				&& homeTitles(R.id.lvArticles).contains("Rooftop terraces open for the summer"));
		waitFor(() -> ((ImageView) home.findViewById(R.id.ivHeader)).getDrawable() != null);
		// Exactly one header image request is made, even after the header is drawn.
		assertEquals(1, requests("GET", "/main_image").size());
		closeHome();

		// Port 0 binds a free port, and the socket closes with the try block, so apiHost then
		// points at a port where nothing listens and the second Home must fill its lists without
		// the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			Configuration.apiHost = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		openHome();
		waitFor(() -> homeTitles(R.id.lvEvents).contains("Harbour jazz night")
				&& homeTitles(R.id.lvArticles).contains("Rooftop terraces open for the summer"));
	}

	// Home's lists scroll by themselves while they are shown, and stop once their view has gone.
	@Test
	public void homeListsStopScrollingOnceTheirViewHasGone() throws Exception {
		openHome();
		ListView events = (ListView) home.findViewById(R.id.lvEvents);
		waitFor(() -> homeTitles(R.id.lvEvents).contains("Harbour jazz night"));
		// Taken after the rows are filled, so a change in this offset shows the list scrolled by
		// itself.
		int top = events.getChildAt(0).getTop();
		waitFor(() -> events.getChildAt(0).getTop() != top);
		Fragment fragment = home.getSupportFragmentManager().findFragmentByTag("home");
		home.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		// A removed fragment has no view, which is the case the scrolling has to notice.
		assertTrue(fragment.getView() == null);
		// If the scroll steps kept posting themselves, the main looper would never go idle and the
		// wait would fail after 20 seconds.
		waitFor(shadowOf(Looper.getMainLooper())::isIdle);
	}

	@Test
	public void sideMenuOpensClosesAndOpensEachScreen() throws Exception {
		openHome();
		SlidingLayer layer = (SlidingLayer) home.findViewById(R.id.slidingLayer);
		// Here an opened layer covers the menu.
		assertTrue(layer.isOpened());
		openRow(R.id.llArticles, FragmentArticles.class);
		click(R.id.btnMenu);
		// The first tap closes the layer to show the menu and makes the touch overlay visible, and
		// the second tap reverses both.
		waitFor(() -> !layer.isOpened() && home.findViewById(R.id.llTouch).getVisibility() == View.VISIBLE);
		click(R.id.btnMenu);
		waitFor(() -> layer.isOpened() && home.findViewById(R.id.llTouch).getVisibility() == View.GONE);

		openRow(R.id.llEvents, FragmentEvents.class);
		openRow(R.id.llRights, FragmentTerms.class);
		openRow(R.id.llHome, FragmentHome.class);
		// Home is left alone in its container.
		assertFalse(home.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f != null && !(f instanceof FragmentHome)));
		// These menu rows stay visible after the round trip through every screen.
		assertEquals(View.VISIBLE, home.findViewById(R.id.llNewEvent).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.llLogout).getVisibility());
	}

	@Test
	public void articlesPageOnThenAnArticleReads() throws Exception {
		openHome();
		openRow(R.id.llArticles, FragmentArticles.class);
		// The first page is shorter than 30, yet the list's end asks for the next one at start=30;
		// that one is empty, so paging ends with a message, which a tap on the overlay closes.
		waitFor(() -> messageShown(R.string.message_cant_load_more));
		assertEquals(1, requests("GET", "/articles", "start=0&limit=30").size());
		assertEquals(1, requests("GET", "/articles", "start=30&limit=30").size());
		click(R.id.rlDialogContainer);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.rlDialogContainer).getVisibility());
		// The articles fragment is on top after openRow, and its own list is the one that pages.
		ListView list = (ListView) top().getView().findViewById(R.id.lvArticles);
		waitFor(() -> list.getChildCount() > 1);
		// Each tile carries its row's LayalinaData as its tag, which is later compared with the
		// opened article.
		View tile = list.getChildAt(0).findViewById(R.id.rlContentRight);
		LayalinaData shown = (LayalinaData) tile.getTag();
		tile.performClick();
		waitFor(() -> top() instanceof FragmentArticle);
		View article = top().getView();
		assertEquals(shown.getTitle(), ((TextView) article.findViewById(R.id.tvTitle)).getText().toString());
		ViewGroup body = (ViewGroup) ((ViewGroup) article.findViewById(R.id.llDetails)).getChildAt(0);
		assertTrue(body instanceof LayalinaHTMLArticle);
		// The body builds its parts after the article opens, so the test waits for at least four
		// children before looking for photos.
		waitFor(() -> body.getChildCount() >= 4);
		List<ImageView> photos = new ArrayList<ImageView>();
		for (int i = 0; i < body.getChildCount(); i++) {
			// Children without an ivPhoto give null, so only photo blocks are collected, in body
			// order.
			View photo = body.getChildAt(i).findViewById(R.id.ivPhoto);
			if (photo != null) {
				photos.add((ImageView) photo);
			}
		}
		// The image is loaded from the stand-in into its placeholder's second level.
		waitFor(() -> photos.get(0).getDrawable().getLevel() == 1);
		// The second photo opens a video: the tap must start an ACTION_VIEW intent whose URL is an
		// iframe source in the article's HTML.
		photos.get(1).performClick();
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(shown.getBodyHTML().contains("<iframe src=\"" + video.getDataString() + "\""));
	}

	@Test
	public void searchFromTheActionBar() throws Exception {
		openHome();
		click(R.id.btnSearch);
		waitFor(() -> top() instanceof FragmentSearch);
		View search = top().getView();
		EditText field = (EditText) search.findViewById(R.id.etSearch);
		ListView results = (ListView) search.findViewById(R.id.lvSearch);

		field.setText("  ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The condition never holds, so this just waits the full 500 ms to give a wrongly sent
		// request time to arrive.
		StandInSupport.waitUntil(() -> false, 500);
		assertTrue(requests("POST", "/search").isEmpty());

		field.setText("rooftop");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
		// The keyword goes as a POST parameter, not as part of the path.
		assertEquals("rooftop", requests("POST", "/search").get(0).param("keyword"));
		assertEquals(View.GONE, search.findViewById(R.id.llSearchEmpty).getVisibility());

		field.setText("nothing like this");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.findViewById(R.id.llSearchEmpty).getVisibility() == View.VISIBLE);
		// An empty result still leaves an adapter in place, now with no rows.
		assertEquals(0, results.getAdapter().getCount());
	}

	// A search started while the one before is on its way shows its own results alone, and the
	// list's next page is asked for the search shown, not for text typed since.
	@Test
	public void searchShowsTheLastSearchAndPagesOnIt() throws Exception {
		// Thirty matching events, ids 900 to 929, fill exactly one page of 30, so the list has a
		// next page to ask for. They are removed in finally so other tests see the server's
		// original data.
		List<JSONObject> added = new ArrayList<JSONObject>();
		for (int i = 0; i < 30; i++) {
			added.add(new JSONObject().put("id", String.valueOf(900 + i)).put("type", "event").put("title", "Zephyr night " + i)
					.put("body", "<p>Zephyr night.</p>").put("city", "Amman").put("author", "Editors").put("images", new JSONArray()));
		}
		synchronized (servers.api()) {
			servers.api().events.addAll(added);
		}
		try {
			openHome();
			click(R.id.btnSearch);
			waitFor(() -> top() instanceof FragmentSearch);
			View search = top().getView();
			EditText field = (EditText) search.findViewById(R.id.etSearch);
			ListView results = (ListView) search.findViewById(R.id.lvSearch);

			field.setText("rooftop");
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			// The second search is sent before the first one's answer can arrive, so the two are
			// in flight together.
			field.setText("jazz");
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			waitFor(() -> requests("POST", "/search").size() == 2);
			// Waits one more second, so a late answer to "rooftop" would have time to replace the
			// shown results.
			StandInSupport.waitUntil(() -> false, 1000);
			List<String> shown = searchTitles(results);
			assertTrue(shown.toString(), shown.contains("Harbour jazz night") && !shown.contains("Rooftop cinema"));

			field.setText("zephyr");
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			waitFor(() -> searchTitles(results).size() == 30);
			// The field changes without a search being sent, so the next page must still follow
			// "zephyr".
			field.setText("rooftop");
			// Selecting position 30, past the 30 rows, brings the list's end into view, which asks
			// for the next page.
			results.setSelection(30);
			waitFor(() -> requests("POST", "/search").size() == 4);
			assertEquals("30", requests("POST", "/search").get(3).param("start"));
			assertEquals("zephyr", requests("POST", "/search").get(3).param("keyword"));
		} finally {
			synchronized (servers.api()) {
				servers.api().events.removeAll(added);
			}
		}
	}

	@Test
	public void termsFromTermsActivityAndFromTheMenu() throws Exception {
		// The app context is set at the start, as SplashActivity sets it.
		Configuration.setAppContext(RuntimeEnvironment.getApplication());
		ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup();
		TextView text = (TextView) terms.get().findViewById(R.id.tvTerms);
		// The request count covers the whole test, so it is 1 here and must reach 2 once the menu
		// opens the terms again.
		waitFor(() -> text.getText().toString().startsWith("Terms of use") && requests("GET", "/page/3031").size() == 1);
		// Destroyed before Home opens, so only one activity is live at a time.
		terms.pause().stop().destroy();

		openHome();
		openRow(R.id.llRights, FragmentTerms.class);
		TextView menuText = (TextView) top().getView().findViewById(R.id.tvTerms);
		waitFor(() -> menuText.getText().toString().startsWith("Terms of use") && requests("GET", "/page/3031").size() == 2);
	}

	@Test
	public void homeListWithNoItemsYetShowsNoRows() {
		// A wrapped list with nothing in it, as before the events or articles are loaded.
		FragmentHome.HomeDataAdapter empty = new FragmentHome().new HomeDataAdapter(Configuration.DATA_TYPE.event) {
			@Override
			public int getCount() {
				return 0;
			}
		};
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The circular wrapper is measured and laid out at 480 by 800 so the ListView asks it for
		// rows, and zero children means it reports none when the wrapped count is 0.
		list.setAdapter(new CircularListAdapter(empty));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(0, list.getChildCount());
	}

	private void openHome() {
		// setup runs the activity through create, start and resume, so its views and first loads
		// have begun.
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
	}

	private void closeHome() {
		if (controller != null) {
			// Nulled so a second call, as in tearDown after a test already closed Home, does
			// nothing.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a view with no handler
		// fails the test here.
		assertTrue(home.findViewById(id).performClick());
	}

	/**
	 * Shows the menu with the action bar's menu button, taps the row and waits for its screen on
	 * top, with the menu hidden again.
	 */
	private void openRow(int row, Class<? extends Fragment> screen) {
		SlidingLayer layer = (SlidingLayer) home.findViewById(R.id.slidingLayer);
		waitFor(layer::isOpened);
		// Home hides its menu once more 300 ms after it starts (switchSection), so the tap comes after that.
		StandInSupport.waitUntil(() -> false, 800);
		click(R.id.btnMenu);
		waitFor(() -> !layer.isOpened());
		click(row);
		waitFor(() -> screen.isInstance(top()) && top().isVisible() && layer.isOpened());
	}

	private boolean messageShown(int message) {
		TextView title = (TextView) home.findViewById(R.id.llMessage).findViewById(R.id.tvTitle);
		// The overlay and the title must both match, since the overlay alone could belong to
		// another message.
		return home.findViewById(R.id.rlDialogContainer).getVisibility() == View.VISIBLE
				&& home.getString(message).equals(title.getText().toString());
	}

	/** The fragment on top of Home's container. */
	private Fragment top() {
		List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
		// Scans from the end because the list can hold null entries for removed fragments; the
		// last non-null one counts as on top, and null is returned when there is none.
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) != null) {
				return fragments.get(i);
			}
		}
		return null;
	}

	/** Titles of the first rows of a home list, as its adapter draws them. */
	private List<String> homeTitles(int listId) {
		ListView list = (ListView) home.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		// Up to ten positions are drawn, and rows whose title is hidden are left out of the
		// result.
		for (int i = 0; i < 10; i++) {
			TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle);
			if (title.getVisibility() == View.VISIBLE) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Titles of the search results, as the list's adapter draws them. */
	private static List<String> searchTitles(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		// Footer rows, such as a paging row, are subtracted so only results are read; a list with
		// no adapter yet gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}

	/** The API stand-in's requests with this method, path and (if given) query. */
	private List<Request> requests(String method, String path, String... query) {
		List<Request> found = new ArrayList<Request>();
		// The server appends to this list from its own threads, so it is read under the list's
		// lock, and only from firstRequest onwards.
		synchronized (servers.api().requests) {
			for (Request r : servers.api().requests.subList(firstRequest, servers.api().requests.size())) {
				// With no query given any query matches; otherwise the query string must be equal
				// as a whole.
				if (r.method.equals(method) && r.path.equals(path) && (query.length == 0 || query[0].equals(r.query))) {
					found.add(r);
				}
			}
		}
		return found;
	}

	private static void waitFor(BooleanSupplier condition) {
		assertTrue(StandInSupport.waitUntil(condition, 20000));
	}
}

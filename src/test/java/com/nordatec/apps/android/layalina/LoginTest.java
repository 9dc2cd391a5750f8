/*
 * Checks sign-in and sign-out from Home's side menu, plus how a failed ticket and a new event
 * started while signed out are handled. setUp builds Home and, if a user is already saved, removes
 * it and refreshes Home, so every test starts signed out. A test opens the login dialog from a
 * menu row, then gets a redirect URL from signInAtStandIn or builds one itself. It passes that URL
 * to redirect, which calls the dialog's WebViewClient as a loaded page would. Results are then
 * read from DataAccess, the latest toast, and the menu's login row text.
 */
package com.nordatec.apps.android.layalina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.login.LoginProvider;
import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;
import com.slidinglayer.SlidingLayer;

import standin.CasStandIn;

/**
 * Sign-in and sign-out from Home's side menu through the CAS stand-in. Robolectric's WebView loads
 * no page, so the test does the browser's part: it gets the login form, posts a user's credentials
 * and hands the redirect to the dialog's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Controller and activity for the Home each test works in; tearDown destroys it.
	 */
	private ActivityController<HomeActivity> home;
	private HomeActivity activity;

	@Before
	public void setUp() throws Exception {
		HomeActivity.active = false;
		// Only the servers are started here; unlike the other tests, no api handle is kept.
		StandInSupport.start();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		activity = home.get();
		// A user saved earlier is removed and Home's menu refreshed, so the login row reads as
		// signed out.
		if (DataAccess.getInstance().isLoggedIn()) {
			DataAccess.getInstance().removeSavedUser();
			activity.updateLoggedInState();
		}
		StandInSupport.waitUntil(() -> false, 300);
	}

	@After
	public void tearDown() {
		home.pause().stop().destroy();
	}

	@Test
	public void signInFromTheMenuSavesTheUser() throws Exception {
		assertEquals(activity.getString(R.string.menu_login), rowText());
		Dialog dialog = openLoginDialog(R.id.llLogout);
		// The dialog's WebView is pointed at the CAS login page; Robolectric only records the URL.
		assertEquals(LoginProvider.URL_LOGIN, shadowOf(webView(dialog)).getLastLoadedUrl());

		redirect(dialog, signInAtStandIn(CasStandIn.USERS[0]));

		// Waits for both the saved user and the dialog closing together.
		assertTrue("signed in", StandInSupport.waitUntil(() -> DataAccess.getInstance().isLoggedIn() && !dialog.isShowing(), 20000));
		LayalinaUser saved = DataAccess.getInstance().getSavedLayalinaUser();
		String[] user = CasStandIn.USERS[0];
		// USERS rows hold username and password at indexes 0 and 1, as signInAtStandIn posts them.
		// The cn, email, first name and last name at 2 to 5 are compared here with the saved user.
		assertEquals(List.of(user[2], user[3], user[4], user[5]), List.of(saved.getCn(), saved.getEmail(), saved.getFirstName(), saved.getLastName()));
		assertEquals(activity.getString(R.string.message_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llUserEvents).getVisibility());
		assertEquals(activity.getString(R.string.menu_logout), rowText());
	}

	@Test
	public void signOutFromTheMenuRemovesTheUser() throws Exception {
		redirect(openLoginDialog(R.id.llLogout), signInAtStandIn(CasStandIn.USERS[1]));
		assertTrue("signed in", StandInSupport.waitUntil(() -> activity.getString(R.string.menu_logout).equals(rowText()), 20000));

		openMenu();
		// The results are checked right after the click's 400 ms wait, with no polling.
		click(R.id.llLogout);

		assertFalse(DataAccess.getInstance().isLoggedIn());
		assertNull(DataAccess.getInstance().getSavedLayalinaUser());
		assertEquals(View.GONE, activity.findViewById(R.id.llUserEvents).getVisibility());
		assertEquals(activity.getString(R.string.menu_login), rowText());
	}

	@Test
	public void aTicketThatFailsValidationLeavesTheUserSignedOut() throws Exception {
		Dialog dialog = openLoginDialog(R.id.llLogout);

		// A ticket the CAS server never issued, so validation fails and the dialog should close
		// with the failure toast.
		redirect(dialog, LoginProvider.URL_SERVICE + "?ticket=ST-neverIssued");

		assertTrue("login dialog closed", StandInSupport.waitUntil(() -> !dialog.isShowing(), 20000));
		assertEquals(activity.getString(R.string.message_operation_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(DataAccess.getInstance().isLoggedIn());
		// LoginProvider must also report its dialog as no longer shown.
		assertFalse(LoginProvider.getInstance().isDialogShown());
		assertEquals(View.GONE, activity.findViewById(R.id.llUserEvents).getVisibility());
		assertEquals(activity.getString(R.string.menu_login), rowText());
	}

	@Test
	public void newEventWhileSignedOutAsksForSignInFirst() throws Exception {
		// Tapping new event while signed out shows the login dialog first, with no photo source
		// panel yet.
		Dialog dialog = openLoginDialog(R.id.llNewEvent);
		assertFalse("no photo source before sign-in", activity.findViewById(R.id.llPhotoSource).isShown());

		redirect(dialog, signInAtStandIn(CasStandIn.USERS[0]));

		assertTrue("photo source offered after sign-in", StandInSupport.waitUntil(() -> activity.findViewById(R.id.llPhotoSource).isShown(), 20000));
		assertTrue(DataAccess.getInstance().isLoggedIn());
	}

	/** Opens the side menu, taps the row and returns the login dialog it shows. */
	private Dialog openLoginDialog(int row) {
		openMenu();
		click(row);
		Dialog[] found = new Dialog[1];
		// The dialog is assigned inside the lambda, so the one found by the last poll is returned.
		assertTrue("login dialog shown", StandInSupport.waitUntil(() -> (found[0] = shownLoginDialog()) != null, 20000));
		return found[0];
	}

	private static Dialog shownLoginDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// A login dialog is recognised among all dialogs shown so far by holding the wvLogin
			// WebView.
			if (dialog.isShowing() && webView(dialog) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static WebView webView(Dialog dialog) {
		return (WebView) dialog.findViewById(R.id.wvLogin);
	}

	private void openMenu() {
		SlidingLayer layer = (SlidingLayer) activity.findViewById(R.id.slidingLayer);
		StandInSupport.waitUntil(() -> layer.isOpened(), 20000);
		// Home hides its menu once more 300 ms after it starts (switchSection), so the tap comes after that.
		StandInSupport.waitUntil(() -> false, 800);
		activity.findViewById(R.id.btnMenu).performClick();
		assertTrue("menu open", StandInSupport.waitUntil(() -> !layer.isOpened(), 20000));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		StandInSupport.waitUntil(() -> false, 400);
	}

	private String rowText() {
		return ((TextView) activity.findViewById(R.id.tvLogout)).getText().toString();
	}

	/** The browser's part: the login form from the stand-in, then the user's credentials posted to it; returns the redirect. */
	private static String signInAtStandIn(String[] user) throws Exception {
		// Fetches the login page over HTTP with Jsoup and takes its first form. The action URL is
		// resolved against the page.
		Element form = Jsoup.connect(LoginProvider.URL_LOGIN).get().selectFirst("form");
		Connection.Response response = Jsoup.connect(form.absUrl("action")).method(Connection.Method.POST)
				.data("username", user[0], "password", user[1]).followRedirects(false).execute();
		assertEquals(302, response.statusCode());
		String location = response.header("Location");
		assertNotNull(location);
		return location;
	}

	/** Hands the redirect to the login dialog's WebViewClient, as the WebView would. */
	private static void redirect(Dialog dialog, String url) {
		// Calls shouldOverrideUrlLoading directly and ignores its return value.
		WebViewClient client = shadowOf(webView(dialog)).getWebViewClient();
		client.shouldOverrideUrlLoading(webView(dialog), url);
	}
}

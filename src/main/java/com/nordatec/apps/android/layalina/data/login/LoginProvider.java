/*
 * Runs a single sign-on login in a dialog that holds a WebView, then checks the service ticket
 * that the login page redirects to and stores the resulting user. handleLoginRequest posts
 * displayLoginDialog to the shared Handler. The WebViewClient watches each navigation, and when a
 * URL carries "ticket=ST-" it passes the ticket to validateTicket, which fetches the validation
 * XML on a background thread. onUserParsed returns to the Handler's thread to save the user or
 * show a failure toast, then closes both dialogs. One instance is shared, so the dialog, progress
 * dialog, WebView, listener and dialogShown flag all belong to the latest request.
 */
package com.nordatec.apps.android.layalina.data.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class  LoginProvider {

	/**
	 * Both URLs below embed this text as their redirect target, and shouldOverrideUrlLoading
	 * treats any URL that contains it together with "ticket=ST-" as the end of login. The URLs are
	 * built once when the class initializes, so reassigning URL_SERVICE later does not change
	 * URL_LOGIN or URL_VALIDATE.
	 */
	public static String URL_SERVICE = "http://localhost";
	public static String URL_LOGIN = "https://login.sso-portal.example/cas3/login?service="
			+ URL_SERVICE + "&renew=true&client=mobile";
	public static String URL_VALIDATE = "https://login.sso-portal.example/cas3/serviceValidate?service="
			+ URL_SERVICE + "&ticket=";

	Dialog dialogLogin;

	ProgressDialog pdLoading;

	private static LoginProvider loginProvider = null;

	WebView wvLogin;
	/**
	 * The Handler binds to the Looper of the thread that first calls getInstance, and every posted
	 * Runnable runs there. The dialogs are created and dismissed on that thread, so that first
	 * call must come from a thread with a Looper, normally the UI thread.
	 */
	Handler handler = new Handler();

	LayalinaLoginListener loginListener = null;

	/**
	 * True from the start of dialog setup until a cancel, closeDialog or a setup failure resets
	 * it.
	 */
	boolean dialogShown = false;

	private LoginProvider() {
	}

	/**
	 * Creates the one shared instance lazily on the first call; later calls return that same
	 * object.
	 */
	public static LoginProvider getInstance() {
		if (loginProvider == null) {
			loginProvider = new LoginProvider();
		}

		return loginProvider;
	}

	public boolean isDialogShown() {
		return dialogShown;
	}

	/**
	 * Does nothing when activity is null, and does not store the listener either. Otherwise it
	 * prepares a non-cancelable progress dialog for the later validation step and posts the dialog
	 * display, so it returns before the login dialog appears.
	 */
	public void handleLoginRequest(final Activity activity,
			LayalinaLoginListener loginListener) {
		if (activity != null) {
			this.loginListener = loginListener;
			pdLoading = new ProgressDialog(activity);
			pdLoading.setCancelable(false);
			pdLoading.setIndeterminate(true);
			pdLoading.setMessage(activity.getString(R.string.message_loading));
			handler.post(new Runnable() {

				@Override
				public void run() {
					displayLoginDialog(activity);
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void displayLoginDialog(final Activity activity) {
		try {
			/*
			 * Clear all cookies
			 */
			CookieSyncManager.createInstance(activity);
			// Any earlier session cookie would otherwise reach the login page. Together with
			// renew=true in URL_LOGIN, clearing them makes each dialog ask for credentials again.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			// The flag is set before any step that can throw, so the catch at the end has to reset
			// it.
			dialogShown = true;
			dialogLogin = new Dialog(activity);
			dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View dialogView = inflater.inflate(R.layout.dialog_login, null,
					false);

			wvLogin = (WebView) dialogView.findViewById(R.id.wvLogin);
			wvLogin.getSettings().setJavaScriptEnabled(true);
			wvLogin.getSettings().setUseWideViewPort(true);
			wvLogin.getSettings().setLoadWithOverviewMode(true);
			wvLogin.getSettings().setSavePassword(false);
			wvLogin.getSettings().setSaveFormData(false);
			wvLogin.getSettings().setBuiltInZoomControls(false);
			wvLogin.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true tells the WebView that this client handled the navigation,
					// and every non-ticket URL is reloaded here in the same view. Only an
					// exception returns false, which lets the WebView load the URL itself.
					boolean autoHandle = true;
					try {
						if (url.contains(URL_SERVICE)
								&& url.contains("ticket=ST-")) {
							try {
								// For "...?ticket=ST-12-ab", split gives ["...?", "ST-12-ab"]. The
								// ticket is therefore the text after the first "ticket=", up to
								// any second one.
								String[] parts = url.split("ticket=");
								String ticket = parts[1];

								// Stopping the load keeps the WebView from requesting the service
								// address itself once the ticket has been read.
								wvLogin.stopLoading();
								wvLogin = null;
								validateTicket(ticket);
								minimizeKeypad(activity);
							} catch (Exception ee) {
								wvLogin.loadUrl(url);
							}
						} else {
							wvLogin.loadUrl(url);
						}
					} catch (Exception e1) {
						autoHandle = false;
					}
					return autoHandle;
				}
			});
			// Back or an outside touch cancels the dialog and runs the listener below. A dismiss
			// through closeDialog does not trigger it.
			dialogLogin.setCancelable(true);
			dialogLogin.setContentView(dialogView);
			dialogLogin.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						dialogShown = false;
						loginListener.onLoginDialogVisible(false);
						wvLogin.loadUrl("");
					} catch (Exception e) {

					}
				}
			});
			// The page starts loading before show(), and the listener hears true only after show()
			// returns without an error.
			wvLogin.loadUrl(URL_LOGIN);
			dialogLogin.show();
			loginListener.onLoginDialogVisible(true);
		} catch (Exception e) {
			// Any failure while building the dialog is reported as hidden, so the listener's state
			// matches dialogShown.
			dialogShown = false;
			loginListener.onLoginDialogVisible(false);
		}
	}

	/**
	 * Posted to the Handler, so it can be called from any thread. It notifies the listener only
	 * when the dialog is actually showing, so repeated calls report the dialog hidden only once.
	 */
	void closeDialog() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (dialogLogin != null && dialogLogin.isShowing()) {
						dialogLogin.dismiss();
						dialogShown = false;
						loginListener.onLoginDialogVisible(false);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Runs on the WebView's callback thread, which shows the progress dialog. The request and
	 * parsing run on a new thread, and onUserParsed hands the result back to the Handler. An
	 * exception in the request or parsing is caught and ends that thread.
	 */
	void validateTicket(final String ticket) {
		pdLoading.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String xml = sendGetRequest(URL_VALIDATE + ticket);
					LayalinaUser layalinaUser = parseUserInfo(xml);
					Log.i("LAYALINA USER",
							layalinaUser == null || layalinaUser.getUsername() == null ? "Username null"
									: "Username: " + layalinaUser.getUsername());
					onUserParsed(layalinaUser);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Success needs a user with a non-empty cn, and only then is the user saved and
	 * onUserStateChanged(true) sent. Both outcomes end by closing the login dialog and the
	 * progress dialog, even if saving throws.
	 */
	void onUserParsed(final LayalinaUser layalinaUser) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (layalinaUser == null
							|| layalinaUser.getCn() == null
							|| layalinaUser.getCn().isEmpty()) {
						Configuration.displayToast(
								R.string.message_operation_failed,
								Toast.LENGTH_SHORT);
					} else {
						DataAccess.getInstance()
								.saveLayalinaUser(layalinaUser);
						if (loginListener != null) {
							loginListener.onUserStateChanged(true);
						}

						// provide feedback
						Configuration.displayToast(
								R.string.message_login_success,
								Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {

				}
				closeDialog();
				pdLoading.dismiss();
			}
		});
	}

	/**
	 * Section to get information about a user from service response XML file
	 * 
	 * */
	final String TAG_SERVICE_RESPONSE = "cas:serviceResponse",
			TAG_AUTHENTICATION_SUCCESS = "cas:authenticationSuccess",
			TAG_CAS_USER = "cas:user", 
			TAG_CN = "cn",
			TAG_MAIL = "mail",
			TAG_FIRST_NAME = "firstname", 
			TAG_LAST_NAME = "lastname";

	LayalinaUser parseUserInfo(String xml) {
		XMLParser parser = new XMLParser();
		return parser.getUserInfo(xml);
	}

	/**
	 * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens,
	 * and errors are ignored.
	 */
	void minimizeKeypad(Activity activity) {
		try {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View v = activity.getCurrentFocus();
			if (v != null)
				inputManager.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * Uses a fresh client for each call, and finally shuts its connection manager down whether or
	 * not the request worked. Returns the whole response body as text, or null if building,
	 * sending or reading the request throws.
	 */
	private String sendGetRequest(String url_query) {
		HttpClient client = new DefaultHttpClient();
		String result = null;
		try {
			HttpGet request = new HttpGet(url_query);
			request.addHeader("Accept", "*/*");
			HttpResponse response = client.execute(request);
			HttpEntity r_entity = response.getEntity();
			result = EntityUtils.toString(r_entity);
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * onLoginDialogVisible(true) follows show(). false follows a cancel, a close, or a failure
	 * while setting up.
	 */
	public interface LayalinaLoginListener {
		public void onLoginDialogVisible(boolean visible);

		/**
		 * LoginProvider calls this only with true, right after the user has been saved.
		 */
		public void onUserStateChanged(boolean loggedIn);
	}
}

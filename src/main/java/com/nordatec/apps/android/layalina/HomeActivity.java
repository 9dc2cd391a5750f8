/*
 * Hosts the app's main screen: a fragment container under a custom action bar, a sliding menu
 * layer, an overlay for in-screen dialogs, and GCM push setup. Menu clicks and fragment callbacks
 * go through switchSection or the on*Selected methods. These add fragments on top of a home
 * fragment that stays underneath, and push the matching section onto arrayFragmentsTrack.
 * onBackAction pops both the back stack and that list, and the action bar, menu highlight and
 * analytics screen name are all refreshed from getCurrentFragment. Most view changes are posted to
 * the UI-thread handler, while network calls run on plain threads or an AsyncTask, and push
 * messages arrive through a local broadcast registered between onStart and onStop.
 */
package com.nordatec.apps.android.layalina;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.awi.core.GcmIntentService;
import com.awi.core.NotificationItem;
import com.awi.core.notifications;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.slidinglayer.SlidingLayer;
import com.slidinglayer.SlidingLayer.OnInteractListener;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.DIALOG_TYPE;
import com.nordatec.apps.android.layalina.data.Configuration.FRAGMENT;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.login.LoginProvider;
import com.nordatec.apps.android.layalina.data.login.LoginProvider.LayalinaLoginListener;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.data.sharing.ShareProvider;
import com.nordatec.apps.android.layalina.fragments.FragmentArticle;
import com.nordatec.apps.android.layalina.fragments.FragmentArticles;
import com.nordatec.apps.android.layalina.fragments.FragmentEvent;
import com.nordatec.apps.android.layalina.fragments.FragmentEvents;
import com.nordatec.apps.android.layalina.fragments.FragmentHome;
import com.nordatec.apps.android.layalina.fragments.FragmentNewEventInfo;
import com.nordatec.apps.android.layalina.fragments.FragmentNotifications;
import com.nordatec.apps.android.layalina.fragments.FragmentSearch;
import com.nordatec.apps.android.layalina.fragments.FragmentTerms;
import com.nordatec.apps.android.layalina.fragments.FragmentUserEvents;
import com.nordatec.apps.android.layalina.fragments.OnFragmentEventListener;
import com.nordatec.apps.android.layalina.ui.LayalinaActionBar;
import com.nordatec.apps.android.layalina.ui.LayalinaActionBar.OnActionBarListener;
import com.garlalin.androidsdk.ZedoAndroidSdk;
import com.garlalin.androidsdk.utils.AdRenderer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the click listener for its own menu and overlay views and as OnFragmentEventListener, so
 * fragments call back into it to open details, dialogs, pickers and other activities.
 */
public class HomeActivity extends FragmentActivity implements OnClickListener, OnFragmentEventListener {

	FrameLayout 					flContainer;
	RelativeLayout 					rlDialogContainer;
	/**
	 * Menu rows of the sliding menu. llTouch is a strip that becomes visible while the menu is
	 * showing; clicking it hides the menu, and from Honeycomb on it also forwards drags to the
	 * layer.
	 */
	LinearLayout					llTouch, llNewEvent,llPhotoSource, llHome, llLogout, llMessage, llArticles, llEvents, llAccount, llFavorites, llUserEvents, llTerms;
	/**
	 * Panels inside rlDialogContainer; displayDialog makes one of llPhotoSource, llCity,
	 * llDatePicker, llMessage or pbLoading visible at a time.
	 */
	LinearLayout					llCity, llDatePicker;
	TextView 						tvLogout;
	ProgressBar 					pbLoading;
	LayalinaActionBar				actionBar;
	/**
	 * Content layer drawn over the menu. The code treats an opened layer as a hidden menu, so
	 * isOpened() returning false means the menu is on screen.
	 */
	SlidingLayer 					slidingLayer;
	FragmentManager					fragmentManager;
	/**
	 * Non-cancelable spinner driven by onDisplayProgressDialog and onDismissProgressDialog.
	 */
	ProgressDialog					pd;
	WheelView 						wheelCity;
	private GoogleCloudMessaging 	gcm;
	RelativeLayout					GCMNotifications_layout;
	private Tracker					mGaTracker;
	
	// Handler bound to the UI thread
	Handler 						handler = new Handler();

	/**
	 * True from onCreate, onStart and onResume until onPause or onStop. When onCreate finds it
	 * already true, it only adds FLAG_ACTIVITY_REORDER_TO_FRONT to the intent and skips the setup
	 * branch.
	 */
	public static boolean 			active = false;
	/**
	 * Set by GcmIntentService when no started Home took its message, and in onCreate from the
	 * starting intent (a push notification's); read once and always cleared in onStart.
	 */
	public static boolean 			showNotifications = false;
	
	/**
	 * Stack of sections that mirrors the fragment back stack; the last element is the current
	 * section. After initFragmentTracker, HOME is at index 0.
	 */
	ArrayList<FRAGMENT>				arrayFragmentsTrack = new ArrayList<Configuration.FRAGMENT>();
	/**
	 * Fragment most recently added or looked up. Callers cast it to the type that
	 * getCurrentFragment names (FragmentEvents for EVENTS, FragmentHome for HOME), so it must be
	 * reassigned whenever the tracked section changes; a mismatched cast throws and is caught.
	 */
	BaseFragment					fragment = null;
	/**
	 * Id of the oldest back stack entry, captured by popAllFragments to pop it and everything
	 * above it.
	 */
	int								homeId = -1;
	
	/**
	 * Tags used with findFragmentByTag. The terms, article, search and notifications fragments are
	 * added without a tag and are never looked up.
	 */
	final String					TAG_EVENTS = "fragment_events";
	final String					TAG_EVENT = "fragment_event";
	final String					TAG_HOME = "home";
	final String					TAG_USER_EVENTS = "user_events";
	final String					TAG_ARTICLES = "articles";
	
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult, where only
	 * CAMERA_VIEW and EDIT_EVENT get their own handling.
	 */
	final int						CAMERA_VIEW = 4;
	final int						PHOTO_VIEWER = 5;
	final int						NEW_EVENT = 6;
	final int						EDIT_EVENT = 7;
	
	/**
	 * Set when a logged-out user asks for a new event. loginListener resumes that flow after a
	 * successful login, and clears the flag when the login dialog is hidden.
	 */
	boolean							gotoNewEvent = false;
	/**
	 * Index into the cities list last confirmed on the city wheel; setCity writes it and
	 * resetCities sets it back to 0.
	 */
	int 							citySelected = 0;
	
	/**
	 * Copy of actionBar assigned in initialize and exposed through getLayalinaActionbar so code
	 * without this instance can reach the action bar; it stays null until initialize has run.
	 */
	static LayalinaActionBar 		actionBarStatic;
	
	public static synchronized LayalinaActionBar getLayalinaActionbar(){
		return actionBarStatic;
	}

	/*
	 * GCM
	 */
	private Context context;
	/**
	 * Last confirmation dialog built by showConfirmationMsg.
	 */
	AlertDialog dialog = null;

	/**
	 * GCM registration id, read from preferences by getRegistrationId or filled in by
	 * registerInBackground.
	 */
	private String regid;
	/**
	 * Each received push message replaces this with a new Ringtone for the default notification
	 * sound.
	 */
	Ringtone ringtone;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// With a Home already active, this instance only asks to bring the existing one forward
		// instead of building its own screen.
		if (active) {
			getIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			// The theme has to be set before super.onCreate and setContentView to take effect;
			// Gingerbread has no Holo theme, so it gets the plain black one.
			try {
				if (Configuration.isGingerbread()) {
					this.setTheme(android.R.style.Theme_Black_NoTitleBar);
				} else {
					this.setTheme(android.R.style.Theme_Holo_NoActionBar);
				}
			}catch(Exception e){
			}
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.home);
			
			try {
			
				active = true;
			
				// Set App Context
				Configuration.setAppContext(getApplicationContext());
			
				// Set App Handler
				Configuration.setAppHandler(handler);
				// The launching intent is kept in Configuration. A start from a push notification
				// carries showNotifications=true, which onStart reads to open the notifications
				// UI.
				Configuration.setHomeIntent(getIntent());
				showNotifications = getIntent().getBooleanExtra("showNotifications", false);
			
				// Share instance
				ShareProvider.getInstance().setupActivity(HomeActivity.this, savedInstanceState);
			
				// Set screen width & height
				DisplayMetrics displaymetrics = new DisplayMetrics();
				// Screen size in pixels is cached in Configuration; the layer's onClose later uses
				// the height as its touch limit.
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				Configuration.saveScreenWidth(displaymetrics.widthPixels);
				Configuration.saveScreenHeight(displaymetrics.heightPixels);
			
				// Get GA tracker.
				mGaTracker = EasyTracker.getInstance(this);
			
				// Initialize UI
				initialize();
				// Order matters here: initialize creates fragmentManager, actionBar and the menu
				// views that updateLoggedInState and switchSection use, and switchSection(HOME)
				// adds the first FragmentHome.
				updateLoggedInState();
				switchSection(FRAGMENT.HOME);
			
				// GCM 
				registerDeviceTOGCM();

				// Posted notifications and the pending message list in GcmIntentService are
				// cleared because the app is now open; onResume repeats this on every return.
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				mNotificationManager.cancelAll();
				GcmIntentService.msgs.clear();
				
				// Created once in onCreate and registered in onStart. LocalBroadcastManager
				// delivers to it on the main thread, once for each broadcast with action
				// notifications_post_msg.
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try{
							notifications data = new notifications();
							NotificationItem item = new NotificationItem();
							// Each item is stamped with the time it was received, plus the msg,
							// msgType and msgDestination extras, before it is saved.
							item.setTimestamp(System.currentTimeMillis());
							item.setMsg(intent.getStringExtra("msg"));
							item.setType(intent.getStringExtra("msgType"));
							item.setDestination(intent.getStringExtra("msgDestination"));

							data.save(item);
							
							data.getCount();
							
							// The counter and the notification list adapter are refreshed so an
							// open list shows the new item. The adapter has its own try because it
							// may not exist yet, and a failure there must not stop the sound.
							actionBar.updateNotificationsCounter();
							
							try{
								Configuration.getNotificationAdapter().notifyDataSetChanged();
							}catch(Exception e){e.printStackTrace();}
							
							/*
							 * Sound of a notification
							 */
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							// The default notification sound plays for every received message.
							ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
							ringtone.play();

						}catch(Exception e){e.printStackTrace();}
					}
				};
			}catch(Exception e){}
		}
	}
	BroadcastReceiver receiver;

	@Override
	protected void onResume() {
		// context is the application context stored by registerDeviceTOGCM during onCreate.
		AppEventsLogger.activateApp(context, getString(R.string.app_id));
		Log.i("ACTIVITY STATE", "Home onResume");

		try{
			ShareProvider.getInstance().onResume();
			// On home, the list animation restarts after 100 ms. On other sections, the action
			// bar's notifications and search states are switched off instead.
			if ((getCurrentFragment() == FRAGMENT.HOME)) {
				((FragmentHome)fragment).startListAnimation(100);
			}else{
				actionBarStatic.updateNotifications(false);
				actionBarStatic.updateSearch(false);
			}
		}catch(Exception e){}
		
		// Reverses what onPause set, and clears posted notifications again because the user is
		// back in the app.
		active = true;
		setVisible(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.cancelAll();
		GcmIntentService.msgs.clear();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i("ACTIVITY STATE", "Home onPause");
		try{
			ShareProvider.getInstance().onPause();
			// The home list animation is stopped while the activity is paused, and onResume
			// restarts it.
			stopHomeAnimation();
		}catch(Exception e){}
		
		active = false;
		setVisible(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i("ACTIVITY STATE", "Home onDestroy");
		ShareProvider.getInstance().onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		return super.moveTaskToBack(nonRoot);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("ACTIVITY STATE", "Home onStart");
		// The receiver is registered only between onStart and onStop; local broadcasts sent while
		// the activity is stopped do not reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				receiver, new IntentFilter("notifications_post_msg") );
		active = true;
		Log.e("Startup", String.valueOf(showNotifications));
		// A pending showNotifications opens the notifications UI on the home fragment. This
		// happens only if the action bar reports no notifications open and home is the tracked
		// section, and the flag is cleared either way.
		if (showNotifications) {
			try {
				if(actionBar.checkNotificationOpen() == 0) {
					if ((getCurrentFragment() == FRAGMENT.HOME)) {
						Fragment frag = fragmentManager.findFragmentByTag(TAG_HOME);
						
						((FragmentHome)frag).displayNotificationsUI(true);
						actionBar.updateActionBar(FRAGMENT.NOTIFICATIONS);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		showNotifications = false;
	}
	
	@Override
	protected void onStop() {
		Log.i("ACTIVITY STATE", "Home onStop");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onStop();
		active = false;
	}

	/**
	 * Binds views and listeners and sets up the layer, action bar, dialogs and ads. It must run
	 * once, after setContentView and before anything uses fragmentManager, slidingLayer, actionBar
	 * or the menu rows. NewApi is suppressed for setOnDragListener, which is only called off
	 * Gingerbread.
	 */
	@SuppressLint("NewApi")
	void initialize() {

		// Fragment manager
		fragmentManager = getSupportFragmentManager();
		
		// Sliding menu
		slidingLayer = (SlidingLayer) this.findViewById(R.id.slidingLayer);

		// openLayer(false) at the end starts with the layer opened, so the menu is hidden from the
		// first frame and no animation plays.
		slidingLayer.setMinClosedWidth(Configuration.getPXSize(250));
		slidingLayer.setMaxYTouch(0);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		slidingLayer.setLayoutParams(rlp);
		slidingLayer.setCloseOnTapEnabled(true);
		slidingLayer.setStickTo(-2);
		slidingLayer.setShadowWidth(0);
		slidingLayer.setShadowDrawable(null);
		slidingLayer.openLayer(false);
		// Layer callbacks keep the rest of the screen in step. When the layer has opened, the menu
		// is hidden, llTouch goes away and the home animation resumes. When it starts closing, the
		// menu button is highlighted and llTouch is shown over the content.
		slidingLayer.setOnInteractListener(new OnInteractListener() {
			
			@Override
			public void onOpened() {
				actionBar.onSliderStatus(true);
				llTouch.setVisibility(View.GONE);
				slidingLayer.setMaxYTouch(0);
				startHomeAnimation(0);
			}
			
			@Override
			public void onOpen() {
				actionBar.highlightMenu(false);
			}
			
			@Override
			public void onClosed() {
			}
			
			@Override
			public void onClose() {
				actionBar.highlightMenu(true);
				actionBar.onSliderStatus(false);
				llTouch.setVisibility(View.VISIBLE);
				slidingLayer.setMaxYTouch(Configuration.getScreenHeight());
			}
		});
		// Home Container
		flContainer = (FrameLayout)findViewById(R.id.flContainer);
		llTouch = (LinearLayout)findViewById(R.id.llTouch);
		llHome = (LinearLayout)findViewById(R.id.llHome);
		llArticles = (LinearLayout)findViewById(R.id.llArticles);
		llEvents = (LinearLayout)findViewById(R.id.llEvents);
		llNewEvent = (LinearLayout)findViewById(R.id.llNewEvent);
		llUserEvents = (LinearLayout)findViewById(R.id.llUserEvents);
		llTerms = (LinearLayout)findViewById(R.id.llRights);
		llLogout = (LinearLayout)findViewById(R.id.llLogout);
		tvLogout = (TextView)findViewById(R.id.tvLogout);
		// llTouch starts hidden because the layer starts opened.
		llTouch.setVisibility(View.GONE);
		if (!Configuration.isGingerbread()) {
			// DragEvent exists only from Honeycomb on, so drags are forwarded to the layer only
			// there. Returning false tells the framework this view does not accept the drag
			// itself.
			llTouch.setOnDragListener(new OnDragListener() {
	
				@Override
				public boolean onDrag(View v, DragEvent event) {
					slidingLayer.onDragEvent(event);
					return false;
				}
			});
		}
		llTouch.setOnClickListener(this);
		llHome.setOnClickListener(this);
		llArticles.setOnClickListener(this);
		llEvents.setOnClickListener(this);
		llNewEvent.setOnClickListener(this);
		llTerms.setOnClickListener(this);
		llLogout.setOnClickListener(this);
		llUserEvents.setOnClickListener(this);
		
		// Photo source buttons go to onClick, which starts the camera or the gallery picker.
		findViewById(R.id.llFromCamera).setOnClickListener(this);
		findViewById(R.id.llFromGallery).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvArticles)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvEvents)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvNewEvent)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvAccount)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvFavorites)).setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvUserEvents)).setTypeface(Configuration.getNormalTextTypeFace());
		tvLogout.setTypeface(Configuration.getNormalTextTypeFace());
		((TextView)findViewById(R.id.tvRights)).setTypeface(Configuration.getNormalTextTypeFace());

		// Dialogs
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		rlDialogContainer = (RelativeLayout)findViewById(R.id.rlDialogContainer);
		llCity = (LinearLayout)findViewById(R.id.llCity);
		llDatePicker = (LinearLayout)findViewById(R.id.llDatePicker);
		llPhotoSource = (LinearLayout)findViewById(R.id.llPhotoSource);
		llMessage = (LinearLayout)findViewById(R.id.llMessage);
		// The dialog overlay starts hidden. closeDialog, startHomeAnimation and onBackAction all
		// test its visibility to know whether a dialog is up.
		rlDialogContainer.setVisibility(View.INVISIBLE);
		pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
		
		((TextView)findViewById(R.id.tvCamera)).setTypeface(Configuration.getBoldTextTypeFace());
		((TextView)findViewById(R.id.tvGallery)).setTypeface(Configuration.getBoldTextTypeFace());
		
		rlDialogContainer.setOnClickListener(this);
		
		// Action Bar
		actionBar = (LayalinaActionBar)findViewById(R.id.actionBar);
		actionBar.initialize();
		actionBar.setListener(new OnActionBarListener() {
			
			@Override
			public void onBtnSearchSelected(boolean value) {
				try{
					if(value) {
						// Pops the top back stack entry before asking the home fragment to show
						// search and close notifications. Only the action bar is set to SEARCH
						// here; arrayFragmentsTrack is not touched.
						fragmentManager.popBackStack();
						
						Log.e("fragments", fragmentManager.getFragments().toString());
						Fragment f = fragmentManager.findFragmentByTag(TAG_HOME);
						((FragmentHome) f).displaySearchUI(value);
						((FragmentHome) f).closeNotifications();
						actionBar.updateActionBar(FRAGMENT.SEARCH);
					}else {
						// Turning search off is treated as a Back press.
						onBackAction();
					}
				}catch(Exception e){}
			}

			@Override
			public void onBtnMenuSelected() {
				try{
					// When the menu is showing, the layer is opened to hide it.
					if(!slidingLayer.isOpened()){
						slidingLayer.openLayer(true);
					}else{
						// When the menu is hidden on home, the list animation is stopped first and
						// the layer is closed 100 ms later to reveal the menu; other sections
						// close it at once.
						if ((getCurrentFragment() == FRAGMENT.HOME)) {
							((FragmentHome) fragment).stopListAnimation();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									slidingLayer.closeLayer(true);
								}
							}, 100);
						}else{
							slidingLayer.closeLayer(true);
						}
					}
				}catch(Exception e){}
				try {
					// getCurrentFocus can be null, and the resulting exception leaves the keyboard
					// as it is.
					InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} catch(Exception e) {}
			}

			@Override
			public void onBtnFilterPhotoSelected() {
			}

			@Override
			public void onBtnFilterEventsSelected(boolean value) {
				try{
					// The filter button acts only on the events list, where it opens the city
					// picker.
					if (getCurrentFragment() == FRAGMENT.EVENTS) {
						onCityPickerSelected();
					}
				}catch(Exception e){}
			}

			@Override
			public void onBackSelected() {
				onBackAction();
			}

			@Override
			public void onBtnEditEventSelected() {
				// Passing null makes onEditEvent take the event from the open event fragment.
				onEditEvent(null);
			}

			@Override
			public void onBtnNotificationsSelected(boolean value) {
				try{
					if(value){
						
						// Same flow as search: pop one entry, switch the home fragment to
						// notifications, close search and set the action bar, leaving the tracker
						// unchanged.
						fragmentManager.popBackStack();
						Log.e("fragments", fragmentManager.getFragments().toString());
						Fragment f = fragmentManager.findFragmentByTag(TAG_HOME);
						((FragmentHome) f).displayNotificationsUI(value);
						((FragmentHome) f).closeSearch();
						actionBar.updateActionBar(FRAGMENT.NOTIFICATIONS);
					}else{
						onBackAction();
					}
				}catch(Exception e){}
			}
		});
		actionBarStatic = actionBar;
		
		// Three banner tags are mapped to their ids before the ad SDK is initialised. The home
		// interstitial is then requested each time initialize runs.
		Map<String, String> banners = new HashMap<String, String>();
		banners.put(Configuration.ZEDO_BANNER_TAG, Configuration.ZEDO_BANNER_ID);
		banners.put(Configuration.ZEDO_BANNER_HOME_TAG, Configuration.ZEDO_BANNER_HOME_ID);
		banners.put(Configuration.ZEDO_HOME_INTER_TAG, Configuration.ZEDO_HOME_INTER_ID);
		ZedoAndroidSdk.init(getApplicationContext(), Configuration.ZEDO_NETWORK_ID, banners);
		AdRenderer.showFullScreenInterstitial(HomeActivity.this, Configuration.ZEDO_HOME_INTER_TAG);
	}
	
	/**
	 * Posted to the UI thread so login callbacks can call it from any thread. When logged in, the
	 * menu shows Logout and the user events row; when logged out, it shows Login and hides that
	 * row. New event stays visible in both cases because onCreateNewEvent asks for login.
	 */
	void updateLoggedInState() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					if (DataAccess.getInstance().isLoggedIn()) {
						tvLogout.setText(R.string.menu_logout);
						llNewEvent.setVisibility(View.VISIBLE);
						llUserEvents.setVisibility(View.VISIBLE);
					} else {
						tvLogout.setText(R.string.menu_login);
						llNewEvent.setVisibility(View.VISIBLE);
						llUserEvents.setVisibility(View.GONE);
					}
					
					// The open events list or event detail recomputes its own login-dependent
					// controls.
					if (getCurrentFragment() == FRAGMENT.EVENTS) {
						((FragmentEvents)fragment).updateNewEventVisibility();
					} else if (getCurrentFragment() == FRAGMENT.EVENT) {
						((FragmentEvent)fragment).updateReportVisibility();
					}
				}catch(Exception e){}
			}
		});
	}
	
	/**
	 * Hides the menu by opening the layer, doing nothing if it is already opened. Both branches
	 * open with animation; the flag only decides whether a background thread first waits 300 ms
	 * before posting the call to the UI thread.
	 */
	void closeSlidingMenu(boolean animated) {
		if (!animated) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(!slidingLayer.isOpened()){
						slidingLayer.openLayer(true);
					}
				}
			});
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						Thread.sleep(300);
					}catch(Exception e) {}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(!slidingLayer.isOpened()){
								slidingLayer.openLayer(true);
							}
						}
					});
				}
			}).start();
		}
	}
	
	//Keep track of fragments
	Configuration.FRAGMENT initFragmentTracker(){
		// Replaces the list with a fresh one holding only HOME, so the section returned is HOME.
		try{
			arrayFragmentsTrack = new ArrayList<Configuration.FRAGMENT>();
			arrayFragmentsTrack.add(FRAGMENT.HOME);
		}catch(Exception e){e.printStackTrace();}
		return getCurrentFragment();
	}
	
	/**
	 * With add=true, f is pushed. With add=false, the top is popped, and popping repeats while the
	 * new top is NOTIFICATIONS or SEARCH. Example: [HOME, SEARCH, EVENT] pops EVENT, finds SEARCH,
	 * pops again and returns HOME. Popping an empty list throws, which is printed and caught, and
	 * HOME is returned.
	 */
	Configuration.FRAGMENT updateFragmentTracker(boolean add, Configuration.FRAGMENT f){
		Configuration.FRAGMENT fragment = FRAGMENT.HOME;
		try{
			if (add) {
				arrayFragmentsTrack.add(f);
			}else{
				arrayFragmentsTrack.remove(arrayFragmentsTrack.size()-1);
				if((getCurrentFragment() == FRAGMENT.NOTIFICATIONS) 
						|| (getCurrentFragment() == FRAGMENT.SEARCH)) {
					updateFragmentTracker(false, null);
				}
			}
			fragment = getCurrentFragment();
		}catch(Exception e){e.printStackTrace();}
		return fragment;
	}
	
	/**
	 * Returns the top of the list, or HOME when the list is null or empty.
	 */
	Configuration.FRAGMENT getCurrentFragment(){
		Configuration.FRAGMENT fragment = FRAGMENT.HOME;
		try{
			if ((arrayFragmentsTrack != null) && (arrayFragmentsTrack.size()>0)) {
				fragment = arrayFragmentsTrack.get(arrayFragmentsTrack.size()-1);
			}
		}catch(Exception e){e.printStackTrace();}
		return fragment;
	}

	/**
	 * Every menu section starts from home. Fragments above home are popped, home is hidden, the
	 * section is loaded, any overlay dialog is closed and home is reset if current, and the menu
	 * is hidden after 300 ms.
	 */
	void switchSection(Configuration.FRAGMENT section) {
		
		popAllFragments();
		hideHomeFragment();
		loadSection(section);
		onCreateNewEvent(false);
		closeSlidingMenu(true);
	}
	
	
	void loadSection(Configuration.FRAGMENT section) {
		switch(section){
		case HOME :
			// Home is added without a back stack entry, so it stays under every other section.
			// When getBackStackEntryCount reports no entries, a new FragmentHome is added under
			// TAG_HOME. Otherwise the one already under that tag is reused and its list restarted
			// after 1200 ms.
			fragmentManager.popBackStack();
			initFragmentTracker();
			int count = fragmentManager.getBackStackEntryCount();
			if(count==0) {
				fragment = new FragmentHome();
				fragmentManager.beginTransaction().add(R.id.flContainer, fragment, TAG_HOME).commit();
			}else {
				fragment = (FragmentHome)fragmentManager.findFragmentByTag(TAG_HOME);
				resetHomeFragment(1200);
			}
			updateMenuItemSelector(FRAGMENT.HOME);
			break;
		case ARTICLES : 
			fragment = new FragmentArticles();
			// Other sections are added on top with a back stack entry. The tracker push right
			// after keeps arrayFragmentsTrack one element per entry, plus HOME at index 0.
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment, TAG_ARTICLES).commit();
			updateFragmentTracker(true, FRAGMENT.ARTICLES);
			updateMenuItemSelector(FRAGMENT.ARTICLES);
			break;
		case EVENTS : 
			fragment = new FragmentEvents();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment, TAG_EVENTS).commit();
			updateFragmentTracker(true, FRAGMENT.EVENTS);
			// Entering events resets the chosen city to the first one.
			resetCities();
			updateMenuItemSelector(FRAGMENT.EVENTS);
			break;
		case USER_EVENTS :
			fragment = new FragmentUserEvents();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment, TAG_USER_EVENTS).commit();
			updateFragmentTracker(true, FRAGMENT.USER_EVENTS);
			updateMenuItemSelector(FRAGMENT.USER_EVENTS);
			break;
		case TERMS :
			fragment = new FragmentTerms();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment).commit();
			updateFragmentTracker(true, FRAGMENT.TERMS);
			updateMenuItemSelector(FRAGMENT.TERMS);
			break;
		}
		
		
		// Action bar and analytics follow the tracker's top once the section is loaded.
		actionBar.updateActionBar(getCurrentFragment());
		sendTrackingView();
	}
	
	/**
	 * Pops the oldest back stack entry inclusively, which removes every fragment above home. With
	 * an empty stack, getBackStackEntryAt throws and the tracker, action bar and menu are left as
	 * they were.
	 */
	void popAllFragments() {
		try{
			homeId = fragmentManager.getBackStackEntryAt(0).getId();
			fragmentManager.popBackStack(homeId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragment = (FragmentHome)fragmentManager.findFragmentByTag(TAG_HOME);
			initFragmentTracker();
			actionBar.updateActionBar(getCurrentFragment());
			closeSlidingMenu(true);
		}catch(Exception e){}
	}
	
	/**
	 * Acts only while home is the tracked section; fragment must then point at the FragmentHome,
	 * otherwise the cast throws and nothing happens.
	 */
	void resetHomeFragment(int animationLag) {
		try{
			if ((getCurrentFragment() == FRAGMENT.HOME)) {
				((FragmentHome)fragment).showLayout(true);
				((FragmentHome)fragment).closeSearch();
				((FragmentHome)fragment).startListAnimation(animationLag);
			}
		}catch(Exception e){}
	}
	
	void hideHomeFragment() {
		try{
			if ((getCurrentFragment() == FRAGMENT.HOME)) {
				((FragmentHome)fragment).stopListAnimation();
				((FragmentHome)fragment).showLayout(false);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Home's list animates only when neither the overlay dialog nor the login dialog is showing,
	 * so closing either of them can call this to restart it.
	 */
	void startHomeAnimation(int animationLag) {
		try{
			if ((getCurrentFragment() == FRAGMENT.HOME) && (rlDialogContainer.getVisibility() != View.VISIBLE) && (!LoginProvider.getInstance().isDialogShown())) {
				((FragmentHome)fragment).startListAnimation(animationLag);
			}
		}catch(Exception e){}
	}
	
	void stopHomeAnimation() {
		try{
			if ((getCurrentFragment() == FRAGMENT.HOME)) {
				((FragmentHome)fragment).stopListAnimation();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Picks the login screen name while the login dialog is up, and otherwise one string resource
	 * per tracked section. NOTIFICATIONS falls through to default after setting its name, and
	 * sections without a case keep the initial value.
	 */
	void sendTrackingView() {
		try{
			String screen = "";
			if (LoginProvider.getInstance().isDialogShown()) {
				screen = getString(R.string.screen_login);
			} else {

				switch(getCurrentFragment()){
				case HOME 				: screen = getString(R.string.screen_home);
				break;
				case SEARCH 			: screen = getString(R.string.screen_search);
				break;
				case ARTICLES 			: screen = getString(R.string.screen_articles);
				break;
				case ARTICLE 			: screen = getString(R.string.screen_article);
				break;
				case EVENTS 			: screen = getString(R.string.screen_events);
				break;
				case USER_EVENTS 		: screen = getString(R.string.screen_user_events);
				break;
				case EVENT 				: screen = getString(R.string.screen_event);
				break;
				case TERMS 				: screen = getString(R.string.screen_tos);
				break;
				case NOTIFICATIONS		: screen = getString(R.string.screen_notification);
				default:
				break;
				}
			}
			// After the screen is changed, we send the hit to Google Analytics
			mGaTracker.set(Fields.SCREEN_NAME, screen);
			// SCREEN_NAME is set on the tracker first so the app-view hit carries it.
			mGaTracker.send(MapBuilder.createAppView()
					.build());
		}catch(Exception e){}
		
	}

	//- ################ CLICKS ################ //
	
	@Override
	public void onClick(View v) {

		// Menu rows act only while the menu is showing, that is while the layer is not opened.
		// llTouch opens the layer to hide the menu. Camera, gallery and overlay taps act in any
		// state, and a tap on rlDialogContainer closes the dialog.
		switch(v.getId()){
		case R.id.llFromCamera 		: onCameraSelected();
									break;
		case R.id.llFromGallery 	: onGalleryPickerSelected();
									break;
		case R.id.rlDialogContainer		: closeDialog();
										break;
		case R.id.llNewEvent 		: if (!slidingLayer.isOpened()) {onCreateNewEvent(true);}
										break;
		case R.id.llTouch 			: if (!slidingLayer.isOpened()) {slidingLayer.openLayer(true);}
										break;
		case R.id.llHome 			: if (!slidingLayer.isOpened()) { switchSection(FRAGMENT.HOME); }
									  break;
		case R.id.llEvents 			: if (!slidingLayer.isOpened()) {onEventsSelected();}
										  break;
		case R.id.llArticles 		: if (!slidingLayer.isOpened()) {onArticlesSelected();}
										  break;
		case R.id.llUserEvents 	: if (!slidingLayer.isOpened()) {switchSection(FRAGMENT.USER_EVENTS);}
										  break;
		case R.id.llLogout 			: if (!slidingLayer.isOpened()) {changeLoginState();}
										  break;
		case R.id.llRights 			: if (!slidingLayer.isOpened()) {displayTerms();}
									  break;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
		// Back goes to onBackAction first, and to the default handling only when onBackAction
		// declines. Menu toggles the layer, and all other keys go to the default handling.
		boolean handled = true;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        		handled = onBackAction();
	    			if(!handled) handled = super.onKeyDown(keyCode, event);
	                break;
	        case KeyEvent.KEYCODE_MENU:
        				if (!slidingLayer.isOpened()) {
							slidingLayer.openLayer(true);
						} else {
							slidingLayer.closeLayer(true);
						}
	                break;
            default : handled = super.onKeyDown(keyCode, event);
            break;
	    }
	    return handled;
	}
	
	/**
	 * Back runs in this priority order: hide the keyboard, hide an open menu, close an overlay
	 * dialog, leave search or notifications, then pop one fragment. It returns false only when the
	 * back stack is empty, so the system handles Back.
	 */
	boolean onBackAction() {
		try{
			InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}catch(Exception e){}
		boolean handled = false;
		try{
			if(!slidingLayer.isOpened()) {
				slidingLayer.openLayer(true);
				handled = true;
			}else if(rlDialogContainer.getVisibility() == View.VISIBLE) {
				onCreateNewEvent(false);
				// With nothing on the back stack, the action bar is redrawn for the tracked
				// section.
				if(fragmentManager.getBackStackEntryCount() == 0){actionBar.updateActionBar(getCurrentFragment());}
				handled = true;
			} else {
				Configuration.FRAGMENT currentFrag = getCurrentFragment();
				// Search and notifications sit over home. Leaving either pops one entry, points
				// fragment back at the home fragment and pops the tracker, which also drops any
				// SEARCH or NOTIFICATIONS left below.
				if(currentFrag == Configuration.FRAGMENT.SEARCH) {
					fragmentManager.popBackStack();
					fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_HOME);
					((FragmentHome) fragment).closeSearch();
					actionBar.updateActionBar(updateFragmentTracker(false, null));
					sendTrackingView();
					handled = true;
				} else if(currentFrag == Configuration.FRAGMENT.NOTIFICATIONS) {
					fragmentManager.popBackStack();
					fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_HOME);
					((FragmentHome) fragment).closeNotifications();
					actionBar.updateActionBar(updateFragmentTracker(false, null));
					sendTrackingView();
					handled = true;
				}else {
					int count = fragmentManager.getBackStackEntryCount();
					if(count > 0) {
						fragmentManager.popBackStack();
						// The revealed section is looked up by tag and its UI shown again, since
						// opening a detail hid it. Example: [HOME, EVENTS, EVENT] pops to EVENTS,
						// and the TAG_EVENTS fragment gets updateUIVisibility(true). Home gets its
						// layout back and its animation restarted after 200 ms.
						currentFrag = updateFragmentTracker(false, null);
						actionBar.updateActionBar(currentFrag);
						updateMenuItemSelector(currentFrag);
						if(currentFrag == Configuration.FRAGMENT.EVENTS) {
							fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_EVENTS);
							((FragmentEvents)fragment).updateUIVisibility(true);
						}else if(currentFrag == Configuration.FRAGMENT.ARTICLES) {
							fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_ARTICLES);
							((FragmentArticles)fragment).updateUIVisibility(true);
						}else if(currentFrag == Configuration.FRAGMENT.USER_EVENTS) {
							fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_USER_EVENTS);
							((FragmentUserEvents)fragment).updateUIVisibility(true);
						}else if(currentFrag == Configuration.FRAGMENT.HOME) {
							fragment = (BaseFragment)fragmentManager.findFragmentByTag(TAG_HOME);
							resetHomeFragment(200);
						}
						sendTrackingView();
						handled = true;
					}else {
						handled = false;
					}
				}
			}
		}catch(Exception e){}
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ShareProvider sees every result first, and any overlay dialog is closed whatever the
		// request was.
		super.onActivityResult(requestCode, resultCode, data);
		ShareProvider.getInstance().onActivityResult(requestCode, resultCode, data);
		closeDialog();
		if (requestCode == CAMERA_VIEW) {
			try{
				ContentResolver cr = getContentResolver();
				// Content observers of the external storage URI are notified before the gallery
				// picker opens.
				Uri dirStorage = Uri.fromFile(Environment.getExternalStorageDirectory());
				cr.notifyChange(dirStorage, null);
			}catch(Exception e){}
				onGalleryPickerSelected();
		} else if (requestCode == EDIT_EVENT) {
			// After a successful edit, an open user event is left with Back and the list is
			// refreshed; on the user events list, the list is just refreshed. Both steps are
			// posted, so they run after this callback returns.
			switch(resultCode){
			case RESULT_OK : try{
								if (getCurrentFragment() == FRAGMENT.USER_EVENT) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											try{
												// The section is checked again inside the Runnable
												// because it may have changed before the Runnable
												// runs.
												if (getCurrentFragment() == FRAGMENT.USER_EVENT) {
													// When the event was opened from the user events
													// list, onBackAction points fragment at that list
													// before updateContent runs.
													onBackAction();
													((FragmentUserEvents)fragment).updateContent();
												}
											}catch(Exception e){}
										}
									});
								} else if (getCurrentFragment() == FRAGMENT.USER_EVENTS) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											try{
												((FragmentUserEvents)fragment).updateContent();
											}catch(Exception e){}
										}
									});
								}
			}catch(Exception e){}
			break;
			// Edit screen asks to continue with the gallery picker
			case 10 : try{
				final Bundle extras = data.getExtras();
				if ((extras != null) && (extras.containsKey("event"))) {
					DataAccess.getInstance().storeEditEventObject((LayalinaData)extras.get("event"));
				}
			}catch(Exception e){}
			onGalleryPickerSelected();
			break;
			// Edit screen asks to continue with the camera
			case 11 : try{
				final Bundle extras = data.getExtras();
				if ((extras != null) && (extras.containsKey("event"))) {
					DataAccess.getInstance().storeEditEventObject((LayalinaData)extras.get("event"));
				}
			}catch(Exception e){}
			onCameraSelected();
			break;
			}
		}
	}
	
	//- ################ FRAGMENT LISTENER METHODS ################ //

	@Override
	public void onDisplayProgressDialog(int resourceId) {
		// The message is set on the calling thread, and only show() is posted to the UI thread.
		try{
			pd.setMessage(getString(resourceId));
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					pd.show();
				}
			});
		}catch(Exception e){}
	}

	@Override
	public void onDismissProgressDialog( ) {
		// Posted to the same handler, so a dismiss runs after any show posted earlier from the
		// same thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				pd.dismiss();
			}
		});
		
	}
	
	/**
	 * Highlights the menu row for the section. The detail sections EVENT, ARTICLE and USER_EVENT
	 * light their list's row. Posted, so it can be called from any thread.
	 */
	public void updateMenuItemSelector(final Configuration.FRAGMENT currentFragment) {

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					llHome.setBackgroundResource((currentFragment == FRAGMENT.HOME) ? R.color.sliding_menu_item : R.drawable.selector_menu_item);
					llEvents.setBackgroundResource((currentFragment == FRAGMENT.EVENTS || currentFragment == FRAGMENT.EVENT) ? R.color.sliding_menu_item : R.drawable.selector_menu_item);
					llArticles.setBackgroundResource((currentFragment == FRAGMENT.ARTICLES || currentFragment == FRAGMENT.ARTICLE) ? R.color.sliding_menu_item : R.drawable.selector_menu_item);
					llTerms.setBackgroundResource((currentFragment == FRAGMENT.TERMS) ? R.color.sliding_menu_item : R.drawable.selector_menu_item);
					llUserEvents.setBackgroundResource((currentFragment == FRAGMENT.USER_EVENTS || currentFragment == FRAGMENT.USER_EVENT) ? R.color.sliding_menu_item : R.drawable.selector_menu_item);
				}catch(Exception e){}
			}
		});

	}
	
	@Override
	public void onEventSelected(LayalinaData event) {
		try{
			// Events written by the current user are tracked as USER_EVENT, which is the section
			// where onEditEvent accepts the edit button.
			Configuration.FRAGMENT eventType = FRAGMENT.EVENT;
			if (event.isUserAuthor()) {
				eventType = FRAGMENT.USER_EVENT;
			}
			// The screen below is hidden before the detail is added on top. Home stops its list,
			// and the events and user events lists hide their UI, which onBackAction shows again.
			if (getCurrentFragment() == FRAGMENT.HOME) {
				hideHomeFragment();
			} else {
				try{
					if (getCurrentFragment() == FRAGMENT.EVENTS) {
						((FragmentEvents)fragment).updateUIVisibility(false);
					} else if (getCurrentFragment() == FRAGMENT.USER_EVENTS) {
						((FragmentUserEvents)fragment).updateUIVisibility(false);
					}
				}catch(Exception e){}
			}
			fragment = new FragmentEvent();
			// commit() only schedules the transaction, so setupEvent is called on the new fragment
			// before it is attached.
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment, TAG_EVENT).commit();
			((FragmentEvent)fragment).setupEvent(event);
			actionBar.updateActionBar(updateFragmentTracker(true, eventType));
			updateMenuItemSelector(eventType);
			sendTrackingView();
		}catch(Exception e){}
	}
	
	@Override
	public void onArticleSelected(LayalinaData article) {
		try{
			if (getCurrentFragment() == FRAGMENT.HOME) {
				hideHomeFragment();
			} else if (getCurrentFragment() == FRAGMENT.ARTICLES) {
				((FragmentArticles)fragment).updateUIVisibility(false);
			}
			// The article fragment carries no tag. On Back, onBackAction looks up the section
			// beneath it, not the article itself.
			fragment = new FragmentArticle();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment).commit();
			((FragmentArticle)fragment).setupArticle(article);
			actionBar.updateActionBar(updateFragmentTracker(true, FRAGMENT.ARTICLE));
			updateMenuItemSelector(FRAGMENT.ARTICLE);
			sendTrackingView();
		}catch(Exception e){}
	}

	@Override
	public void onEditEvent(LayalinaData event) {
		try{
			// There are two entry points. The action bar edit button passes null while a user
			// event is open, and the event is then read from the fragment under TAG_EVENT. The
			// user events list passes its event directly. Any other combination does nothing.
			if (getCurrentFragment() == FRAGMENT.USER_EVENT && event == null) {
				Fragment f = fragmentManager.findFragmentByTag(TAG_EVENT);
				LayalinaData eventObj = ((FragmentEvent)f).getEvent();
				Intent i = new Intent(this, EventEditActivity.class);
				i.putExtra("event", eventObj);
				startActivityForResult(i, EDIT_EVENT);
			 }else if (getCurrentFragment() == FRAGMENT.USER_EVENTS && event != null) {
				Intent i = new Intent(this, EventEditActivity.class);
				i.putExtra("event", event);
				startActivityForResult(i, EDIT_EVENT);
			}
		}catch(Exception e){}
	}
	
	
	
	@Override
	public void onSearchSelected() {
		try{
			// Search and notifications are pushed like any section. The tracker skips past them
			// when a section above them is popped.
			fragment = new FragmentSearch();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment).commit();
			actionBar.updateActionBar(updateFragmentTracker(true, FRAGMENT.SEARCH));
			sendTrackingView();
		}catch(Exception e){}
	}
	
	@Override
	public void onNotificationsSelected() {
		try{
			fragment = new FragmentNotifications();
			fragmentManager.beginTransaction().addToBackStack(null).add(R.id.flContainer, fragment).commit();
			actionBar.updateActionBar(updateFragmentTracker(true, FRAGMENT.NOTIFICATIONS));
			sendTrackingView();
		}catch(Exception e){}
	}
	
	@Override
	public void onEventsSelected() {
		switchSection(FRAGMENT.EVENTS);
	}
	
	@Override
	public void onArticlesSelected() {
		switchSection(FRAGMENT.ARTICLES);
	}
	
	void displayTerms() {
		switchSection(FRAGMENT.TERMS);
	}
	
	LayalinaLoginListener loginListener = new LayalinaLoginListener() {
		
		@Override
		public void onUserStateChanged(boolean isLoggedIn) {
			// Menu rows are refreshed on every state change. A new event requested while logged
			// out continues only after a successful login.
			updateLoggedInState();
			if (isLoggedIn && gotoNewEvent) {
				gotoNewEvent = false;
				onCreateNewEvent(true);
			}
		}
		
		@Override
		public void onLoginDialogVisible(boolean isVisible) {
			// A hidden login dialog ends any pending new-event request and lets the home list
			// animate again after 200 ms.
			if (!isVisible) {
				gotoNewEvent = false;
				startHomeAnimation(200);
			}
			sendTrackingView();
		}
	};
	
	/**
	 * Logout drops the saved user, refreshes the menu and returns home. Login stops the home
	 * animation and hands over to LoginProvider, whose listener refreshes the menu afterwards.
	 */
	void changeLoginState() {
		closeSlidingMenu(true);
		try{
			if (DataAccess.getInstance().isLoggedIn()) {
				DataAccess.getInstance().removeSavedUser();
				updateLoggedInState();
				switchSection(FRAGMENT.HOME);
			} else {
				stopHomeAnimation();
				LoginProvider.getInstance().handleLoginRequest(this,loginListener);
			}
		}catch(Exception e){}
		
	}
	
	@Override
	public void onDisplayEventPhotos(LayalinaData event) {
		try{
			Intent i = new Intent(getApplicationContext(), PhotoViewerActivity.class);
			i.putExtra("event", event);
			startActivityForResult(i, PHOTO_VIEWER);
		}catch(Exception e){}
	}

	@Override
	public void onCreateNewEvent(boolean open) {
		// Opening requires a login. A logged-in user gets the photo source dialog, while otherwise
		// the request is remembered in gotoNewEvent and the login dialog is shown. Closing just
		// dismisses the overlay and resets home.
		if (open) {
			if(DataAccess.getInstance().isLoggedIn()) {
				closeSlidingMenu(true);
				stopHomeAnimation();
				displayDialog(DIALOG_TYPE.PHOTO_SOURCE);
			} else {
				closeSlidingMenu(true);
				stopHomeAnimation();
				gotoNewEvent = true;
				LoginProvider.getInstance().handleLoginRequest(this,loginListener);
			}
		} else {
			closeDialog();
			resetHomeFragment(100);
		}
	}
	
	public void onGalleryPickerSelected() {
		// NewEventActivity receives the event stored by the edit flow, if there is one, so an edit
		// started in EventEditActivity continues with that event.
		Intent i = new Intent(getApplicationContext(), NewEventActivity.class);
		try{
			LayalinaData eventToEdit = DataAccess.getInstance().getStoredEditEventObject();
			if (eventToEdit != null) {
				i.putExtra("event", eventToEdit);
			}
		}catch(Exception e){}
		startActivityForResult(i, NEW_EVENT);
	}
	
	@Override
	public void onShowPhotoFilterButton(boolean show) {
		actionBar.updateFilterPhoto(show, false);
	}
	
	@Override
	public void onPresetCity(String city) {
	}

	@Override
	public void onCameraSelected() {
		try{
			// Opens a camera app in still-image mode. Its result comes back as CAMERA_VIEW and
			// leads on to the gallery picker.
			Intent takePictureIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			startActivityForResult(takePictureIntent, CAMERA_VIEW);
		}catch(Exception e){}
	}

	@Override
	public void onDatePickerSelected(long seconds) {
		
	}

	@Override
	public void onNewEventInfoSelected(ArrayList<String> photos, HashMap<String, ArrayList<String>> tags) {
		
	}

	@Override
	public void onNewEventSubmitSelected(String eventId) {
		
		
	}

	void startUploadService(String eventId) {
		try{
			Intent i = new Intent("com.nordatec.apps.android.layalina.upload_photos");
			startService(i);
		}catch(Exception e){}
	}
	
	void displayDialog(final DIALOG_TYPE dialogType) {
		try{
			// The keyboard is hidden first. Then, on the UI thread, exactly one panel is made
			// visible inside rlDialogContainer, and the container is shown and focused.
			InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}catch(Exception e){}
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					switch(dialogType){
					case PHOTO_SOURCE :
						llPhotoSource.setVisibility(View.VISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(HomeActivity.this);
																	break;
					case DATE_PICKER : 
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.VISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(HomeActivity.this);
																	break;
					case CITY : 
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.VISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(HomeActivity.this);
																	break;
					// LOADING does not set the container's click listener, so once closeDialog has
					// cleared it, a tap on the overlay leaves the spinner up; Back still closes
					// it.
					case LOADING : 
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.VISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
																	break;
					case MESSAGE : 
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.VISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(HomeActivity.this);
					}
					
					// Giving llCity and llDatePicker a listener makes them consume taps, so those
					// taps do not reach the overlay, whose click closes the dialog. onClick has no
					// case for their ids.
					llCity.setOnClickListener(HomeActivity.this);
					llDatePicker.setOnClickListener(HomeActivity.this);
				}catch(Exception e){}
				
				
			}
		});

	}
	
	void closeDialog() {
		// Hiding and clearing the listener happen only for a visible overlay. Either way,
		// startHomeAnimation checks for itself whether home may animate.
		if (rlDialogContainer.getVisibility() == View.VISIBLE) {
			rlDialogContainer.setVisibility(View.INVISIBLE);
			rlDialogContainer.setOnClickListener(null);
		}
		startHomeAnimation(0);
	}
	
	@Override
	public void onDisplayMessage(final int messageStringResId) {
		// Turns the shared message panel into an error prompt. Retry reloads the current
		// fragment's content, and Home pops back to the home fragment; both then close the dialog.
		// The button listeners are replaced on every call because onDisplayReportDialog reuses the
		// same buttons.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					((TextView) llMessage.findViewById(R.id.tvTitle)).setText(messageStringResId);
					
					((Button)llMessage.findViewById(R.id.btnRetry)).setText(R.string.retry);
					((Button)llMessage.findViewById(R.id.btnHome)).setText(R.string.go_back_home);

					((TextView) llMessage.findViewById(R.id.tvTitle)).setTypeface(Configuration.getBoldTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnRetry)).setTypeface(Configuration.getNormalTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnHome)).setTypeface(Configuration.getNormalTextTypeFace());

					llMessage.findViewById(R.id.btnRetry).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								fragment.updateContent();
							}catch(Exception e){}
							closeDialog();
						}
					});
					llMessage.findViewById(R.id.btnHome).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popAllFragments();
							resetHomeFragment(200);
							closeDialog();
						}
					});
					
					displayDialog(DIALOG_TYPE.MESSAGE);
				} catch(Exception e) {}
			}
		});
	}

	@Override
	public void onDisplayReportDialog(final String eventId, final boolean isPhotoReport, final String photoUrl) {
		// Uses the same panel as onDisplayMessage with Yes and No labels. Yes sends the report on
		// a background thread and closes at once without waiting for the result; No just closes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					int messageStringResId = R.string.report_event;
					if(isPhotoReport) {
						messageStringResId = R.string.report_photo;
					}
					((TextView) llMessage.findViewById(R.id.tvTitle)).setText(messageStringResId);
					
					((Button)llMessage.findViewById(R.id.btnRetry)).setText(R.string.yes);
					((Button)llMessage.findViewById(R.id.btnHome)).setText(R.string.no);

					((TextView) llMessage.findViewById(R.id.tvTitle)).setTypeface(Configuration.getBoldTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnRetry)).setTypeface(Configuration.getNormalTextTypeFace());
					((Button)llMessage.findViewById(R.id.btnHome)).setTypeface(Configuration.getNormalTextTypeFace());

					llMessage.findViewById(R.id.btnRetry).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try{
										DataAccess.getInstance().report(eventId, isPhotoReport, photoUrl);
									}catch(Exception e){}
								}
							}).start();
							closeDialog();
						}
					});
					llMessage.findViewById(R.id.btnHome).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							closeDialog();
						}
					});
					
					displayDialog(DIALOG_TYPE.MESSAGE);
				} catch(Exception e) {}
			}
		});
	}

	@Override
	public void onCityPickerSelected() {
		// The spinner shows while the cities load on a background thread. The result is applied on
		// the UI thread only if the overlay is still visible, so a dialog closed in the meantime
		// is not reopened. A null or empty list closes it with a toast.
		displayDialog(DIALOG_TYPE.LOADING);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String[] cities = DataAccess.getInstance().getCitiesList();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (rlDialogContainer.getVisibility() == View.VISIBLE) {
							if ((cities!=null) && (cities.length>0)) {
								displayDialogCity(cities);
							} else {
								closeDialog();
								Configuration.displayToast(R.string.message_cities_unavailable, Toast.LENGTH_SHORT);
							}
						}
						
					}
				});
			}
		}).start();
	}
	
	void displayDialogCity(String[] cities) {
		// Builds a cyclic wheel with the last confirmed city preselected. The Set button closes
		// the dialog first, then applies the wheel's position through setCity.
		wheelCity = (WheelView)findViewById(R.id.wheelCity);
		try{
			wheelCity.setViewAdapter(new CityArrayAdapter(Configuration.getAppContext(), cities, citySelected));
			wheelCity.setCyclic(true);
			wheelCity.setCurrentItem(citySelected);
			displayDialog(DIALOG_TYPE.CITY);
			((TextView) findViewById(R.id.tvTitleCity)).setTypeface(Configuration.getBoldTextTypeFace());
			((Button)findViewById(R.id.btnSetCity)).setTypeface(Configuration.getBoldTextTypeFace());
			findViewById(R.id.btnSetCity).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeDialog();
					setCity();
				}
			});
		}catch(Exception e){}
	}
	
	/**
	 * Only needed once the wheel exists, which is after the city picker has been opened at least
	 * once.
	 */
	void resetCities() {
		try{
			if (wheelCity != null) {
				citySelected = 0;
				wheelCity.setCurrentItem(citySelected);
			}
		}catch(Exception e){}
	}
	
	void setCity() {
		try{
			// The wheel index is looked up in a fresh getCitiesList result, so it relies on the
			// list keeping the same order as when the wheel was filled. For example, item 2
			// selects the third city. The city goes to the events filter or to the new event info
			// form, whichever is tracked.
			citySelected = wheelCity.getCurrentItem();
			final String city = DataAccess.getInstance().getCitiesList()[citySelected];
			if (getCurrentFragment() == FRAGMENT.EVENTS) {
				((FragmentEvents)fragment).setupFilterCity(city);
			} else if (getCurrentFragment() == FRAGMENT.NEW_EVENT_INFO) {
				((FragmentNewEventInfo)fragment).setCity(city);
			}
		}catch(Exception e){}
	}

	/**
	 * Wheel adapter that draws each city in the default text color and the normal typeface.
	 */
	private class CityArrayAdapter extends ArrayWheelAdapter<String> {

	    public CityArrayAdapter(Context context, String[] items, int current) {
	        super(context, items);
	    }

	    @Override
	    protected void configureTextView(TextView view) {
	        super.configureTextView(view);
	        view.setTextColor(Configuration.getColor(R.color.text_default));
	        view.setTypeface(Configuration.getNormalTextTypeFace());
	    }

	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        return super.getItem(index, cachedView, parent);
	    }
	}
	
	@SuppressLint("NewApi")
	private void registerDeviceTOGCM() {
		// context is stored for the AsyncTask and onResume. Registration starts only when Play
		// Services are usable and no stored id is valid for the current version.
		context = getApplicationContext();
		
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
	        	gcm = GoogleCloudMessaging.getInstance(this);
	        	regid = getRegistrationId(context);
	        	
		            if (regid.isEmpty()) {
		                registerInBackground();
		            }
		         
	    } else {
	        Log.i("Layalina Notifications v1.0", "No valid Google Play Services APK found.");
	    }
		 
	}
	/**
	 * A recoverable problem shows Google's resolution dialog under request code 9000, and anything
	 * else finishes the activity. Both cases return false, so GCM setup is skipped.
	 */
	private boolean checkPlayServices() {
	    int resultCode =GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("Layalina Notifications v1.0", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	/**
	 * An id counts only if it was stored under the current versionCode. The MIN_VALUE default
	 * cannot match a positive version code, so a missing version also forces a new registration.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i("Layalina Notifications v1.0", "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i("Layalina Notifications v1.0", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	private void registerInBackground() {
	    // Runs the network work off the UI thread. It obtains the id, posts it as form field regId
	    // to apiHost + "push/register", and stores it with the current version code once the post
	    // went through; a failed post stores nothing, so the next start registers again.
	    new AsyncTask<Void, Void, String>() {
	    	private HttpResponse response;

			@Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                regid = gcm.register(SENDER_ID);
	                msg = "Device registered, registration ID=" + regid;

	                // The path is appended directly, so apiHost has to end with a slash.
	                String url = Configuration.apiHost + "push/register";
	        	    HttpClient httpclient = new DefaultHttpClient();
	    			HttpPost httppost = new HttpPost(url);
	    			
	    			try{
	    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);  
	    				nameValuePairs.add(new BasicNameValuePair("regId",regid.toString()));  
	    				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    				response = httpclient.execute(httppost);
	    				Log.e("Response from Drupal",response.toString());
	    				Log.e("Response header",response.getStatusLine().toString());
	    			}catch(ClientProtocolException e){
	    				gcm.unregister();
	    				e.printStackTrace();
	    				throw e;
	    			}catch(UnsupportedEncodingException e){
	    				gcm.unregister();
	    				e.printStackTrace();
	    				throw e;
	    			}catch(IOException e){
	    				gcm.unregister();
	    				e.printStackTrace();
	    				throw e;
	    			}finally{
	    				// The client's connection manager is shut down whatever the outcome of the
	    				// post.
	    				httpclient.getConnectionManager().shutdown();
	    			}


	                // Persist the regID - no need to register again.
	                storeRegistrationId(context, regid);
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        // The confirmation dialog is shown once an id is stored, so not after a failed attempt.
	        @Override
	        protected void onPostExecute(String msg) {
	        	if (!getRegistrationId(context).isEmpty()) showConfirmationMsg();
	        }
	    }.execute(null,null,null);
	}
	/**
	 * Fonts are applied after show() because the dialog's message and button views only exist once
	 * it is shown; any failure just leaves the default fonts.
	 */
	public void showConfirmationMsg(){
		
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.push_confirmation_msg).setTitle(R.string.push_confirmation_title);
			builder.setPositiveButton(R.string.push_confirmation_close_dialog, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                if (dialog != null) {
	                	try{
	                	dialog.dismiss();
	                	}catch(Exception e){/*Do nothing*/}
	                }
	            }
	        });
	
			dialog = builder.create();
			dialog.show();
			((TextView)dialog.findViewById(android.R.id.message)).setTypeface(Configuration.getNormalTextTypeFace());
			((Button)dialog.findViewById(android.R.id.button1)).setTypeface(Configuration.getNormalTextTypeFace());
		}catch(Exception e){}
	}
	/**
	 * Keys in the GCM preferences file for the id and for the versionCode it was registered under.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	// GCM sender ID (project number)
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Private preferences file named after this class's simple name, shared by the reads and
	 * writes of the registration data.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
	    return getSharedPreferences(HomeActivity.class.getSimpleName(),Context.MODE_PRIVATE);
	}

	/**
	 * The app's own package should always be found, so a NameNotFoundException becomes an
	 * unchecked RuntimeException.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * commit() writes synchronously on the calling thread, here the AsyncTask's worker. The saved
	 * version is what getRegistrationId compares against on later starts.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i("Layalina Notifications v1.0", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
}

/*
 * Runs the screen for creating a new event, or for editing one passed in the "event" extra. It
 * starts with a gallery picker fragment and pushes an event-info fragment on top of it. A list of
 * Configuration.FRAGMENT values mirrors the fragment back stack, so back handling, action bar
 * state and analytics screen names follow the visible section. Panels inside rlDialogContainer act
 * as in-activity dialogs for city, date, photo source, loading and messages: displayDialog shows
 * them and closeDialog hides them. Fragments call back through OnFragmentEventListener, and
 * submitting starts an upload service and closes the activity.
 */
package com.nordatec.apps.android.layalina;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.fragments.FragmentEvents;
import com.nordatec.apps.android.layalina.fragments.FragmentGalleryPicker;
import com.nordatec.apps.android.layalina.fragments.FragmentNewEventInfo;
import com.nordatec.apps.android.layalina.fragments.OnFragmentEventListener;
import com.nordatec.apps.android.layalina.ui.LayalinaActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class NewEventActivity extends FragmentActivity implements
		OnFragmentEventListener, View.OnClickListener {

	LayalinaActionBar actionBar;

	/**
	 * Bound to the thread that builds the activity, the main thread; the posts below use it to
	 * reach the UI, including from the city-loading worker thread.
	 */
	Handler handler = new Handler();
	ProgressDialog pd;
	/**
	 * The fragment that callbacks act on. It is cast to FragmentGalleryPicker,
	 * FragmentNewEventInfo or FragmentEvents according to the tracker's top entry, so it must be
	 * reassigned whenever that entry changes.
	 */
	BaseFragment fragment = null;
	FragmentManager fragmentManager;

	/**
	 * Stack of sections whose last element is the visible one; GALLERY_PICKER is its base, and
	 * each addToBackStack is matched by a push and each pop by a removal.
	 */
	ArrayList<Configuration.FRAGMENT> arrayFragmentsTrack = new ArrayList<Configuration.FRAGMENT>();
	final String TAG_GALLERY_PICKER = "fragment_gallery_picker";
	/**
	 * Id of the first back stack entry, recorded by popAllFragments so the whole stack can be
	 * popped from it.
	 */
	int homeId = -1;

	FrameLayout flContainer;

	RelativeLayout rlDialogContainer;
	LinearLayout llCity, llDatePicker, llPhotoSource, llMessage;
	WheelView wheelCity;
	WheelView wheelMonth;
	WheelView wheelYear;
	WheelView wheelDay;

	ProgressBar pbLoading;

	// tracking
	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// The theme is set before setContentView so it applies to the inflated layout; a
			// failure keeps the manifest theme.
			if (Configuration.isGingerbread())
				setTheme(android.R.style.Theme_Black_NoTitleBar);
			else
				setTheme(android.R.style.Theme_Holo_NoActionBar);
		} catch (Exception e) {
			// ignore
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_event_activity);

		// tracking
		try {
			// initialize and the first section load share one try block, so a failure in
			// initialize silently skips loading the gallery picker.
			mGaTracker = EasyTracker.getInstance(this);
			initialize();
			switchSection(Configuration.FRAGMENT.GALLERY_PICKER);
		} catch (Exception e) {
		}

		try {
			// The extras are read after the first section has loaded, so isEditing and
			// eventEditing are still at their defaults during that load.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.containsKey("event")) {
				eventEditing = (LayalinaData) bundle.get("event");
				// eventEditing is kept even when its id is empty, but only a non-empty id switches
				// the screen into editing mode.
				if (eventEditing.getId() != null
						&& !eventEditing.getId().isEmpty()) {
					isEditing = true;
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Looks up the views, builds a non-cancelable indeterminate progress dialog and wires the
	 * custom action bar; it needs the layout from setContentView to exist first.
	 */
	void initialize() {

		fragmentManager = getSupportFragmentManager();

		flContainer = (FrameLayout) findViewById(R.id.flContainer);

		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setIndeterminate(true);

		// dialogs
		rlDialogContainer = (RelativeLayout) findViewById(R.id.rlDialogContainer);
		llCity = (LinearLayout) findViewById(R.id.llCity);
		llDatePicker = (LinearLayout) findViewById(R.id.llDatePicker);
		llPhotoSource = (LinearLayout) findViewById(R.id.llPhotoSource);
		llMessage = (LinearLayout) findViewById(R.id.llMessage);
		// The overlay starts hidden; onBackAction and closeDialog test its visibility to tell
		// whether a dialog is open.
		rlDialogContainer.setVisibility(View.INVISIBLE);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

		// fonts
		((TextView) findViewById(R.id.tvCamera)).setTypeface(Configuration
				.getBoldTextTypeFace());
		((TextView) findViewById(R.id.tvGallery)).setTypeface(Configuration
				.getBoldTextTypeFace());

		// A tap on the dimmed background reaches onClick, which closes the overlay.
		rlDialogContainer.setOnClickListener(this);

		// top menu
		actionBar = (LayalinaActionBar) findViewById(R.id.actionBar);
		actionBar.initialize();
		actionBar
				.setListener(new LayalinaActionBar.OnActionBarListener() {

					@Override
					public void onBtnSearchSelected(boolean search) {

					}

					@Override
					public void onBtnMenuSelected() {

					}

					@Override
					public void onBtnFilterPhotoSelected() {
						// filter
						setPhotoFilter();
					}

					@Override
					public void onBtnFilterEventsSelected(boolean show) {

					}

					@Override
					public void onBackSelected() {
						// The action bar's back arrow follows the same path as the hardware back
						// key; when onBackAction does not consume it, the activity closes.
						if (!onBackAction())
							finish();
					}

					@Override
					public void onBtnEditEventSelected() {

					}

					@Override
					public void onBtnNotificationsSelected(boolean show) {

					}

				});

	}

	/**
	 * Resets the tracker to a single GALLERY_PICKER entry and returns that entry through
	 * getCurrentFragment.
	 */
	Configuration.FRAGMENT initFragmentTracker() {
		try {
			arrayFragmentsTrack = new ArrayList<Configuration.FRAGMENT>();
			arrayFragmentsTrack.add(Configuration.FRAGMENT.GALLERY_PICKER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getCurrentFragment();
	}

	/**
	 * Push appends section; pop drops the last entry and ignores section. Popping an empty list
	 * makes remove(-1) throw, which is caught, so GALLERY_PICKER is returned.
	 */
	Configuration.FRAGMENT updateFragmentTracker(boolean push,
			Configuration.FRAGMENT section) {
		Configuration.FRAGMENT newItem = Configuration.FRAGMENT.GALLERY_PICKER;
		try {
			if (push)
				arrayFragmentsTrack.add(section);
			else
				arrayFragmentsTrack.remove(arrayFragmentsTrack.size() - 1);
			newItem = getCurrentFragment();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newItem;
	}

	/**
	 * Returns the top of the tracker, or GALLERY_PICKER when the list is null or empty.
	 */
	Configuration.FRAGMENT getCurrentFragment() {
		Configuration.FRAGMENT fragment = Configuration.FRAGMENT.GALLERY_PICKER;
		try {
			if (arrayFragmentsTrack != null && arrayFragmentsTrack.size() > 0)
				fragment = arrayFragmentsTrack
						.get(arrayFragmentsTrack.size() - 1);
		} catch (Exception e) {
		}
		return fragment;
	}

	/**
	 * Clears the back stack and tracker before loading, so the requested section becomes the only
	 * one.
	 */
	void switchSection(Configuration.FRAGMENT section) {
		popAllFragments();
		loadSection(section);
	}

	void loadSection(Configuration.FRAGMENT section) {
		try {

			switch (section) {
			case GALLERY_PICKER:
				// popBackStack only enqueues the pop, so the count read below still reflects the
				// stack before it runs.
				fragmentManager.popBackStack();
				initFragmentTracker();

				int count = fragmentManager.getBackStackEntryCount();
				// The picker is added without addToBackStack, so back stack pops never remove it.
				// It is created only when the stack is empty, as on first launch; otherwise the
				// existing instance is found by its tag.
				if (count == 0) {
					fragment = new FragmentGalleryPicker();
					fragmentManager.beginTransaction()
							.add(R.id.flContainer, fragment, TAG_GALLERY_PICKER)
							.commit();
				} else {
					fragment = (FragmentGalleryPicker) fragmentManager
							.findFragmentByTag(TAG_GALLERY_PICKER);
				}

				break;

			default:
				break;
			}

			sendTrackingView();
			actionBar.updateActionBar(getCurrentFragment());

		} catch (Exception e) {
			// Any failure while loading a section closes the activity rather than leaving an empty
			// container.
			finish();
		}
	}

	/**
	 * Pops every back stack entry and resets the tracker and action bar. With an empty back stack,
	 * getBackStackEntryAt(0) has no entry to return, so the catch skips the rest; loadSection
	 * resets the tracker anyway.
	 */
	void popAllFragments() {
		try {
			homeId = fragmentManager.getBackStackEntryAt(0).getId();
			// POP_BACK_STACK_INCLUSIVE pops the first entry as well as everything above it, which
			// clears the whole stack.
			fragmentManager.popBackStack(homeId,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragment = (FragmentGalleryPicker) fragmentManager
					.findFragmentByTag(TAG_GALLERY_PICKER);

			initFragmentTracker();
			actionBar.updateActionBar(getCurrentFragment());
		} catch (Exception e) {
		}

	}

	// tracking
	void sendTrackingView() {
		try {
			// Other sections keep this empty name, which is still sent as the screen.
			String screenName = "";

			switch (getCurrentFragment()) {
			case NEW_EVENT_INFO:
				screenName = getString(R.string.screen_event_info);
				break;
			case GALLERY_PICKER:
				// The picker reports two screens: the filter screen while it is editing a photo,
				// the gallery otherwise. The cast holds only while fragment refers to the picker.
				if (((FragmentGalleryPicker) fragment).isEditing())
					screenName = getString(R.string.screen_filters);
				else
					screenName = getString(R.string.screen_gallery);
				break;
			default:
				break;
			}

			// "&cd" is the Google Analytics screen name field; the app view hit sent next carries
			// it.
			mGaTracker.set("&cd", screenName);
			mGaTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {

		// Both the background and llTouch close whichever overlay panel is open.
		switch (view.getId()) {
		case R.id.rlDialogContainer:
		case R.id.llTouch:
			closeDialog();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is first offered to onBackAction; only when it is not consumed does the default
			// handling run, which finishes the activity.
			handled = onBackAction();
			if (handled)
				handled = handled;
			else
				handled = super.onKeyDown(keyCode, event);

			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Returns true when back was consumed. The order is: hide the keyboard, close an open overlay,
	 * handle the picker or info screen, and otherwise pop one back stack entry along with one
	 * tracker entry.
	 */
	boolean onBackAction() {

		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when nothing holds focus; the resulting exception is
			// ignored.
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {

		}

		boolean handled = false;
		try {
			if (rlDialogContainer.getVisibility() == View.VISIBLE) {
				closeDialog();

				if (fragmentManager.getBackStackEntryCount() == 0)
					actionBar.updateActionBar(getCurrentFragment());

				return true;
			}

			Configuration.FRAGMENT currentFragment = getCurrentFragment();

			if (currentFragment == Configuration.FRAGMENT.GALLERY_PICKER) {

				// Re-fetched by tag so the cast below works even when fragment last referred to
				// another fragment.
				fragment = (BaseFragment) fragmentManager
						.findFragmentByTag(TAG_GALLERY_PICKER);
				boolean editing = ((FragmentGalleryPicker) fragment)
						.isEditing();
				// While a photo is being edited, back only leaves the photo editor.
				if (editing)
						((FragmentGalleryPicker) fragment).showPhotoEdit(false,
								true);
				else {
					
					// When an existing event is being edited, false lets the caller finish the
					// activity without the cancel prompt.
					if(isEditing) {
						return false;
					}
					
					onCancelNewEvent();
				}

				// On the info screen of a new event, back asks for confirmation; when editing,
				// control falls through to the plain pop below and returns to the picker.
				return true;
			} else if (currentFragment == Configuration.FRAGMENT.NEW_EVENT_INFO
					&& !isEditing) {
				onCancelNewEventInfo();

				return true;
			}

			// The back stack and the tracker are popped together to stay in step; fragment is
			// re-pointed at the picker when that becomes current.
			int count = fragmentManager.getBackStackEntryCount();
			if (count > 0) {
				handled = true;
				fragmentManager.popBackStack();
				currentFragment = updateFragmentTracker(false, null);
				actionBar.updateActionBar(currentFragment);
				if (currentFragment == Configuration.FRAGMENT.GALLERY_PICKER) {
					fragment = (BaseFragment) fragmentManager
							.findFragmentByTag(TAG_GALLERY_PICKER);
				}

				sendTrackingView();
			}

		} catch (Exception e1) {
			// A failure counts as unhandled, so the caller falls back to finishing or default
			// handling.
			return false;
		}

		return handled;
	}

	@Override
	public void onDisplayProgressDialog(final int message) {
		try {
			pd.setMessage(getString(message));
			handler.post(new Runnable() {
				@Override
				public void run() {
					pd.show();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onDismissProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Shared by both confirmation dialogs; the negative button cancels whichever was shown last.
	 */
	AlertDialog alertDialog;

	void onCancelNewEvent() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					alertDialog.cancel();
					break;
				}
			}
		};

		builder.setMessage(R.string.message_cancel_event)
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.no, dialogClickListener);
		alertDialog = builder.show();

		// The message and button views exist only after show, so typefaces are applied here;
		// button1 and button2 are the platform's positive and negative buttons.
		try {
			((TextView) alertDialog.findViewById(android.R.id.message))
					.setTypeface(Configuration.getNormalTextTypeFace());
			((Button) alertDialog.findViewById(android.R.id.button1))
					.setTypeface(Configuration.getNormalTextTypeFace());
			((Button) alertDialog.findViewById(android.R.id.button2))
					.setTypeface(Configuration.getNormalTextTypeFace());
		} catch (Exception e) {

		}

	}

	void onCancelNewEventInfo() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes returns to the picker by clearing the back stack and the tracker.
					switchSection(Configuration.FRAGMENT.GALLERY_PICKER);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					alertDialog.cancel();
					break;
				}
			}
		};

		builder.setMessage(R.string.message_cancel_event_info)
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.no, dialogClickListener);
		alertDialog = builder.show();

		try {
			((TextView) alertDialog.findViewById(android.R.id.message))
					.setTypeface(Configuration.getNormalTextTypeFace());
			((Button) alertDialog.findViewById(android.R.id.button1))
					.setTypeface(Configuration.getNormalTextTypeFace());
			((Button) alertDialog.findViewById(android.R.id.button2))
					.setTypeface(Configuration.getNormalTextTypeFace());
		} catch (Exception e) {

		}

	}

	// camera picker method
	final int CAMERA_VIEW = 4;

	@Override
	public void onCameraSelected() {
		// Opens the camera app in still-image mode with no output target, so the camera app stores
		// the picture. When no camera app exists, nothing happens.
		Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		try {
			startActivityForResult(intent, CAMERA_VIEW);
		} catch (ActivityNotFoundException e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored: any return from the camera triggers a storage refresh and a
		// photo reload.
		if (requestCode == CAMERA_VIEW) {

			try {
				ContentResolver cr = this.getContentResolver();
				Uri dirStorage = Uri.fromFile(Environment
						.getExternalStorageDirectory());
				// Notifies observers registered on the external storage URI that its content
				// changed.
				cr.notifyChange(dirStorage, null);
			} catch (Exception e) {
			}

			// The photos are reloaded only when the picker is the visible section, because the
			// cast depends on it.
			if (getCurrentFragment() == Configuration.FRAGMENT.GALLERY_PICKER)
				((FragmentGalleryPicker) fragment).getStoragePhotos();
		}
	}

	@Override
	public void onShowPhotoFilterButton(boolean filter) {
		actionBar.updateFilterPhoto(filter, false);
		sendTrackingView();
	}

	@Override
	public void onNewEventInfoSelected(
			ArrayList<String> arrayPhotosSelected,
			HashMap<String, ArrayList<String>> mapTags) {
		try {
			// The info fragment is added on top of the picker, not replacing it, and put on the
			// back stack, so popping it reveals the picker again.
			fragment = new FragmentNewEventInfo();
			fragmentManager.beginTransaction().addToBackStack(null)
					.add(R.id.flContainer, fragment).commit();
			((FragmentNewEventInfo) fragment).setSelectedPhotos(
					arrayPhotosSelected, mapTags);

			if (isEditing) {
				((FragmentNewEventInfo) fragment).setUserEvent(eventEditing);
			}

			// This push matches the addToBackStack above and keeps the tracker aligned with the
			// fragment stack.
			Configuration.FRAGMENT currentFragment = updateFragmentTracker(
					true, Configuration.FRAGMENT.NEW_EVENT_INFO);
			actionBar.updateActionBar(currentFragment);
			sendTrackingView();

		} catch (Exception e) {

		}
	}

	@Override
	public void onNewEventSubmitSelected(String eventId) {
		try {
			// start service
			startUploadService(eventId);

			// The upload runs in a service, so finishing right after starting it does not end the
			// upload.
			finish();
		} catch (Exception e) {

		}
	}

	// Utils

	void displayDialog(final Configuration.DIALOG_TYPE type) {

		try {
			// The keyboard is hidden first so it does not cover the overlay panel.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {

		}

		// Posted so the method can be called from any thread; each case shows one panel and hides
		// the others.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					switch (type) {
					case PHOTO_SOURCE:
						llPhotoSource.setVisibility(View.VISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(NewEventActivity.this);
						break;
					case DATE_PICKER:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.VISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(NewEventActivity.this);
						break;
					case CITY:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.VISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(NewEventActivity.this);
						break;
					// LOADING does not attach the background listener, so after closeDialog has
					// cleared it, tapping the background leaves the spinner up; back still closes
					// it through onBackAction.
					case LOADING:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.VISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						break;
					case MESSAGE:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.VISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(NewEventActivity.this);
						break;
					default:
						break;
					}

					// Giving the panels a click listener makes them clickable, so taps inside them
					// are consumed instead of reaching the background and closing the dialog;
					// their ids fall to the default case in onClick.
					llCity.setOnClickListener(NewEventActivity.this);
					llDatePicker.setOnClickListener(NewEventActivity.this);

				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Hides the overlay and removes the background listener; it does nothing when the overlay is
	 * already hidden.
	 */
	void closeDialog() {
		if (rlDialogContainer.getVisibility() == View.VISIBLE) {
			rlDialogContainer.setVisibility(View.INVISIBLE);
			rlDialogContainer.setOnClickListener(null);
		}
	}

	@Override
	public void onDisplayMessage(final int message) {
		// Fills and styles the message panel, then shows it through displayDialog, which posts
		// again, so the panel appears one handler pass later.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					((TextView) llMessage.findViewById(R.id.tvTitle))
							.setText(message);
					((TextView) llMessage.findViewById(R.id.tvTitle))
							.setTypeface(Configuration.getBoldTextTypeFace());

					((Button) llMessage.findViewById(R.id.btnRetry))
							.setTypeface(Configuration.getNormalTextTypeFace());
					((Button) llMessage.findViewById(R.id.btnHome))
							.setTypeface(Configuration.getNormalTextTypeFace());

					llMessage.findViewById(R.id.btnRetry)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Retry asks the current fragment to reload its content
										// and then closes the panel; Home closes the activity.
										fragment.updateContent();
									} catch (Exception e) {

									}
									closeDialog();
								}
							});

					llMessage.findViewById(R.id.btnHome)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});

					displayDialog(Configuration.DIALOG_TYPE.MESSAGE);

				} catch (Exception e) {

				}
			}
		});
	}

	String tempCity = null;

	@Override
	public void onPresetCity(String city) {
		// Stores a city to preselect the next time the city wheel opens; displayDialogCity clears
		// it once it matches a list entry.
		tempCity = city;
	}

	@Override
	public void onCityPickerSelected() {
		// Shows the spinner, fetches the city list on a worker thread and posts the result back to
		// the main thread.
		displayDialog(Configuration.DIALOG_TYPE.LOADING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String[] cities = DataAccess.getInstance().getCitiesList();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// If the overlay was closed while loading, the result is dropped. An empty
						// or null list closes the overlay and shows a toast instead.
						if (rlDialogContainer.getVisibility() == View.VISIBLE) {
							if (cities != null && cities.length > 0) {
								displayDialogCity(cities);
							} else {
								closeDialog();
								Configuration.displayToast(
										R.string.message_cities_unavailable,
										Toast.LENGTH_SHORT);
							}
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Wheel index of the last chosen city, reused as the starting position whenever the wheel
	 * reopens.
	 */
	int citySelected = 0;

	void displayDialogCity(String[] cities) {
		try {
			wheelCity = (WheelView) findViewById(R.id.wheelCity);
			wheelCity.setViewAdapter(new DateArrayAdapter(Configuration
					.getAppContext(), cities, citySelected));
			wheelCity.setCyclic(true);

			try {
				if (tempCity != null) {
					// A preset city that matches a list entry overrides the previous index. When
					// it matches none, tempCity stays set and the previous index is used.
					for (int i = 0; i < cities.length; i++) {
						if (tempCity.equals(cities[i])) {
							citySelected = i;
							tempCity = null;
							break;
						}
					}
				}
			} catch (Exception e) {
			}

			wheelCity.setCurrentItem(citySelected);

			displayDialog(Configuration.DIALOG_TYPE.CITY);

			((TextView) findViewById(R.id.tvTitleCity)).setTypeface(Configuration
					.getBoldTextTypeFace());

			((Button) findViewById(R.id.btnSetCity)).setTypeface(Configuration
					.getBoldTextTypeFace());

			// Set closes the overlay first and then applies the wheel's choice.
			findViewById(R.id.btnSetCity)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeDialog();
							setCity();
						}

					});

		} catch (Exception e) {
		}
	}

	/**
	 * Moves the city wheel back to the first entry; it does nothing before the wheel has been
	 * built.
	 */
	void resetCities() {
		try {
			if (wheelCity != null) {
				citySelected = 0;
				wheelCity.setCurrentItem(citySelected);
			}
		} catch (Exception e) {
		}
	}

	void setCity() {
		try {
			citySelected = wheelCity.getCurrentItem();
			// The list is fetched again and indexed by the wheel position, so it must come back in
			// the order shown. An out-of-range index throws and is ignored.
			String cityName = DataAccess.getInstance().getCitiesList()[citySelected];
			// The chosen name goes to the events filter or to the info form, depending on the
			// visible section.
			if (getCurrentFragment() == Configuration.FRAGMENT.EVENTS) {
				((FragmentEvents) fragment).setupFilterCity(cityName);
			} else if (getCurrentFragment() == Configuration.FRAGMENT.NEW_EVENT_INFO) {
				((FragmentNewEventInfo) fragment).setCity(cityName);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaced by the real current year the first time the date picker opens. The year wheel
	 * covers currentYear - yearMarg to currentYear, eleven items, and index = year - currentYear +
	 * yearMarg; a date three years back gives index 7.
	 */
	int currentYear = 2014;
	int yearMarg = 10;

	@Override
	public void onDatePickerSelected(long init) {
		// The wheels are set up once, on the first call; later calls only move them to the given
		// date. An init of 0 means today.
		if (wheelMonth == null) {
			wheelMonth = (WheelView) findViewById(R.id.wheelMonth);
			wheelYear = (WheelView) findViewById(R.id.wheelYear);
			wheelDay = (WheelView) findViewById(R.id.wheelDay);

			try {

				Calendar currentCal = Calendar.getInstance();
				if (init != 0)
					currentCal.setTimeInMillis(init);

				// Changing the month or year rebuilds the day wheel, so the number of days matches
				// the selected month.
				OnWheelChangedListener listener = new OnWheelChangedListener() {
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						updateDays();
					}
				};

				// month
				int curMonth = currentCal.get(Calendar.MONTH);
				wheelMonth.setViewAdapter(new DateArrayAdapter(Configuration
						.getAppContext(), Configuration.months, curMonth));
				wheelMonth.setCurrentItem(curMonth);
				wheelMonth.addChangingListener(listener);
				wheelMonth.setCyclic(true);

				// year
				currentYear = Calendar.getInstance().get(Calendar.YEAR);
				wheelYear.setViewAdapter(new DateNumericAdapter(Configuration
						.getAppContext(), currentYear - yearMarg, currentYear,
						yearMarg));
				int curYear = yearMarg - currentYear
						+ currentCal.get(Calendar.YEAR);
				wheelYear.setCurrentItem(curYear);
				wheelYear.addChangingListener(listener);
				wheelYear.setCyclic(true);

				// day
				updateDays();
				wheelDay.setCurrentItem(currentCal.get(Calendar.DAY_OF_MONTH) - 1);
				wheelDay.setCyclic(true);

				((TextView) findViewById(R.id.tvTitleDate))
						.setTypeface(Configuration.getBoldTextTypeFace());

				((Button) findViewById(R.id.btnSetDate))
						.setTypeface(Configuration.getBoldTextTypeFace());

				// Set closes the overlay and then sends the selected date to the info form.
				findViewById(R.id.btnSetDate)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								closeDialog();
								setDateText();
							}

						});

				displayDialog(Configuration.DIALOG_TYPE.DATE_PICKER);

			} catch (Exception e) {
			}
		} else {
			Calendar currentCal = Calendar.getInstance();
			if (init != 0)
				currentCal.setTimeInMillis(init);

			int curMonth = currentCal.get(Calendar.MONTH);
			wheelMonth.setCurrentItem(curMonth);

			int curYear = currentCal.get(Calendar.YEAR) - currentYear
					+ yearMarg;
			wheelYear.setCurrentItem(curYear);

			updateDays();
			wheelDay.setCurrentItem(currentCal.get(Calendar.DAY_OF_MONTH) - 1);
			displayDialog(Configuration.DIALOG_TYPE.DATE_PICKER);
		}
	}

	void updateDays() {
		try {
			Calendar calendar = Calendar.getInstance();
			// Day 1 first, so a month or year with fewer days than today's day does not roll over.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// The wheel index is turned back into a year, the inverse of the mapping used when
			// positioning the year wheel.
			int tempYear = currentYear + wheelYear.getCurrentItem() - yearMarg;
			calendar.set(Calendar.YEAR, tempYear);

			int month = wheelMonth.getCurrentItem();
			calendar.set(Calendar.MONTH, month);

			// Day count for the selected month and year; February of a non-leap year gives 28.
			int maxDays = calendar.getActualMaximum(Calendar.DATE);

			wheelDay.setViewAdapter(new DateNumericAdapter(Configuration
					.getAppContext(), 1, maxDays, calendar
					.get(Calendar.DAY_OF_MONTH) - 1));
			// Clamps the selected day to the new month's length: day 31 (index 30) moving to a
			// 28-day month becomes 28 (index 27).
			int curDay = Math.min(maxDays,
					wheelDay.getCurrentItem() + 1);
			wheelDay.setCurrentItem(curDay - 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setDateText() {
		try {
			// Only year, month and day are set, so the resulting time keeps the hour, minute and
			// second of the moment this runs.
			Calendar cl = Calendar.getInstance();
			cl.set(wheelYear.getCurrentItem() + currentYear - yearMarg,
					wheelMonth.getCurrentItem(), wheelDay.getCurrentItem() + 1);
			// The cast assumes the info form is the current fragment; otherwise the exception is
			// ignored and no date is set.
			long date = cl.getTimeInMillis();

			((FragmentNewEventInfo) fragment).setDate(date);
		} catch (Exception e) {
		}
	}

	/**
	 * No action on this screen, as for the other empty listener callbacks below.
	 */
	@Override
	public void onSearchSelected() {

	}

	@Override
	public void onNotificationsSelected() {

	}

	void setPhotoFilter() {
		try {
			// Only the picker supports the photo filter; it is re-fetched by tag so the cast
			// holds.
			if (getCurrentFragment() == Configuration.FRAGMENT.GALLERY_PICKER) {
				fragment = (BaseFragment) fragmentManager
						.findFragmentByTag(TAG_GALLERY_PICKER);
				((FragmentGalleryPicker) fragment).setPhotoFilter();
			}
		} catch (Exception e) {
		}
	}

	// dialogs
	private class DateNumericAdapter extends NumericWheelAdapter {

		/**
		 * Numeric wheel items from minValue to maxValue, styled with the app's text color and
		 * typeface.
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextColor(Configuration
					.getColor(R.color.text_default));
			view.setTypeface(Configuration.getNormalTextTypeFace());
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * String wheel items, used for month names and cities, styled like DateNumericAdapter.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTextColor(Configuration
					.getColor(R.color.text_default));
			view.setTypeface(Configuration.getNormalTextTypeFace());
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}

	void startUploadService(String id) {
		try {
			// The implicit action is limited by setPackage to this app's own package.
			Intent i = new Intent("com.nordatec.apps.android.layalina.upload_photos").setPackage(getPackageName());
			startService(i);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreateNewEvent(boolean clicked) {
		
	}

	@Override
	public void onEventSelected(LayalinaData event) {
		
	}

	@Override
	public void onArticleSelected(LayalinaData article) {
		
	}

	@Override
	public void onEventsSelected() {

	}

	@Override
	public void onArticlesSelected() {

	}

	@Override
	public void onDisplayReportDialog(String eventId, boolean isPhotoReport, String photoUrl) {
		
	}

	@Override
	public void onEditEvent(LayalinaData event) {
		
	}

	/**
	 * True only when the launching intent carried an event with a non-empty id. It makes back on
	 * the picker finish directly, skips the info-screen cancel prompt, and passes eventEditing to
	 * the info form.
	 */
	boolean isEditing = false;
	LayalinaData eventEditing = null;

	@Override
	public void onDisplayEventPhotos(LayalinaData event) {
		
	}
	
}

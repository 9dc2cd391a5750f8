/*
 * Lets the user edit an existing event that arrives as the "event" parcelable extra, on two
 * swappable pages: a photo grid and an info form. Photos are loaded again by the event id on a
 * worker thread. The form is prefilled from the event, checked field by field, and sent to
 * DataAccess.updateEventInfo on a worker thread; success finishes with RESULT_OK. One overlay
 * container hosts the photo-source, city-wheel, date-wheel, loading and message panels, showing
 * one at a time; the back key closes it first. Background threads reach the UI only through the
 * shared Handler, and the chosen values live in shared fields (dateMS, city, termsChecked) that
 * validation reads.
 */
package com.nordatec.apps.android.layalina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.DIALOG_TYPE;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * One onClick switch serves every view registered with this activity as listener; the overlay
 * buttons get their own anonymous listeners instead.
 */
public class EventEditActivity extends Activity implements OnClickListener {

	ListView lvPhotos;
	LayoutInflater layoutInflater;
	GalleryPhotosAdapter adapter;
	ImageButton btnBack;
	ImageView ivPhotos, ivInfo, ivTerms;
	View vPhotos, vInfo;
	View pagePhotos, pageInfo;
	AbsListView.LayoutParams rowParams;
	ProgressBar pbPhotos, pbLoading;
	Button btnSelect;
	/**
	 * Created on the main thread when the activity is built, so everything posted to it runs on
	 * the UI thread; worker threads use it for every view change.
	 */
	Handler handler = new Handler();
	/**
	 * Written by the fetch thread and read by GalleryPhotosAdapter; stays null until the fetch
	 * finds photos.
	 */
	ArrayList<String> arrayPhotos = null;
	LayalinaData currentEvent;
	EditText etPlace, etTitle, etInformation;
	TextView tvDate, tvCity;
	/**
	 * Zero means no date has been chosen; validation, setTextDate and the date picker all treat 0
	 * as unset.
	 */
	long dateMS = 0;
	String city = null;
	ProgressDialog pd;
	/**
	 * Flipped by the ivCheck checkbox; updateEventInfo refuses to send until it is true.
	 */
	boolean termsChecked = false;
	RelativeLayout rlDate, rlCity, rlDialogContainer;
	LinearLayout llCity, llDatePicker, llPhotoSource, llMessage, llPlace;
	WheelView wheelDay, wheelYear, wheelMonth, wheelCity;
	/**
	 * currentYear is replaced with the real current year when the date wheels are first built;
	 * yearMarg is how many years back the year wheel reaches; citySelected is an index into the
	 * cities array.
	 */
	int currentYear = 2014,yearMarg = 10, citySelected = 0;
	/**
	 * Holds the prefilled city name until it is first matched in the downloaded list, then cleared
	 * so later openings keep the wheel's own position.
	 */
	String tempCity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before setContentView inflates the layout; failures are swallowed
		// and the default theme stays.
		try {
			if (Configuration.isGingerbread()) {
				setTheme(android.R.style.Theme_Black_NoTitleBar);
			} else {
				setTheme(android.R.style.Theme_Holo_NoActionBar);
			}

		} catch (Exception e) {

		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_edit_activity);

		try {
			// getExtras() may return null when the intent has no extras; the resulting exception
			// lands in the catch below and also finishes.
			currentEvent = (LayalinaData) getIntent().getExtras().get("event");
			if (currentEvent == null || currentEvent.getId() == null) {
				Configuration.displayToast(R.string.message_operation_failed,
						Toast.LENGTH_SHORT);
				finish();
			}
		} catch (Exception e) {
			Configuration.displayToast(R.string.message_operation_failed,
					Toast.LENGTH_SHORT);
			finish();
		}

		// initialize must run first because every later step uses the views it binds; the activity
		// opens on the photos page.
		try {
			initialize();
			changeInfoVisibility(false);
			fetchPhotos();
			prefillEventInfo();
		} catch (Exception e) {

		}

	}

	/**
	 * Binds views, applies fonts and registers listeners. Row height is half the screen width, so
	 * a 1080 px wide screen gives 540 px rows holding two photos side by side.
	 */
	void initialize() {
		layoutInflater = LayoutInflater.from(getApplicationContext());
		int rowHeight = Configuration.getScreenWidth() / 2;
		rowParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				rowHeight);
		lvPhotos = (ListView) findViewById(R.id.lvPhotos);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		ivPhotos = (ImageView) findViewById(R.id.ivPhotos);
		ivInfo = (ImageView) findViewById(R.id.ivInfo);
		vPhotos = findViewById(R.id.vPhotos);
		vInfo = findViewById(R.id.vInfo);
		pagePhotos = findViewById(R.id.pagePhotos);
		pageInfo = findViewById(R.id.pageInfo);
		btnSelect = (Button) findViewById(R.id.btnSelect);
		etPlace = (EditText) findViewById(R.id.etPlace);
		etTitle = (EditText) findViewById(R.id.etTitle);
		etInformation = (EditText) findViewById(R.id.etInformation);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvCity = (TextView) findViewById(R.id.tvCity);
		rlCity = (RelativeLayout) findViewById(R.id.rlCity);
		llPlace = (LinearLayout) findViewById(R.id.llPlace);

		pbPhotos = (ProgressBar) findViewById(R.id.pbPhotos);
		ivTerms = (ImageView) findViewById(R.id.ivCheck);
		TextView tvTerms = (TextView) findViewById(R.id.tvTerms);

		// Non-cancelable, so the user cannot dismiss it while the update request is running.
		pd = new ProgressDialog(EventEditActivity.this);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		rlDialogContainer = (RelativeLayout) findViewById(R.id.rlDialogContainer);
		llCity = (LinearLayout) findViewById(R.id.llCity);
		llDatePicker = (LinearLayout) findViewById(R.id.llDatePicker);
		llPhotoSource = (LinearLayout) findViewById(R.id.llPhotoSource);
		llMessage = (LinearLayout) findViewById(R.id.llMessage);
		// The overlay starts hidden; displayDialog is the only place that shows it.
		rlDialogContainer.setVisibility(View.INVISIBLE);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

		tvTerms.setTypeface(Configuration.getNormalTextTypeFace());

		btnSelect.setTypeface(Configuration.getBoldTextTypeFace());
		etTitle.setTypeface(Configuration.getNormalTextTypeFace());
		tvCity.setTypeface(Configuration.getNormalTextTypeFace());
		etPlace.setTypeface(Configuration.getNormalTextTypeFace());
		etInformation.setTypeface(Configuration.getNormalTextTypeFace());

		((TextView) findViewById(R.id.tvCamera)).setTypeface(Configuration
				.getBoldTextTypeFace());
		((TextView) findViewById(R.id.tvGallery)).setTypeface(Configuration
				.getBoldTextTypeFace());
		((TextView) findViewById(R.id.tvTitleExample))
				.setTypeface(Configuration.getNormalTextTypeFace());

		tvTerms.setOnClickListener(this);
		ivTerms.setOnClickListener(this);
		ivInfo.setOnClickListener(this);
		ivPhotos.setOnClickListener(this);
		btnSelect.setOnClickListener(this);
		findViewById(R.id.rlDate).setOnClickListener(this);
		findViewById(R.id.btnAddPhotos).setOnClickListener(this);
		rlCity.setOnClickListener(this);
		// closeDialog clears this listener, so displayDialog sets it again each time it opens a
		// panel that should close on tap.
		rlDialogContainer.setOnClickListener(this);
		findViewById(R.id.llFromCamera)
				.setOnClickListener(this);
		findViewById(R.id.llFromGallery)
				.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	/**
	 * Posted to the handler so it can be called from any thread; vPhotos and vInfo mark the active
	 * tab while the pages swap with GONE so the hidden one takes no space.
	 */
	void changeInfoVisibility(final boolean show) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (show) {
						vPhotos.setVisibility(View.INVISIBLE);
						vInfo.setVisibility(View.VISIBLE);
						pagePhotos.setVisibility(View.GONE);
						pageInfo.setVisibility(View.VISIBLE);
					} else {
						try {
							// Hides the keyboard when leaving the form; getCurrentFocus() can be
							// null, which throws and is ignored.
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(), 0);
						} catch (Exception e) {

						}
						vPhotos.setVisibility(View.VISIBLE);
						vInfo.setVisibility(View.INVISIBLE);
						pagePhotos.setVisibility(View.VISIBLE);
						pageInfo.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * Shows the spinner, then loads the event by its id on a worker thread and takes its photo
	 * list; every outcome, including an exception, ends in a posted call that hides the spinner.
	 */
	void fetchPhotos() {
		pbPhotos.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LayalinaData fullEvent = DataAccess.getInstance()
							.getUserEvent(currentEvent.getId());
					if (fullEvent != null) {
						arrayPhotos = fullEvent.getPhotos();
						if (arrayPhotos != null && arrayPhotos.size() > 0) {
							displayPhotos();
						} else {
							displayEmptyPhotos();
						}
					} else {
						displayEmptyPhotos();
					}
				} catch (Exception e) {
					displayEmptyPhotos();
				}

			}
		}).start();
	}

	/**
	 * Runs on the UI thread; a blank footer of Configuration.getPXSize(57) height adds space under
	 * the last row. The footer is added before setAdapter, which older Android versions require.
	 */
	void displayPhotos() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					pbPhotos.setVisibility(View.GONE);
					adapter = new GalleryPhotosAdapter();

					View footer = new View(getApplicationContext());
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT,
							Configuration.getPXSize(57));
					footer.setLayoutParams(params);
					lvPhotos.addFooterView(footer);

					lvPhotos.setAdapter(adapter);

				} catch (Exception e) {

				}

			}
		});
	}

	void displayEmptyPhotos() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					pbPhotos.setVisibility(View.GONE);
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * Copies the event into the form, turning null texts into empty strings. The city is shown
	 * only when non-empty and is kept in tempCity so the city wheel can start on it; setTextDate
	 * ignores 0, so an event without a date leaves the date label as laid out.
	 */
	void prefillEventInfo() {
		try {
			String title = currentEvent.getTitle();
			String info = currentEvent.getBody();
			city = currentEvent.getCity();
			String place = currentEvent.getPlace();
			dateMS = currentEvent.getEventDateMillis();
			etTitle.setText(title == null ? "" : title);
			etInformation.setText(info == null ? "" : info);
			etPlace.setText(place == null ? "" : place);
			if (city != null && !city.isEmpty()) {
				tvCity.setText(city);
				tempCity = city;
			}
			
			setTextDate(dateMS);

			// Puts the cursor at the end of the title text.
			etTitle.setSelection(etTitle.getText().length());
			etTitle.requestFocus();
		} catch (Exception e) {

		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: title 10 to 80
	 * characters, place 10 to 45, a date, a city, information 10 to 1000, then the terms checkbox.
	 * None of the texts may contain < or >. A six-letter title like "Dinner" fails the first check
	 * and nothing is sent.
	 */
	void updateEventInfo() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			
		}
		final String title = etTitle.getText().toString().trim();
		final String location = etPlace.getText().toString().trim();
		final String information = etInformation.getText().toString().trim();

		// Only fires when every field is blank; with even one field filled the per-field checks
		// run, so an empty title then fails its length test.
		if (title.isEmpty() && location.isEmpty() && information.isEmpty()
				&& city == null && dateMS == 0) {
			Configuration.displayToast(R.string.message_all_fields_required,
					Toast.LENGTH_LONG);
		} else {
			if (title != null) {
				int length = title.length();
				if (length < 10 || length > 80) {
					Configuration.displayToast(R.string.message_bad_title,
							Toast.LENGTH_LONG);
					return;
				} else if (title.contains("<") || title.contains(">")) {
					Configuration.displayToast(
							R.string.message_invalid_characters,
							Toast.LENGTH_LONG);
					return;
				}
			}
			if (location != null) {
				int length = location.length();
				if (length < 10 || length > 45) {
					Configuration.displayToast(R.string.message_bad_location,
							Toast.LENGTH_LONG);
					return;
				} else if (location.contains("<") || location.contains(">")) {
					Configuration.displayToast(
							R.string.message_invalid_characters,
							Toast.LENGTH_LONG);
					return;
				}
			}
			if (dateMS == 0) {
				Configuration.displayToast(R.string.message_no_date_set,
						Toast.LENGTH_LONG);
			} else if (city == null || city.length() == 0) {
				Configuration.displayToast(R.string.message_no_city_set,
						Toast.LENGTH_LONG);
			} else {
				if (information != null) {
					int length = information.length();
					if (length < 10 || length > 1000) {
						Configuration.displayToast(R.string.message_bad_info,
								Toast.LENGTH_LONG);
						return;
					} else if (information.contains("<")
							|| information.contains(">")) {
						Configuration.displayToast(
								R.string.message_invalid_characters,
								Toast.LENGTH_LONG);
						return;
					}
				}

				if (!termsChecked) {
					Configuration.displayToast(R.string.message_approve_terms,
							Toast.LENGTH_LONG);
				} else {
					// The date goes out as the label text in MM/dd/yyyy form, not as dateMS.
					final String date = tvDate.getText().toString();
					pd.setMessage(getString(R.string.message_editing_event));
					pd.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The network call runs off the UI thread; its result is posted back
							// to dismiss the progress dialog and report.
							final boolean res = DataAccess.getInstance()
									.updateEventInfo(
											currentEvent.getId(),
											title,
											information,
											date,
											city,
											location,
											null,
											null);
							handler.post(new Runnable() {

								@Override
								public void run() {
									pd.dismiss();
									if (res) {
										Configuration.displayToast(
												R.string.message_event_edited,
												Toast.LENGTH_LONG);
										onEventInfoUpdated();
									} else {
										Configuration
												.displayToast(
														R.string.message_operation_failed,
														Toast.LENGTH_LONG);
									}
								}
							});

						}
					}).start();
				}
			}
		}
	}

	/**
	 * Tells the activity that started this one that the event changed.
	 */
	void onEventInfoUpdated() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Finishes with result code 11 and the event parcel attached, leaving what comes next to the
	 * activity that started this one.
	 */
	void onCameraSelected() {
		try {
			Intent intent = new Intent();
			Bundle extBundle = new Bundle();
			extBundle.putParcelable("event", currentEvent);
			intent.putExtras(extBundle);
			setResult(11, intent);
			finish();
		} catch (Exception e) {

		}

	}

	/**
	 * Same as onCameraSelected but with result code 10.
	 */
	void onGalleryPickerSelected() {
		try {
			Intent intent = new Intent();
			Bundle extBundle = new Bundle();
			extBundle.putParcelable("event", currentEvent);
			intent.putExtras(extBundle);
			setResult(10, intent);
			finish();
		} catch (Exception e) {

		}

	}

	void openTerms() {
		try {
			Intent intent = new Intent(getApplicationContext(),
					TermsActivity.class);
			startActivity(intent);
		} catch (Exception e) {

		}

	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.ivPhotos:
				changeInfoVisibility(false);
				break;
			case R.id.ivInfo:
				changeInfoVisibility(true);
				break;
			case R.id.tvTerms:
				openTerms();
				break;
			case R.id.btnSelect:
				updateEventInfo();
				break;
			case R.id.rlDate:
				onDatePickerSelected(dateMS);
				break;
			case R.id.rlCity:
				onCityPickerSelected();
				break;
			case R.id.ivCheck:
				// The icon is chosen from the old value before the flag flips: unchecked shows the
				// selected icon and becomes true.
				ivTerms.setImageResource(termsChecked ? R.drawable.icon_checkbox_empty
						: R.drawable.icon_checkbox_selected);
				termsChecked = !termsChecked ? true : false;
				break;
			case R.id.btnAddPhotos:
				displayDialog(Configuration.DIALOG_TYPE.PHOTO_SOURCE);
				break;
			// A tap on the overlay background or on the city or date panel closes the overlay;
			// their set buttons have their own listeners.
			case R.id.rlDialogContainer:
			case R.id.llCity:
			case R.id.llDatePicker:
				closeDialog();
				break;
			case R.id.llFromCamera:
				onCameraSelected();
				break;
			case R.id.llFromGallery:
				onGalleryPickerSelected();
				break;
			default:
				break;
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onBackPressed() {
		// While a panel is open, back only closes it; a second back leaves the activity.
		if (rlDialogContainer.getVisibility() == View.VISIBLE) {
			closeDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the keyboard, then on the UI thread shows the container with exactly one panel
	 * visible. LOADING does not set the container listener, so after closeDialog has cleared it a
	 * tap cannot dismiss the loading state; back still can.
	 */
	void displayDialog(final DIALOG_TYPE type) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			
		}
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
						rlDialogContainer.setOnClickListener(EventEditActivity.this);
						break;
					case CITY:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.VISIBLE);
						llDatePicker.setVisibility(View.INVISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(EventEditActivity.this);
						break;
					case DATE_PICKER:
						llPhotoSource.setVisibility(View.INVISIBLE);
						llCity.setVisibility(View.INVISIBLE);
						llDatePicker.setVisibility(View.VISIBLE);
						pbLoading.setVisibility(View.INVISIBLE);
						llMessage.setVisibility(View.INVISIBLE);
						rlDialogContainer.setVisibility(View.VISIBLE);
						rlDialogContainer.requestFocus();
						rlDialogContainer.setOnClickListener(EventEditActivity.this);
						break;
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
						rlDialogContainer.setOnClickListener(EventEditActivity.this);
						break;
					default:
						break;
					}
					// Set again on every call so the city and date panels always close on tap.
					llCity.setOnClickListener(EventEditActivity.this);
					llDatePicker.setOnClickListener(EventEditActivity.this);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Does nothing when the overlay is already hidden; clearing the listener stops taps on the
	 * hidden container from reaching onClick.
	 */
	void closeDialog() {
		if (rlDialogContainer.getVisibility() == View.VISIBLE) {
			rlDialogContainer.setVisibility(View.INVISIBLE);
			rlDialogContainer.setOnClickListener(null);
		}

	}

	/**
	 * Fills the message panel on the UI thread: retry only closes the overlay, home finishes the
	 * activity. displayDialog then posts a second runnable that shows the panel.
	 */
	public void onDisplayMessage(final int titleId) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					((TextView) llMessage.findViewById(R.id.tvTitle))
							.setText(titleId);
					((TextView) llMessage.findViewById(R.id.tvTitle))
							.setTypeface(Configuration.getBoldTextTypeFace());
					((Button) llMessage.findViewById(R.id.btnRetry))
							.setTypeface(Configuration.getNormalTextTypeFace());
					((Button) llMessage.findViewById(R.id.btnHome))
							.setTypeface(Configuration.getNormalTextTypeFace());
					llMessage.findViewById(R.id.btnRetry)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									closeDialog();
								}
							});
					llMessage.findViewById(R.id.btnHome)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									finish();
								}
							});
					displayDialog(DIALOG_TYPE.MESSAGE);
				} catch (Exception e) {

				}

			}
		});

	}

	/**
	 * Shows the loading panel and downloads the city list on a worker thread. If the user closed
	 * the overlay meanwhile, the result is dropped; an empty or null list closes the overlay with
	 * a toast.
	 */
	public void onCityPickerSelected() {
		displayDialog(DIALOG_TYPE.LOADING);
		new Thread(new Runnable() {

			@Override
			public void run() {

				final String[] cities = DataAccess.getInstance()
						.getCitiesList();

				handler.post(new Runnable() {

					@Override
					public void run() {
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
	 * Builds the city wheel and picks its start index. If tempCity matches entry 3, citySelected
	 * becomes 3 and tempCity is cleared, so later openings start from the last city set instead of
	 * the prefilled one.
	 */
	void displayDialogCity(String[] cities) {
		try {
			wheelCity = (WheelView) findViewById(R.id.wheelCity);
			wheelCity.setViewAdapter(new DateArrayAdapter(Configuration.getAppContext(), cities, citySelected));
			wheelCity.setCyclic(true);

			try {
				if (tempCity != null) {
					for (int i = 0; i < cities.length; i++) {
						if(tempCity.equals(cities[i])) {
							citySelected = i;
							tempCity = null;
							break;
						}
					}
				}
			} catch (Exception e) {

			}

			wheelCity.setCurrentItem(citySelected);

			// The panel is shown before the set button is styled and wired; both happen in the
			// same UI pass.
			displayDialog(DIALOG_TYPE.CITY);

			((TextView) findViewById(R.id.tvTitleCity))
					.setTypeface(Configuration.getBoldTextTypeFace());
			((Button) findViewById(R.id.btnSetCity))
					.setTypeface(Configuration.getBoldTextTypeFace());
			findViewById(R.id.btnSetCity)
					.setOnClickListener(new OnClickListener() {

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
	 * Moves the city wheel back to the first entry, but only once the wheel exists.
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

	/**
	 * Reads the city again from DataAccess by the wheel index, so it relies on getCitiesList
	 * returning the same order the wheel was built from.
	 */
	void setCity() {
		try {
			citySelected = wheelCity.getCurrentItem();
			city = DataAccess.getInstance().getCitiesList()[citySelected];
			tvCity.setText(city);
		} catch (Exception e) {
			
		}
	}

	/**
	 * The first call builds the three wheels from dateMS, or from today when dateMS is 0. Later
	 * calls only move the wheels to ms. The year wheel covers currentYear - yearMarg to
	 * currentYear, and its index is year - currentYear + yearMarg: with yearMarg 10, the current
	 * year is index 10 and a date two years back is index 8.
	 */
	public void onDatePickerSelected(long ms) {
		if (wheelMonth == null) {
			wheelMonth = (WheelView) findViewById(R.id.wheelMonth);
			wheelYear = (WheelView) findViewById(R.id.wheelYear);
			wheelDay = (WheelView) findViewById(R.id.wheelDay);
			try {
				Calendar calendar = Calendar.getInstance();
				if (dateMS != 0) {
					calendar.setTimeInMillis(dateMS);
				}

				// Month or year changes rebuild the day wheel, so its length always fits the
				// chosen month.
				OnWheelChangedListener listener = new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue,
							int newValue) {
						updateDays();
					}
				};

				int curMonth = calendar.get(Calendar.MONTH);
				wheelMonth.setViewAdapter(new DateArrayAdapter(
						Configuration.getAppContext(), Configuration.months, curMonth));
				wheelMonth.setCurrentItem(curMonth);
				wheelMonth.addChangingListener(listener);
				wheelMonth.setCyclic(true);

				currentYear = Calendar.getInstance().get(Calendar.YEAR);
				wheelYear.setViewAdapter(new DateNumericAdapter(
						Configuration.getAppContext(), currentYear - yearMarg,
						currentYear, yearMarg));
				wheelYear.setCurrentItem(yearMarg - currentYear
						+ calendar.get(Calendar.YEAR));
				wheelYear.addChangingListener(listener);
				wheelYear.setCyclic(true);

				// Runs before the day is set so the day adapter already covers the chosen month;
				// DAY_OF_MONTH is 1-based, hence the - 1 for the wheel index.
				updateDays();
				wheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
				wheelDay.setCyclic(true);

				((TextView) findViewById(R.id.tvTitleDate))
						.setTypeface(Configuration.getBoldTextTypeFace());
				((Button) findViewById(R.id.btnSetDate))
						.setTypeface(Configuration.getBoldTextTypeFace());
				findViewById(R.id.btnSetDate)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								closeDialog();
								setDate();
							}
						});
				displayDialog(DIALOG_TYPE.DATE_PICKER);
			} catch (Exception e) {
				
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			if (ms != 0) {
				calendar.setTimeInMillis(ms);
			}
			int curMonth = calendar.get(Calendar.MONTH);
			wheelMonth.setCurrentItem(curMonth);
			int year = calendar.get(Calendar.YEAR) - currentYear + yearMarg;
			wheelYear.setCurrentItem(year);
			updateDays();
			wheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
			displayDialog(DIALOG_TYPE.DATE_PICKER);
		}

	}

	/**
	 * Builds a calendar for the chosen year and month, takes its real day count, and rebuilds the
	 * day wheel from 1 to that count. The current day is clamped: day 31 followed by a switch to a
	 * 30-day month gives min(30, 31) = 30, index 29; February of a leap year gives 29 days.
	 */
	void updateDays() {
		try {
			Calendar calendar = Calendar.getInstance();
			// Day 1 first, so a month or year with fewer days than today's day does not roll over.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, wheelYear.getCurrentItem() + currentYear - yearMarg);

			calendar.set(Calendar.MONTH, wheelMonth.getCurrentItem());

			int maxDays = calendar
					.getActualMaximum(Calendar.DAY_OF_MONTH);
			wheelDay.setViewAdapter(new DateNumericAdapter(Configuration.getAppContext(),
					1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1));
			int curDay = Math.min(maxDays, wheelDay.getCurrentItem() + 1);
			wheelDay.setCurrentItem(curDay - 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	void setDate() {
		try {
			Calendar cl = Calendar.getInstance();
			cl.set(wheelYear.getCurrentItem() + currentYear - yearMarg,
					wheelMonth.getCurrentItem(),
					wheelDay.getCurrentItem() + 1);
			long ms = cl.getTimeInMillis();
			setTextDate(ms);
		} catch (Exception e) {
			
		}
	}

	/**
	 * A value of 0 is ignored and leaves both dateMS and the label unchanged; otherwise both are
	 * set, formatted in English as MM/dd/yyyy in the default time zone.
	 */
	void setTextDate(long ms) {
		if (ms != 0) {
			dateMS = ms;
			Date d = new Date(ms);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy",
					Locale.ENGLISH);
			String date = sdf.format(d);
			tvDate.setText(date);
		}
	}

	/**
	 * Shows two photos per row. getCount rounds up, so 5 photos give 3 rows; in the last row the
	 * second index, 5, is out of range, and the caught exception hides that slot.
	 */
	class GalleryPhotosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (arrayPhotos != null) {
				int size = arrayPhotos.size();
				count = size % 2 == 0 ? size / 2 : (size / 2) + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				ViewHolderDual viewHolder;
				// Rows are reused when possible; the holder kept in the tag saves repeated
				// lookups, and the check icons are hidden once when a row is created.
				if (v == null) {
					v = layoutInflater.inflate(R.layout.row_dual_gallery, null);
					v.setLayoutParams(rowParams);
					viewHolder = new ViewHolderDual();
					viewHolder.ivPhoto1 = (ImageView) v
							.findViewById(R.id.ivPhoto1);
					viewHolder.ivPhoto2 = (ImageView) v
							.findViewById(R.id.ivPhoto2);
					viewHolder.rlPhoto1 = (RelativeLayout) v
							.findViewById(R.id.rlPhoto1);
					viewHolder.rlPhoto2 = (RelativeLayout) v
							.findViewById(R.id.rlPhoto2);
					viewHolder.ivCheck1 = (ImageView) v
							.findViewById(R.id.ivCheck1);
					viewHolder.ivCheck2 = (ImageView) v
							.findViewById(R.id.ivCheck2);
					viewHolder.ivCheck1.setVisibility(View.GONE);
					viewHolder.ivCheck2.setVisibility(View.GONE);

					v.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolderDual) v.getTag();
				}
				try {
					String photo1 = arrayPhotos.get(position * 2);
					viewHolder.rlPhoto1.setVisibility(View.VISIBLE);
					// The image is cleared before displayPhoto fills it, so a reused row starts
					// blank instead of showing its previous photo.
					viewHolder.ivPhoto1.setImageResource(R.color.transparent);
					DataAccess.getInstance().displayPhoto(photo1,
							viewHolder.ivPhoto1);
				} catch (Exception e) {
					viewHolder.rlPhoto1.setVisibility(View.INVISIBLE);
				}
				try {
					String photo2 = arrayPhotos.get((position * 2) + 1);
					viewHolder.rlPhoto2.setVisibility(View.VISIBLE);
					viewHolder.ivPhoto2.setImageResource(R.color.transparent);
					DataAccess.getInstance().displayPhoto(photo2,
							viewHolder.ivPhoto2);
				} catch (Exception e) {
					viewHolder.rlPhoto2.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {

			}
			return v;
		}

	}

	/**
	 * Caches the two photo slots of a row and their check icons.
	 */
	static class ViewHolderDual {
		ImageView ivPhoto1, ivPhoto2, ivCheck1, ivCheck2;
		RelativeLayout rlPhoto1, rlPhoto2;
	}

	/**
	 * Numeric wheel adapter that restyles each item with the app's text color and normal font;
	 * used for the day and year wheels.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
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

	/**
	 * String wheel adapter with the same styling, used for the month and city wheels.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		public DateArrayAdapter(Context context, String[] items, int current) {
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

}

/*
 * Collects the title, place, description, date and city for a new or edited event, checks them
 * together with the terms checkbox and the photos handed in earlier, and then sends them on a
 * background thread. The hosting activity must implement OnFragmentEventListener; onAttach stores
 * it, and the fragment calls it for the date and city pickers, the progress dialog, messages and
 * completion. Chosen values come back through setDate and setCity, which fill dateMS and city for
 * submitEvent to check. setUserEvent must run before the view is created for the fields to be
 * prefilled, and setSelectedPhotos must run before submitting.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.TermsActivity;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that submits the New event info such as title, description, place, ..etc
 */
public class FragmentNewEventInfo extends BaseFragment implements View.OnClickListener{
	
	Button btnSelect;
	EditText etTitle, etInformation, etPlace;
	TextView tvDate, tvCity;
	RelativeLayout rlDate;

	/**
	 * Activity callbacks, assigned in onAttach; every call through it assumes the fragment is
	 * attached.
	 */
	OnFragmentEventListener listener;
	ProgressDialog pd;
	
	/**
	 * Flipped by the checkbox image; submitEvent stops at the terms message while this is false.
	 */
	boolean termsChecked = false;
	ImageView ivTerms;
	
	/**
	 * Photos and per-photo tags from setSelectedPhotos, passed unchanged to DataAccess; a null or
	 * empty photo list blocks submission.
	 */
	ArrayList<String> arrayPhotos;
	/**
	 * Zero means no date picked yet, and setDate ignores zero, so only a real pick clears the date
	 * error.
	 */
	long dateMS = 0;
	String city=null;
	HashMap<String, ArrayList<String>> mapTags;
	
	//EDIT
	boolean isEditing = false;
	/**
	 * Source of the prefilled values and of the id used when updating instead of creating.
	 */
	LayalinaData eventEditing = null;

	/*=========================================================== Activity Events ===========================================================*/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_event_info, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			initialize();
			getView().setOnClickListener(this);
			// Prefill reads the widgets found by initialize, so it must come after it, and it only
			// runs if setUserEvent was called first.
			if(isEditing)
				prefillEventInfo();
		}catch(Exception ex) {}
	}
	
	/**
	 * Switches submitEvent from createEvent to updateEventInfo and turns on prefilling for the
	 * next onViewCreated.
	 */
	public void setUserEvent(LayalinaData event) {
		this.eventEditing = event;
		this.isEditing = true;
	}
	
	/**
	 * tags must be non-null because its entries are iterated; the loop only logs each photo with
	 * its tags joined.
	 */
	public void setSelectedPhotos(ArrayList<String> photos, HashMap<String,ArrayList<String>> tags) {
		this.arrayPhotos = photos;
		this.mapTags = tags;
		
		for (Map.Entry<String, ArrayList<String>> entry : tags.entrySet()) {
			String photoPath = entry.getKey();
			ArrayList<String> photoTags = entry.getValue();

			// Builds a comma list, e.g. tags "party" and "night" give "party, night"; null or
			// empty tag lists give "".
			String strTags = "";
			if(photoTags!=null && photoTags.size()>0) {
				strTags = photoTags.get(0);
			}
			if(photoTags!=null && photoTags.size()>1) {
				for(int i=1; i<photoTags.size(); i++) {
					strTags+=", "+photoTags.get(i);
				}
			}
			Log.i("SELECTION", "Photo: "+photoPath+", tags: "+ strTags);
		}
	}
	
	
	@Override
	public void updateContent() {
		// Routes the base class refresh hook into the same validation and submission as the submit
		// button.
		submitEvent();
	}

	/*================================================================ UI =======================================================*/
	
	void initialize() {
		btnSelect = (Button) getView().findViewById(R.id.btnSelect);
		etPlace = (EditText) getView().findViewById(R.id.etPlace);
		etTitle = (EditText) getView().findViewById(R.id.etTitle);
		etInformation = (EditText) getView().findViewById(R.id.etInformation);
		tvDate = (TextView) getView().findViewById(R.id.tvDate);
		tvCity = (TextView) getView().findViewById(R.id.tvCity);
		ivTerms = (ImageView) getView().findViewById(R.id.ivCheck);
		TextView tvTerms = (TextView) getView().findViewById(R.id.tvTerms);
		
		btnSelect.setOnClickListener(this);
		tvTerms.setOnClickListener(this);
		ivTerms.setOnClickListener(this);
		((RelativeLayout)getView().findViewById(R.id.rlDate)).setOnClickListener(this);
		((RelativeLayout)getView().findViewById(R.id.rlCity)).setOnClickListener(this);
		
		tvTerms.setTypeface(Configuration.getNormalTextTypeFace());
		btnSelect.setTypeface(Configuration.getBoldTextTypeFace());
		((TextView)getView().findViewById(R.id.tvHeader)).setTypeface(Configuration.getBoldTextTypeFace());
		((TextView)getView().findViewById(R.id.tvTitleExample)).setTypeface(Configuration.getNormalTextTypeFace());
		etTitle.setTypeface(Configuration.getNormalTextTypeFace());
		tvCity.setTypeface(Configuration.getNormalTextTypeFace());
		etPlace.setTypeface(Configuration.getNormalTextTypeFace());
		tvDate.setTypeface(Configuration.getNormalTextTypeFace());
		etInformation.setTypeface(Configuration.getNormalTextTypeFace());
	}
	
	void prefillEventInfo() {
		try {
			((TextView)getView().findViewById(R.id.tvHeader)).setText(R.string.update_event);
			
			String title = eventEditing.getTitle();
			String body = eventEditing.getBody();
			// Copied into the field as well as the label, so submitEvent sees the edited event's
			// city without the picker being used.
			city = eventEditing.getCity();
			String place = eventEditing.getPlace();
			dateMS = eventEditing.getEventDateMillis();
			
			etTitle.setText(title!=null?title:"");
			etInformation.setText(body!=null?body:"");
			etPlace.setText(place!=null?place:"");
			if(this.city!=null && !this.city.isEmpty()) {
				tvCity.setText(city);
				// Tells the activity the existing city so its picker starts from it.
				listener.onPresetCity(city);
			}
			
			// Also stores dateMS; an event date of zero leaves both the label and dateMS unset.
			setDate(dateMS);
			
			etTitle.setSelection(etTitle.getText().length());
			etTitle.requestFocus();
		}catch(Exception ex) {}
	}
	
	void submitEvent() {
		// Hides the keyboard first; when nothing has focus the failure is ignored and submission
		// continues.
		try { ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0); } catch (Exception e) {}///HIDE KEYBOARD
		
		final String title = etTitle.getText().toString().trim();
		final String location = etPlace.getText().toString().trim();
		final String information = etInformation.getText().toString().trim();
		
		// Only a form that is blank in every field gets this message; any other form goes through
		// the per-field checks in order, and the first one that fails shows its message and stops.
		if(title.isEmpty() && location.isEmpty() && information.isEmpty() && city==null && dateMS==0) {
			Configuration.displayToast(R.string.message_all_fields_required, Toast.LENGTH_LONG);
			return;
		}
		
		if(title!=null) {
			int length = title.length();
			// Trimmed title must be 10 to 80 characters inclusive; "Wedding" (7) is rejected, and
			// angle brackets are refused.
			if(length<10 || length>80) {
				Configuration.displayToast(R.string.message_bad_title, Toast.LENGTH_LONG);
				return;
			}
			else if(title.contains("<") || title.contains(">")) {
				Configuration.displayToast(R.string.message_invalid_characters, Toast.LENGTH_LONG);
				return;
			}
		}
		
		if(location!=null) {
			int length = location.length();
			// Place must be 10 to 45 characters after trimming, with no angle brackets.
			if(length<10 || length>45) {
				Configuration.displayToast(R.string.message_bad_location, Toast.LENGTH_LONG);
				return;
			}
			else if(location.contains("<") || location.contains(">")) {
				Configuration.displayToast(R.string.message_invalid_characters, Toast.LENGTH_LONG);
				return;
			}
		}
		
		if(dateMS==0) {
			Configuration.displayToast(R.string.message_no_date_set, Toast.LENGTH_LONG);
			return;
		}
		
		if(city==null || city.length()==0) {
			Configuration.displayToast(R.string.message_no_city_set, Toast.LENGTH_LONG);
			return;
		}
		
		if(information!=null) {
			int length = information.length();
			// Description must be 10 to 1000 characters after trimming, with no angle brackets.
			if(length<10 || length>1000) {
				Configuration.displayToast(R.string.message_bad_info, Toast.LENGTH_LONG);
				return;
			}
			else if(information.contains("<") || information.contains(">")) {
				Configuration.displayToast(R.string.message_invalid_characters, Toast.LENGTH_LONG);
				return;
			}
		}
		if(arrayPhotos==null || arrayPhotos.size()==0) {
			Configuration.displayToast(R.string.message_error_photo_selection, Toast.LENGTH_LONG);
			return;
		}
		
		//submit data
		
		if(!termsChecked) {
			Configuration.displayToast(R.string.message_approve_terms, Toast.LENGTH_LONG);
			return;
		}
		// The date is sent as the label text in MM/dd/yyyy form, not as dateMS.
		final String date = tvDate.getText().toString();
		
		if(isEditing)
			listener.onDisplayProgressDialog(R.string.message_editing_event);
		else
			listener.onDisplayProgressDialog(R.string.message_submitting_event);
		// The DataAccess calls, toasts and listener callbacks below all run on this worker thread,
		// not the UI thread.
		Thread tCreate = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(isEditing) {//update event
					boolean updated = DataAccess.getInstance().updateEventInfo(eventEditing.getId(), title, information, date, city.trim(), location, arrayPhotos, mapTags);
					if(updated) {
						Configuration.displayToast(R.string.message_event_edited, Toast.LENGTH_LONG);
						// Success hands the event id to the activity; failure shows the failure
						// message instead.
						listener.onNewEventSubmitSelected(eventEditing.getId());
					}else
						listener.onDisplayMessage(R.string.message_event_creation_failed);
				}else {//create new event
					String id = DataAccess.getInstance().createEvent(title, date, location, city, information, arrayPhotos, mapTags);
					if(id!=null) {
						Configuration.displayToast(R.string.message_event_submitted, Toast.LENGTH_LONG);
						listener.onNewEventSubmitSelected(id);
					}else
						listener.onDisplayMessage(R.string.message_event_creation_failed);
				}
				// Dismissed after both outcomes, so the dialog opened above always closes.
				listener.onDismissProgressDialog();
			}
		});
		tCreate.start();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentEventListener) activity;
		}catch(ClassCastException e) {
			// Rethrows with a message naming the activity that lacks the listener interface.
			throw new ClassCastException(activity.toString() + " must implement OnActionListener");
		}
	}
	
	public void setDate(long dateMilliseconds) {
		if(dateMilliseconds!=0) {
			dateMS = dateMilliseconds;
			Date date = new Date(dateMilliseconds);
			// English locale with a numeric pattern gives two-digit month and day and a four-digit
			// year, whatever the device locale.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
			String dateString = df.format(date);
			tvDate.setText(dateString);
		}
	}
	
	public void setCity(String city) {
		// Null or empty input is ignored, keeping any previous city.
		if(city!=null && city.length()>0) {
			this.city = city;
			tvCity.setText(city);
		}
	}
	
	void openTerms() {
		try {
			Intent intent = new Intent(getActivity().getApplicationContext(), TermsActivity.class);
			startActivity(intent);
		}catch(Exception ex) {}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnSelect:
				submitEvent();
				break;
			case R.id.tvTerms:
				openTerms();
				break;
			case R.id.ivCheck:
				// The icon is chosen from the old state and then the flag flips, so image and flag
				// stay in step.
				ivTerms.setImageResource(termsChecked?R.drawable.icon_checkbox_empty:R.drawable.icon_checkbox_selected);
				termsChecked= !termsChecked;
				break;
			case R.id.rlDate:
				// The picker starts from the current dateMS, which is zero when no date is set.
				try {listener.onDatePickerSelected(this.dateMS);}catch(Exception e) {}
				break;
			case R.id.rlCity:
				try {listener.onCityPickerSelected();}catch(Exception e) {}
				break;
			default:
				break;
			}
		}catch(Exception ex) {}
	}
}

package com.nordatec.apps.android.layalina.fragments;

import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks the hosting activity implements so fragments can request navigation, dialogs and
 * messages. FragmentUserEvents uses onEventSelected, onEditEvent, onCreateNewEvent(true) and
 * onDisplayMessage.
 */
public interface OnFragmentEventListener {

	/**
	 * Used to display progress dialog in the activity
	 * 
	 * @param resourceId
	 */
	void onDisplayProgressDialog(int resourceId);
	/**
	 * Dismiss any showing progress dialog
	 */
	void onDismissProgressDialog();
	/**
	 * Used to display a message
	 */
	void onDisplayMessage(int resourceId);
    /**
     * Used to show the events
     */
	void onEventsSelected();
    /**
     * Used to create a new event
     */
	void onCreateNewEvent(boolean clearPreviousData);
    /**
     * Used to show the articles
     */
	void onArticlesSelected();
    /**
     * Used to show notifications
     */
	void onNotificationsSelected();
    /**
     * Used to show search
     */
	void onSearchSelected();
	/**
	 * Used to show the photos
	 */
	void onCameraSelected();
	/**
	 * Used to show or hide the photo filter button
	 * @param show
	 */
	void onShowPhotoFilterButton(boolean show);
	
	/**
	 * Used to open a new event row
	 */
	void onEventSelected(LayalinaData event);
	/**
	 * Used to open an article row
	 */
	void onArticleSelected(LayalinaData article);
	/**
	 * New event's title entered, open the photo page for the event
	 */
	void onNewEventInfoSelected(ArrayList<String> photos, HashMap<String, ArrayList<String>> tags);
	/**
	 * Used to open the date picker
	 */
	void onDatePickerSelected(long time);
	/**
	 * Used to open the city picker
	 */
	void onCityPickerSelected();
	/**
	 * Used to enter the default city to search around
	 */
	void onPresetCity(String city);
	/**
	 * Create the new event
	 */
	void onNewEventSubmitSelected(String eventId);
	
	/**
	 * Display a report dialog to report an abuse...etc
	 * 
	 * @param eventId
	 * @param isPhotoReport
	 * @param photoUrl
	 */
	void onDisplayReportDialog(String eventId, boolean isPhotoReport, String photoUrl);

	/**
	 * Edit the event
	 */
	void onEditEvent(LayalinaData event);

	/**
	 * Called with the event whose photos are to be shown.
	 */
	void onDisplayEventPhotos(LayalinaData event);
	
}

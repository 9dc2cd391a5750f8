/*
 * Shows each stored event's photos and keeps their status current while the screen is in front.
 * onResume rebuilds the list from DataAccess, maps each event id to its layout, then registers
 * with UploadHandler; onPause unregisters. Each upload callback becomes a status and progress for
 * one photo and goes through mapEvents to that event's layout. An event shows as finished once
 * DataAccess no longer holds it.
 */
package com.nordatec.apps.android.layalina;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.nordatec.apps.android.layalina.data.Configuration.UPLOAD_STATUS;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.NewEvent;
import com.nordatec.apps.android.layalina.data.upload.OnAsyncUploadListener;
import com.nordatec.apps.android.layalina.data.upload.UploadHandler;
import com.nordatec.apps.android.layalina.ui.NewEventExpandableLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opened from the upload notification: one expandable block per stored event, listing its photos
 * with their upload status. While shown, it follows the uploads through UploadHandler, whose
 * callbacks arrive on the main thread.
 */
public class PhotoUploadActivity extends Activity implements OnAsyncUploadListener {

	LinearLayout llEvents;

	/**
	 * Event id to its layout, filled by displayEvents; callbacks for ids not in it are ignored.
	 */
	HashMap<String, NewEventExpandableLayout> mapEvents = new HashMap<String, NewEventExpandableLayout>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_upload);
		llEvents = (LinearLayout) findViewById(R.id.llEvents);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt before the listener is set, so callbacks find mapEvents filled, and
		// uploads done while paused show up here.
		displayEvents();
		UploadHandler.getInstance(getApplicationContext()).setOnAsyncUploadListener(this);
	}

	@Override
	protected void onPause() {
		// Cleared before pausing so UploadHandler stops updating these views while the activity is
		// not in front.
		UploadHandler.getInstance(getApplicationContext()).setOnAsyncUploadListener(null);
		super.onPause();
	}

	void displayEvents() {
		// Cleared first because this runs on every resume; otherwise each event's block would be
		// added again.
		llEvents.removeAllViews();
		mapEvents.clear();
		ArrayList<NewEvent> events = DataAccess.getInstance().getStoredEvents();
		if (events == null) {
			return;
		}
		for (int i = 0; i < events.size(); i++) {
			NewEvent event = events.get(i);
			// Events without a photo list get no block and no map entry.
			if (event.getPhotos() == null) {
				continue;
			}
			NewEventExpandableLayout layout = new NewEventExpandableLayout(this);
			layout.setNewEvent(event);
			llEvents.addView(layout);
			mapEvents.put(event.getId(), layout);
		}
	}

	void updateContent(String eventId, String photoPath, UPLOAD_STATUS status, int progress) {
		NewEventExpandableLayout layout = mapEvents.get(eventId);
		if (layout == null) {
			return;
		}
		layout.updateContent(photoPath, status, progress);
		// UploadHandler drops an event from storage once all its photos are uploaded.
		if (status == UPLOAD_STATUS.UPLOADED && DataAccess.getInstance().getStoredEvent(eventId) == null) {
			layout.onEventPhotosUploadFinished();
		}
	}

	@Override
	public void onPhotoUploadRemoved(String eventId, String photoPath) {
		NewEventExpandableLayout layout = mapEvents.get(eventId);
		// A removed photo may have been the last one not uploaded; UploadHandler then drops the
		// event, so its absence from storage marks it finished.
		if (layout != null && DataAccess.getInstance().getStoredEvent(eventId) == null) {
			layout.onEventPhotosUploadFinished();
		}
	}

	@Override
	public void onPhotoUploadProgress(String eventId, String photoPath, int progress) {
		updateContent(eventId, photoPath, UPLOAD_STATUS.UPLOADING, progress);
	}

	@Override
	public void onPhotoUploadFinished(String eventId, String photoPath) {
		updateContent(eventId, photoPath, UPLOAD_STATUS.UPLOADED, 100);
	}

	@Override
	public void onPhotoUploadError(String eventId, String photoPath, String error) {
		// A failed photo stays in storage as not uploaded, so it is shown as pending with no
		// progress.
		updateContent(eventId, photoPath, UPLOAD_STATUS.PENDING, 0);
	}

	@Override
	public void onUploadCanceled(String eventId, String photoPath) {
		updateContent(eventId, photoPath, UPLOAD_STATUS.PENDING, 0);
	}
}

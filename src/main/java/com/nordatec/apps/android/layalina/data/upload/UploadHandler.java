package com.nordatec.apps.android.layalina.data.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordatec.apps.android.layalina.data.Configuration.UPLOAD_STATUS;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.NewEvent;
import com.nordatec.apps.android.layalina.data.objects.NewEventPhoto;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Uploads, one after another, the photos that DataAccess keeps for each new event, marks each one
 * uploaded as it is sent and drops an event once all its photos are sent. When none are left it
 * tells UploadService "upload_finished". While it has work, it tells UploadService of each
 * connectivity change, so the service pauses and resumes it. DataAccess's callbacks are handled on
 * the main thread, and then passed on to the listener set by setOnAsyncUploadListener, if any.
 */
public class UploadHandler implements OnAsyncUploadListener {

	static UploadHandler uploadHandler = null;

	Context context;
	Handler handler = new Handler(Looper.getMainLooper());

	boolean running = false;
	boolean receiverRegistered = false;

	// Photos that failed while connected, left out until the next startUpload.
	HashSet<String> setFailed = new HashSet<String>();

	OnAsyncUploadListener uploadListener = null;

	private UploadHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	public static UploadHandler getInstance(Context context) {
		if (uploadHandler == null) {
			uploadHandler = new UploadHandler(context);
		}
		return uploadHandler;
	}

	public void setOnAsyncUploadListener(OnAsyncUploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	public boolean hasStoredEvents() {
		ArrayList<NewEvent> events = DataAccess.getInstance().getStoredEvents();
		return events != null && !events.isEmpty();
	}

	public void startUpload() {
		registerReceiver();
		// A start while photos are going out changes nothing; new events are read from storage
		// before each photo.
		if (running) {
			return;
		}
		running = true;
		setFailed.clear();
		uploadNext();
	}

	public void onStopUpload() {
		running = false;
		DataAccess.getInstance().cancelUpload();
		// The receiver stays while events remain, so that the network's return restarts the upload.
		if (!hasStoredEvents()) {
			unregisterReceiver();
		}
	}

	void uploadNext() {
		if (!running) {
			return;
		}
		DataAccess dataAccess = DataAccess.getInstance();
		ArrayList<NewEvent> events = dataAccess.getStoredEvents();
		if (events != null) {
			for (int i = 0; i < events.size(); i++) {
				NewEvent event = events.get(i);
				if (isDone(event)) {
					removeStoredEvent(event.getId());
					continue;
				}
				ArrayList<NewEventPhoto> photos = event.getPhotos();
				for (int j = 0; j < photos.size(); j++) {
					NewEventPhoto photo = photos.get(j);
					if (photo.getUploadStatus() != UPLOAD_STATUS.UPLOADED && !setFailed.contains(event.getId() + "|" + photo.getPhotoPath())) {
						Log.i("UPLOAD", "uploading " + photo.getPhotoPath());
						dataAccess.uploadPhoto(event.getId(), photo.getPhotoPath(), photo.getTags(), this);
						return;
					}
				}
			}
		}

		running = false;
		unregisterReceiver();
		context.startService(new Intent(context, UploadService.class).setAction("com.nordatec.apps.android.layalina.upload_finished"));
	}

	boolean isDone(NewEvent event) {
		ArrayList<NewEventPhoto> photos = event.getPhotos();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				if (photos.get(i).getUploadStatus() != UPLOAD_STATUS.UPLOADED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Marks the photo uploaded, or takes it out of its event, and drops the event once all its
	 * photos are uploaded.
	 */
	void updateStoredPhoto(String eventId, String photoPath, boolean remove) {
		DataAccess dataAccess = DataAccess.getInstance();
		NewEvent event = dataAccess.getStoredEvent(eventId);
		if (event == null || event.getPhotos() == null) {
			return;
		}
		ArrayList<NewEventPhoto> photos = event.getPhotos();
		for (int i = photos.size() - 1; i >= 0; i--) {
			if (photos.get(i).getPhotoPath().equals(photoPath)) {
				if (remove) {
					photos.remove(i);
				} else {
					photos.get(i).setUploadStatus(UPLOAD_STATUS.UPLOADED);
				}
			}
		}
		if (isDone(event)) {
			removeStoredEvent(eventId);
		} else {
			dataAccess.storeNewEvent(event);
		}
	}

	void removeStoredEvent(String eventId) {
		// DataAccess can only clear all its stored events, so the others are stored again.
		DataAccess dataAccess = DataAccess.getInstance();
		ArrayList<NewEvent> events = dataAccess.getStoredEvents();
		if (events == null) {
			return;
		}
		for (int i = events.size() - 1; i >= 0; i--) {
			if (eventId.equals(events.get(i).getId())) {
				events.remove(i);
			}
		}
		dataAccess.removeAllStoredEvents();
		dataAccess.storeNewEvents(events);
	}

	boolean isConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	void registerReceiver() {
		if (!receiverRegistered) {
			context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
	}

	void unregisterReceiver() {
		if (receiverRegistered) {
			context.unregisterReceiver(connectivityReceiver);
			receiverRegistered = false;
		}
	}

	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// The state current at registration is no change.
			if (isInitialStickyBroadcast()) {
				return;
			}
			context.startService(new Intent(context, UploadService.class).setAction("com.nordatec.apps.android.layalina.network_status_change"));
		}
	};

	@Override
	public void onPhotoUploadRemoved(final String eventId, final String photoPath) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateStoredPhoto(eventId, photoPath, true);
				if (uploadListener != null) {
					uploadListener.onPhotoUploadRemoved(eventId, photoPath);
				}
				uploadNext();
			}
		});
	}

	@Override
	public void onPhotoUploadProgress(final String eventId, final String photoPath, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uploadListener != null) {
					uploadListener.onPhotoUploadProgress(eventId, photoPath, progress);
				}
			}
		});
	}

	@Override
	public void onPhotoUploadFinished(final String eventId, final String photoPath) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Marked even after a stop: the server has the photo.
				updateStoredPhoto(eventId, photoPath, false);
				if (uploadListener != null) {
					uploadListener.onPhotoUploadFinished(eventId, photoPath);
				}
				uploadNext();
			}
		});
	}

	@Override
	public void onPhotoUploadError(final String eventId, final String photoPath, final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("UPLOAD", "error: " + error);
				// An error after a stop comes from the cancelled upload: the photo stays pending.
				if (!running) {
					return;
				}
				if (uploadListener != null) {
					uploadListener.onPhotoUploadError(eventId, photoPath, error);
				}
				if (isConnected()) {
					setFailed.add(eventId + "|" + photoPath);
					uploadNext();
				} else {
					// Waits for the network to return; UploadService then starts the upload again.
					running = false;
				}
			}
		});
	}

	@Override
	public void onUploadCanceled(final String eventId, final String photoPath) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// DataAccess also cancels the upload just finished when it starts the next one;
				// only a cancel from onStopUpload is passed on.
				if (!running && uploadListener != null) {
					uploadListener.onUploadCanceled(eventId, photoPath);
				}
			}
		});
	}
}

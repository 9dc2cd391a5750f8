/*
 * Tracks one photo queued for upload to an event: the event id, the local file path, its tags, the
 * upload status and the progress. The JSON form stores the status as text, using getText when
 * writing and UPLOAD_STATUS.fromString when reading. progress is not part of the JSON, so a photo
 * rebuilt from JSON starts at 0. Each key is read in its own try, so a missing key keeps the
 * default.
 */
package com.nordatec.apps.android.layalina.data.objects;

import com.nordatec.apps.android.layalina.data.Configuration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewEventPhoto {

	String eventId = "";

	String photoPath = "";

	ArrayList<String> tags = null;

	/**
	 * PENDING remains when the JSON has no readable status or fromString throws.
	 */
	Configuration.UPLOAD_STATUS uploadStatus = Configuration.UPLOAD_STATUS.PENDING;

	int progress = 0;

	public NewEventPhoto(String eventId, String photoPath,
			ArrayList<String> tags, Configuration.UPLOAD_STATUS uploadStatus) {
		this.eventId = eventId;
		this.photoPath = photoPath;
		this.uploadStatus = uploadStatus;
		this.tags = tags;
	}

	public NewEventPhoto(JSONObject json) {
		try {
			this.eventId = json.getString("eventId");
		} catch (Exception e) {
		}
		try {
			this.photoPath = json.getString("photoPath");
		} catch (Exception e) {
		}
		try {
			this.uploadStatus = Configuration.UPLOAD_STATUS.fromString(json
					.getString("uploadStatus"));
		} catch (Exception e) {
		}
		try {
			// A missing "tags" key throws before the list is created, so tags stays null; each
			// element present is stored through toString.
			JSONArray jArray = json.getJSONArray("tags");
			this.tags = new ArrayList<String>();
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); i++) {
					this.tags.add(jArray.get(i).toString());
				}
			}
		} catch (Exception e){}
	}

	public JSONObject getJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("eventId", this.eventId);
		} catch (Exception e) {
		}
		try {
			json.put("photoPath", this.photoPath);
		} catch (Exception e) {
		}
		try {
			// A null uploadStatus makes getText throw, and the key is then left out.
			json.put("uploadStatus", this.uploadStatus.getText());
		} catch (Exception e) {
		}
		try {
			json.put("tags", new JSONArray(this.tags));
		} catch (Exception e) {
		}

		return json;
	}

	public String getJsonString() {
		String json = null;

		try {
			json = getJsonObject().toString();
		} catch (Exception e) {
		}

		return json;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public Configuration.UPLOAD_STATUS getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(Configuration.UPLOAD_STATUS uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * Progress is held only in memory and is not saved to JSON.
	 */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

}

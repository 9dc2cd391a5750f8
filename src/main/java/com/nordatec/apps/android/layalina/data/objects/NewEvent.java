/*
 * Holds a new event's title, id and photo list, and converts it to and from JSON. Each photo is
 * stored as a JSON string inside the "photos" array, not as a nested object, so the JSON
 * constructor parses each element's text back into a NewEventPhoto.
 */
package com.nordatec.apps.android.layalina.data.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewEvent {

	String title = "";
	String id = "";

	/**
	 * Stays null when "photos" is missing or is not an array, and getJsonObject then leaves the
	 * key out.
	 */
	ArrayList<NewEventPhoto> photos = null;

	public NewEvent(String title, String id, ArrayList<NewEventPhoto> photos) {
		this.title = title;
		this.id = id;
		this.photos = photos;
	}

	/**
	 * Title and id keep "" when their keys are missing.
	 */
	public NewEvent(JSONObject json) {
		try {
			this.title = json.getString("title");
		} catch (Exception e) {
		}
		try {
			this.id = json.getString("id");
		} catch (Exception e) {
		}
		try {
			JSONArray array = json.getJSONArray("photos");
			this.photos = new ArrayList<NewEventPhoto>();
			// The loop sits inside one try, so the first element that fails stops parsing and the
			// list keeps only the photos before it.
			for (int i = 0; i < array.length(); i++) {
				String temp = array.getString(i);
				JSONObject photoJson = new JSONObject(temp);
				NewEventPhoto photo = new NewEventPhoto(photoJson);
				this.photos.add(photo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.title);
		} catch (Exception e) {
		}
		try {
			json.put("id", this.id);
		} catch (Exception e) {
		}

		try {
			JSONArray array = new JSONArray();
			// A null list throws here and the exception is caught, so "photos" is left out while
			// the title and id are still written.
			for (int i = 0; i < this.photos.size(); i++) {
				NewEventPhoto photo = this.photos.get(i);
				String temp = photo.getJsonString();
				array.put(temp);
			}
			json.put("photos", array);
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<NewEventPhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<NewEventPhoto> photos) {
		this.photos = photos;
	}

}

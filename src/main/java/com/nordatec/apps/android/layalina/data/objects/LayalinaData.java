/*
 * Holds one content item, an article or an event, built from server JSON, passed between Android
 * components as a Parcelable, and written back to JSON. The JSON constructor reads each field in
 * its own try block, so a missing or malformed key leaves that field at its default and parsing
 * continues. HTML in title and body is reduced to plain text, while bodyHTML keeps the raw body.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * getJSONString writes the key names the JSON constructor reads, except favorite and bodyHTML.
 */
package com.nordatec.apps.android.layalina.data.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.nordatec.apps.android.layalina.data.Configuration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayalinaData implements Parcelable {

	String id = null;
	String publisherId = null;
	String title = null;
	String photo = null;
	String body = null;
	String bodyHTML = null;
	String author = null;
	String url = null;
	String city = null;
	String place = null;

	boolean favorite = false;

	ArrayList<String> photos = null;

	ArrayList<String> tags = null;

	/**
	 * Stays the type for items whose JSON has neither a readable "id" nor a "type" key.
	 */
	Configuration.DATA_TYPE type = Configuration.DATA_TYPE.article;

	boolean userAuthor = false;
	String eventDate = null;

	boolean ugc = false;

	public static final Parcelable.Creator<LayalinaData> CREATOR = new Parcelable.Creator<LayalinaData>() {
		public LayalinaData createFromParcel(Parcel in) {
			return new LayalinaData(in);
		}

		public LayalinaData[] newArray(int size) {
			return new LayalinaData[size];
		}
	};

	public LayalinaData(Configuration.DATA_TYPE dataType, JSONObject json) {
		try {
			// dataType is applied only after "id" reads successfully; without an id the type stays
			// article unless a "type" key sets it.
			this.id = json.getString("id");
			this.type = dataType;
		} catch (Exception e) {
		}
		try {
			// A "type" value overrides dataType: exactly "article" maps to article, and any other
			// string, such as "event" or "news", maps to event.
			if (json.has("type")) {
				if (json.getString("type").equals("article"))
					this.type = Configuration.DATA_TYPE.article;
				else
					this.type = Configuration.DATA_TYPE.event;
			}
		} catch (Exception e) {
		}
		try {
			this.publisherId = json.getString("publisherid");
		} catch (Exception e) {
		}
		try {
			this.url = json.getString("url");
		} catch (Exception e) {
		}
		try {
			// getString returns a JSON null as the text "null", so that text, after trimming, is
			// turned back into a real null.
			String temp = json.getString("author");
			this.author = temp.trim();
			if (author.equals("null")) {
				this.author = null;
			}
		} catch (Exception e) {
		}
		try {
			this.title = json.getString("title");
			if (title != null) {
				// Html.fromHtml strips tags and decodes entities before the trim; for example "Tom
				// &amp; Jerry" becomes "Tom & Jerry".
				this.title = Html.fromHtml(title).toString().trim();
			}
			// The check runs after fromHtml and trim, so " null " with spaces also becomes null.
			if (title.equals("null")) {
				this.title = null;
			}
		} catch (Exception e) {
		}
		try {
			this.photo = json.getString("image");
		} catch (Exception e) {
		}
		try {
			// getString turns an array value into its text, which is parsed again here, so both a
			// real array and a string holding array text work. With ["a.jpg","b.jpg"], photos
			// holds both entries and photo becomes "a.jpg", overriding "image". An empty array
			// leaves photos empty and get(0) throws, so the "image" value is kept.
			String temp = json.getString("images");
			JSONArray jArray = new JSONArray(temp);
			this.photos = new ArrayList<String>();
			for (int i = 0; i < jArray.length(); i++) {
				temp = jArray.getString(i);
				this.photos.add(temp);
			}
			this.photo = this.photos.get(0);
		} catch (Exception e) {
		}

		try {
			String temp = json.getString("images_tags");
			JSONArray jArray = new JSONArray(temp);
			this.tags = new ArrayList<String>();
			for (int i = 0; i < jArray.length(); i++) {
				temp = jArray.getString(i);
				this.tags.add(temp);
			}
		} catch (Exception e) {
		}

		try {
			// bodyHTML keeps the raw text while body is reduced to plain text: "<p>Hi</p>" stays
			// as it is in bodyHTML and becomes "Hi" in body.
			this.body = json.getString("body");
			this.bodyHTML = json.getString("body");
			if (body != null) {
				this.body = Html.fromHtml(body).toString().trim();
			}
			if (body.equals("null")) {
				this.body = null;
			}
		} catch (Exception e) {
		}
		try {
			// Only the text "1" marks a favorite. A numeric 1 is also read as "1", while "true" or
			// 0 leave it false.
			String temp = json.getString("favorite");
			if (temp.equals("1")) {
				this.favorite = true;
			}
		} catch (Exception e) {
		}

		try {
			this.userAuthor = json.getBoolean("userAuthor");
		} catch (Exception e) {
		}
		try {
			this.eventDate = json.getString("event_date");
		} catch (Exception e) {
		}

		try {
			this.city = json.getString("city");
		} catch (Exception e) {
		}

		try {
			this.place = json.getString("place");
		} catch (Exception e) {
		}

		try {
			// Same rule as favorite: only "1" sets ugc, and anything else or a missing key leaves
			// it false.
			String temp = json.getString("ugc");
			if (temp.equals("1")) {
				this.ugc = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
	 * later field.
	 */
	public LayalinaData(Parcel parcel) {
		super();
		this.id = parcel.readString();
		this.publisherId = parcel.readString();
		this.title = parcel.readString();
		this.photo = parcel.readString();
		this.body = parcel.readString();
		this.bodyHTML = parcel.readString();
		this.author = parcel.readString();
		this.url = parcel.readString();
		this.favorite = parcel.readInt() == 1;
		this.photos = (ArrayList<String>) parcel.readSerializable();
		this.tags = (ArrayList<String>) parcel.readSerializable();
		// Only 1 decodes to article; any other type was written as 0 and comes back as event.
		this.type = parcel.readInt() == 1 ? Configuration.DATA_TYPE.article
				: Configuration.DATA_TYPE.event;

		this.userAuthor = parcel.readInt() == 1;
		this.eventDate = parcel.readString();

		this.city = parcel.readString();
		this.place = parcel.readString();

		this.ugc = parcel.readInt() == 1;
	}

	/**
	 * Android's JSONObject.put removes the key when the value is null, so null fields and null
	 * lists are left out rather than written as JSON null. The result is null if a JSONException
	 * is thrown. "body" holds the plain text, so reading this JSON back gives bodyHTML the plain
	 * text as well.
	 */
	public String getJSONString() {
		String jsonString = null;

		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("publisherid", this.publisherId);
			json.put("title", this.title);
			json.put("image", this.photo);
			json.put("body", this.body);
			json.put("author", this.author);
			json.put("url", this.url);
			json.put("images", this.photos == null ? null : new JSONArray(this.photos));
			json.put("images_tags", this.tags == null ? null : new JSONArray(this.tags));

			json.put("userAuthor", this.userAuthor);

			// The JSON constructor maps only the text "article" back to article; any other text
			// becomes event.
			json.put("type", this.type.toString());

			json.put("event_date", this.eventDate);
			json.put("city", this.city);
			json.put("place", this.place);

			// Written only when true; the missing key is read back by the constructor as false.
			if (this.ugc)
				json.put("ugc", "1");

			jsonString = json.toString();
		} catch (JSONException e) {

		}

		return jsonString;
	}

	public boolean isUGC() {
		return this.ugc;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public boolean isUserAuthor() {
		return this.userAuthor;
	}

	public void setUserAuthor(boolean value) {
		this.userAuthor = value;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getUrl() {
		return this.url;
	}

	public Configuration.DATA_TYPE getType() {
		return this.type;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public ArrayList<String> getPhotos() {
		return photos;
	}

	/**
	 * Never less than 1: a null, empty or single-photo list counts as 1, and three photos give 3.
	 */
	public int getGalleryCount() {
		if (photos != null && photos.size() > 1)
			return photos.size();

		return 1;
	}

	public void setPhotos(ArrayList<String> photos) {
		this.photos = photos;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public String getBody() {
		return this.body;
	}

	/**
	 * Handle html body
	 * 
	 * @return
	 */
	public String getBodyHTML() {
		return this.bodyHTML;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Handle html body
	 * 
	 * @param body
	 */
	public void setBodyHTML(String body) {
		this.bodyHTML = body;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhoto() {
		return this.photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Parses eventDate as "yyyy-MM-dd" at midnight in the device's default time zone. A null or
	 * unparseable date returns 0.
	 */
	public long getEventDateMillis() {
		long ms = 0;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.ENGLISH);
			Date date = sdf.parse(this.eventDate);
			ms = date.getTime();
		} catch (Exception e) {
		}

		return ms;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(publisherId);
		parcel.writeString(title);
		parcel.writeString(photo);
		parcel.writeString(body);
		parcel.writeString(bodyHTML);
		parcel.writeString(author);
		parcel.writeString(url);
		parcel.writeInt(this.favorite ? 1 : 0);
		parcel.writeSerializable(this.photos);
		parcel.writeSerializable(this.tags);

		parcel.writeInt(this.type == Configuration.DATA_TYPE.article ? 1 : 0);

		parcel.writeInt(this.userAuthor ? 1 : 0);
		parcel.writeString(this.eventDate);

		parcel.writeString(this.city);
		parcel.writeString(this.place);

		parcel.writeInt(this.ugc ? 1 : 0);
	}

}

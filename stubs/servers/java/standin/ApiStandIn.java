package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which can't be had here: it serves articles, events, cities,
 * search, the home image and the terms page from the data set in resources/standin/api-data.json,
 * serves the placeholder photos and the uploaded ones under "images/" (and a small page under
 * "video/" for the articles' video frames and links), and takes addEvent,
 * editEvent, abuse and push/register, keeping what it is sent so later reads show it.
 *
 * Paths are the ones DataAccess appends to its base. Lists answer {"code":"200","numFound":"N",
 * "docs":"[...]"}, docs being a JSON array in a string, as the app reads it with getString.
 * The public lists below are changed under this object's lock: read them in synchronized (api).
 */
public class ApiStandIn extends StandInServer {

	/**
	 * The app's shared key for the "data" field (DataAccess's seed), with a zero IV.
	 */
	static final String SEED = "REPLACE_WITH_32_BYTE_AES_KEY_!!!";

	public final List<JSONObject> articles = new ArrayList<JSONObject>();
	public final List<JSONObject> events = new ArrayList<JSONObject>();
	public final List<String> cities = new ArrayList<String>();
	/** Reports received by "abuse": event_id, req_type and file_url as sent. */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	/** Push registration ids received by "push/register". */
	public final List<String> regIds = new ArrayList<String>();

	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final String mainImage;
	private final String terms;
	private int nextId = 301;

	ApiStandIn() throws IOException {
		String text = new String(resource("api-data.json"), StandardCharsets.UTF_8);
		try {
			JSONObject data = new JSONObject(text.replace("{base}", base()));
			addAll(articles, data.getJSONArray("articles"));
			addAll(events, data.getJSONArray("events"));
			JSONArray array = data.getJSONArray("cities");
			for (int i = 0; i < array.length(); i++) {
				cities.add(array.getString(i));
			}
			mainImage = data.getString("main_image");
			terms = data.getString("terms");
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	void serve(Request request, HttpExchange exchange) throws Exception {
		String path = request.path.substring(1);
		String[] parts = path.split("/");
		if (parts[0].equals("images") && parts.length == 2) {
			byte[] photo;
			synchronized (this) {
				photo = uploads.get(parts[1]);
			}
			if (photo == null) {
				photo = resource("images/" + parts[1]);
			}
			if (photo == null) {
				send(exchange, 404, "text/plain", "no such photo");
			} else {
				send(exchange, 200, contentType(parts[1]), photo);
			}
			return;
		}
		if (parts[0].equals("video")) {
			send(exchange, 200, "text/html", "<html><body><p>Video " + parts[parts.length - 1] + "</p></body></html>");
			return;
		}
		if (request.method.equals("GET") && path.equals("page/3031")) {
			send(exchange, 200, "application/json", new JSONArray().put(terms).toString());
			return;
		}
		JSONObject answer;
		synchronized (this) {
			answer = answer(request, path, parts);
		}
		if (answer == null) {
			send(exchange, 404, "application/json", new JSONObject().put("code", "404").toString());
		} else {
			send(exchange, 200, "application/json", answer.toString());
		}
	}

	private JSONObject answer(Request request, String path, String[] parts) throws Exception {
		boolean get = request.method.equals("GET");
		if (get && path.equals("articles")) {
			return list(articles, request);
		} else if (get && parts[0].equals("articles") && parts.length == 2) {
			return one(articles, parts[1]);
		} else if (get && path.equals("events")) {
			String city = request.param("country");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject event : events) {
				if (city == null || city.equalsIgnoreCase(event.optString("city"))) {
					found.add(event);
				}
			}
			return list(found, request);
		} else if (get && parts[0].equals("events") && parts.length == 3 && parts[1].equals("user")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject event : events) {
				if (parts[2].equals(event.optString("author"))) {
					found.add(event);
				}
			}
			return list(found, request);
		} else if (get && parts[0].equals("events") && parts.length == 2) {
			return one(events, parts[1]);
		} else if (get && path.equals("cities")) {
			return ok().put("docs", new JSONArray(cities).toString());
		} else if (get && path.equals("main_image")) {
			return ok().put("main_image", mainImage);
		} else if (!request.method.equals("POST")) {
			return null;
		} else if (path.equals("search")) {
			String keyword = request.param("keyword") == null ? "" : request.param("keyword").toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (List<JSONObject> docs : List.of(articles, events)) {
				for (JSONObject doc : docs) {
					String text = doc.optString("title") + " " + doc.optString("body").replaceAll("<[^>]*>", " ");
					if (text.toLowerCase(Locale.ROOT).contains(keyword)) {
						found.add(doc);
					}
				}
			}
			return list(found, request);
		} else if (path.equals("abuse")) {
			Map<String, String> report = new HashMap<String, String>();
			for (String name : new String[] { "event_id", "req_type", "file_url" }) {
				if (request.param(name) != null) {
					report.put(name, request.param(name));
				}
			}
			reports.add(report);
			return ok();
		} else if (path.equals("push/register")) {
			regIds.add(request.param("regId"));
			return ok();
		} else if (path.equals("addEvent")) {
			JSONObject data = decrypt(request.param("data"));
			JSONObject event = new JSONObject().put("id", String.valueOf(nextId++)).put("type", "event")
					.put("title", data.optString("event_title")).put("body", data.optString("event_description"))
					.put("event_date", date(data.optString("event_date"))).put("place", data.optString("event_place"))
					.put("city", data.optString("event_city")).put("author", data.optString("event_author"))
					.put("ugc", "1").put("images", new JSONArray()).put("images_tags", new JSONArray());
			addPhoto(event, request, data);
			events.add(0, event);
			return ok().put("eventid", event.getString("id"));
		} else if (parts[0].equals("editEvent") && parts.length == 2) {
			JSONObject event = find(events, parts[1]);
			if (event == null) {
				return new JSONObject().put("code", "404");
			}
			JSONObject data = decrypt(request.param("data"));
			if (request.files.containsKey("files[]")) {
				addPhoto(event, request, data);
			} else {
				String[][] fields = { { "event_title", "title" }, { "event_description", "body" },
						{ "event_place", "place" }, { "event_city", "city" }, { "event_date", "event_date" } };
				for (String[] field : fields) {
					if (data.has(field[0])) {
						event.put(field[1], field[1].equals("event_date") ? date(data.getString(field[0])) : data.getString(field[0]));
					}
				}
			}
			return ok().put("eventid", parts[1]);
		}
		return null;
	}

	/**
	 * Keeps the photo sent as "files[]" and adds its URL and its tags ("img_tags", "" if none) to
	 * the event's images and images_tags.
	 */
	private void addPhoto(JSONObject event, Request request, JSONObject data) throws JSONException {
		Request.Part file = request.files.get("files[]");
		if (file == null) {
			return;
		}
		String name = file.filename;
		String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
		name = "upload" + uploads.size() + extension;
		uploads.put(name, file.bytes);
		event.getJSONArray("images").put(base() + "images/" + name + "?v=1");
		event.getJSONArray("images_tags").put(data.optString("img_tags"));
	}

	/**
	 * A page of docs from start, at most limit long.
	 */
	private static JSONObject list(List<JSONObject> docs, Request request) throws JSONException {
		int start = Integer.parseInt(request.params.getOrDefault("start", "0"));
		int limit = Integer.parseInt(request.params.getOrDefault("limit", String.valueOf(docs.size())));
		JSONArray page = new JSONArray();
		for (int i = Math.max(start, 0); i < docs.size() && i < start + limit; i++) {
			page.put(docs.get(i));
		}
		return ok().put("numFound", String.valueOf(docs.size())).put("docs", page.toString());
	}

	private static JSONObject one(List<JSONObject> docs, String id) throws JSONException {
		JSONObject doc = find(docs, id);
		return doc == null ? null : ok().put("numFound", "1").put("docs", new JSONArray().put(doc).toString());
	}

	private static JSONObject find(List<JSONObject> docs, String id) {
		for (JSONObject doc : docs) {
			if (doc.optString("id").equals(id)) {
				return doc;
			}
		}
		return null;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", "200");
	}

	/**
	 * "MM/dd/yyyy", as the app sends dates, becomes "yyyy-MM-dd", as it reads them.
	 */
	static String date(String date) {
		if (date.matches("\\d{2}/\\d{2}/\\d{4}")) {
			return date.substring(6) + "-" + date.substring(0, 2) + "-" + date.substring(3, 5);
		}
		return date;
	}

	/**
	 * AES/CBC/PKCS5Padding with the app's key and a zero IV, Base64 with line breaks.
	 */
	static JSONObject decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SEED.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(new byte[16]));
		byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(data));
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}
}

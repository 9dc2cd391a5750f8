package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server the embedded ad SDK calls, which can't be had here.
 *
 * GET asw/fns.json?c=..&s=..&d=..&n=..&cnt=.. answers one ad in the JSON shape AdDownloadJob reads
 * (creativeId, trackingData.impressionUrl, persistantData.cookie, adContent.stdBanner or
 * adContent.html), or exactly "{}" when there is none. Ads are keyed by the alias's channel id,
 * the "c" param; the set, in resources/standin/ads.json, is:
 * - c=1: image banner 1001 (320x50) and html ad 1002 (320x50);
 * - c=2: image banner 2001 (300x250) and image banner 2002 (320x50);
 * - c=3: an answer with no adContent (3001), then image banner 3002 (320x50);
 * - c=4: an ad of a type the app doesn't show (4001), then image banner 4002 (320x50);
 * - any other c, or none: "{}".
 * Successive requests for one channel rotate through its ads. The app asks for one ad per request
 * (cnt), and one is answered. The cookie is the request's Cookie header, or a new one.
 *
 * GET media/NAME serves the ad images, honouring "Range: bytes=N-" (206 with Content-Range) unless
 * {@link #ranges} is off, as some servers are: then each answer is 200 with the whole file.
 * GET track/... is a tracker ping: it is kept in {@link #pings} ("/path?query") and answered with
 * 494, the status AdTrackerJob counts as success.
 */
public class AdStandIn extends StandInServer {

	/** Tracker pings received, as "/path?query". */
	public final List<String> pings = Collections.synchronizedList(new ArrayList<String>());

	/** Whether media requests honour Range; on unless a test turns it off. */
	public volatile boolean ranges = true;

	private final Map<String, List<JSONObject>> ads = new HashMap<String, List<JSONObject>>();
	private final Map<String, Integer> served = new HashMap<String, Integer>();

	AdStandIn() throws IOException {
		String text = new String(resource("ads.json"), StandardCharsets.UTF_8);
		try {
			JSONObject data = new JSONObject(text.replace("{adBase}", base()));
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String channel = keys.next();
				JSONArray array = data.getJSONArray(channel);
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getJSONObject(i));
				}
				ads.put(channel, list);
			}
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	void serve(Request request, HttpExchange exchange) throws Exception {
		if (request.path.equals("/asw/fns.json")) {
			String channel = request.param("c");
			JSONObject ad;
			synchronized (this) {
				ad = next(channel);
			}
			if (ad == null) {
				send(exchange, 200, "application/json", "{}");
				return;
			}
			String cookie = request.header("Cookie");
			if (cookie == null || cookie.isEmpty()) {
				cookie = "zc=" + UUID.randomUUID();
			}
			long creativeId = ad.getLong("creativeId");
			JSONObject answer = new JSONObject().put("creativeId", creativeId)
					.put("trackingData", new JSONObject().put("impressionUrl",
							base() + "track/imp?c=" + channel + "&cid=" + creativeId + "&cb=" + System.nanoTime()))
					.put("persistantData", new JSONObject().put("cookie", cookie))
					.put("adContent", ad.optJSONObject("adContent"));
			send(exchange, 200, "application/json", answer.toString());
		} else if (request.path.startsWith("/media/")) {
			byte[] media = resource(request.path.substring(1));
			if (media == null) {
				send(exchange, 404, "text/plain", "no such media");
				return;
			}
			String range = request.header("Range");
			Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
			if (!ranges || !m.find()) {
				send(exchange, 200, contentType(request.path), media);
				return;
			}
			int from = Integer.parseInt(m.group(1));
			if (from >= media.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
				send(exchange, 416, null, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (media.length - 1) + "/" + media.length);
			byte[] part = new byte[media.length - from];
			System.arraycopy(media, from, part, 0, part.length);
			send(exchange, 206, contentType(request.path), part);
		} else if (request.path.startsWith("/track/")) {
			pings.add(request.path + (request.query == null ? "" : "?" + request.query));
			send(exchange, 494, null, new byte[0]);
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	/**
	 * The channel's next ad in rotation, or null if it has none.
	 */
	private JSONObject next(String channel) {
		List<JSONObject> list = channel == null ? null : ads.get(channel);
		if (list == null || list.isEmpty()) {
			return null;
		}
		int count = served.getOrDefault(channel, 0);
		served.put(channel, count + 1);
		return list.get(count % list.size());
	}
}

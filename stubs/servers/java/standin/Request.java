package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as a server stand-in received it, kept so tests can read what the app sent: method,
 * path (with its leading "/"), raw query, headers (names case-insensitive), params (query fields,
 * then url-encoded form or multipart text fields) and multipart files (field name to part).
 */
public final class Request {

	public final String method;
	public final String path;
	public final String query;
	public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final Map<String, Part> files = new LinkedHashMap<String, Part>();

	/**
	 * A multipart file field: the file name the client gave and its bytes.
	 */
	public static final class Part {
		public final String filename;
		public final byte[] bytes;

		Part(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	Request(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		query = exchange.getRequestURI().getRawQuery();
		for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
			headers.put(entry.getKey(), String.join(", ", entry.getValue()));
		}
		parseForm(query);
		byte[] body = readAll(exchange.getRequestBody());
		String type = header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		} else if (type != null && type.startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1));
			}
		}
	}

	public String header(String name) {
		return headers.get(name);
	}

	public String param(String name) {
		return params.get(name);
	}

	@Override
	public String toString() {
		return method + " " + path + (query != null ? "?" + query : "") + " " + params;
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Parts are separated by CRLF "--" boundary; the last boundary ends with "--".
	 */
	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			int next = indexOf(data, delimiter, start);
			int contentStart = indexOf(data, headerEnd, start);
			if (next < 0 || contentStart < 0 || contentStart > next) {
				break;
			}
			String partHeaders = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, contentStart + headerEnd.length, next);
			String name = attribute(partHeaders, "[;\\s]name");
			String filename = attribute(partHeaders, "filename");
			if (name != null && filename != null) {
				files.put(name, new Part(filename, content));
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String partHeaders, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(partHeaders);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = from; i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static List<Request> newList() {
		return Collections.synchronizedList(new ArrayList<Request>());
	}
}

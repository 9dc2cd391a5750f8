package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the three server stand-ins share: an HTTP server on 127.0.0.1 with an ephemeral port, the
 * list of every request received ({@link #requests}, oldest first), and the answer helpers.
 */
public abstract class StandInServer implements HttpHandler {

	/**
	 * Every request received, in arrival order. Synchronized: copy it under its lock to iterate.
	 */
	public final List<Request> requests = Request.newList();

	private final HttpServer server;
	private final ExecutorService executor;

	StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this);
	}

	void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * "http://127.0.0.1:PORT/", ending in "/".
	 */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			requests.add(request);
			serve(request, exchange);
		} catch (Exception ex) {
			send(exchange, 500, "text/plain", String.valueOf(ex));
		} finally {
			exchange.close();
		}
	}

	abstract void serve(Request request, HttpExchange exchange) throws Exception;

	static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/**
	 * A resource under /standin/ on the class path, or null.
	 */
	static byte[] resource(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name)) {
			return in == null ? null : Request.readAll(in);
		}
	}

	static String contentType(String name) {
		return name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
	}
}

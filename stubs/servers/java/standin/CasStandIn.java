package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the CAS sign-in service that LoginProvider talks to, which can't be had here. Under
 * "cas3/": GET login shows a login form (username, password); POST login with a known user
 * redirects (302) to the service URL with "ticket=ST-..." appended, and with a wrong password shows
 * the form again with an error; GET serviceValidate?service=..&ticket=.. accepts a ticket once, for
 * the service it was issued for, and answers CAS XML with the user's cn, mail, firstname and
 * lastname (the tag names LoginProvider's TAG_* name).
 *
 * Users (username / password: cn, mail, first and last name) are listed in {@link #USERS}.
 */
public class CasStandIn extends StandInServer {

	/**
	 * username, password, cn, mail, firstname, lastname.
	 */
	public static final String[][] USERS = {
			{ "layla", "layla123", "layla.haddad", "layla@mail.example", "Layla", "Haddad" },
			{ "omar", "omar123", "omar.saleh", "omar@mail.example", "Omar", "Saleh" },
			{ "nour", "nour123", "nour.khalil", "nour@mail.example", "Nour", "Khalil" } };

	/** Open tickets: ticket to { service, username }. */
	private final Map<String, String[]> tickets = new HashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();

	CasStandIn() throws IOException {
	}

	@Override
	void serve(Request request, HttpExchange exchange) throws Exception {
		String service = request.param("service");
		if (request.path.equals("/cas3/login") && request.method.equals("GET")) {
			send(exchange, 200, "text/html", page(service, null));
		} else if (request.path.equals("/cas3/login") && request.method.equals("POST")) {
			String[] user = user(request.param("username"));
			if (user == null || !user[1].equals(request.param("password"))) {
				send(exchange, 200, "text/html", page(service, "The username or password is not correct."));
			} else if (service == null || service.isEmpty()) {
				send(exchange, 200, "text/html", "<html><body><p>You are signed in as " + escape(user[0]) + ".</p></body></html>");
			} else {
				String ticket = "ST-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
				synchronized (tickets) {
					tickets.put(ticket, new String[] { service, user[0] });
				}
				exchange.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
				send(exchange, 302, "text/html", "");
			}
		} else if (request.path.equals("/cas3/serviceValidate")) {
			String ticket = request.param("ticket");
			String[] issued;
			synchronized (tickets) {
				issued = ticket == null ? null : tickets.remove(ticket);
			}
			String xml;
			if (issued == null || !issued[0].equals(service)) {
				xml = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(String.valueOf(ticket))
						+ " not recognized</cas:authenticationFailure>";
			} else {
				String[] user = user(issued[1]);
				xml = "<cas:authenticationSuccess><cas:user>" + escape(user[0]) + "</cas:user><cas:attributes>"
						+ "<cn>" + escape(user[2]) + "</cn><mail>" + escape(user[3]) + "</mail>"
						+ "<firstname>" + escape(user[4]) + "</firstname><lastname>" + escape(user[5]) + "</lastname>"
						+ "</cas:attributes></cas:authenticationSuccess>";
			}
			send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>" + xml
					+ "</cas:serviceResponse>");
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private static String[] user(String username) {
		for (String[] user : USERS) {
			if (user[0].equals(username)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The login form; it posts username, password and the service back to "login".
	 */
	private static String page(String service, String error) {
		String action = "login" + (service == null ? "" : "?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8));
		return "<html><head><title>Sign in</title></head><body><h2>Sign in</h2>"
				+ (error == null ? "" : "<p class=\"error\">" + error + "</p>")
				+ "<form method=\"post\" action=\"" + escape(action) + "\">"
				+ "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

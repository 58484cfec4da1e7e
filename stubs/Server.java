// A small working replacement of the conference's web servers, which can't be had here: the venue data
// (data.venue.example), the conference lists and details (app.conference.example, app.appmaker.example),
// the accounts, profiles and sponsor messages (demo.events.example, app.events.example, events.example,
// registration.example, messaging.example), and Twitter's v1 search. With it are stand-ins for Twitter's
// and Facebook's sign-in and posting (twitter.com, api.twitter.com, graph.facebook.com): tokens are handed
// out and a posted status is echoed back, no more.
//
// JDK only, run from the project folder as `java stubs/Server.java` (no build step). It listens on
// 127.0.0.1 port 80 (http) and port 443 (https, with the key and certificate of stubs/server.jks), answers
// by the Host header for every name of stubs/hosts, reads its data from stubs/data/*.json, and keeps what
// the app sends (accounts, profile updates, messages, statuses, tokens) in memory for the life of the
// process. Each request is logged on one line of standard output.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
	// The fields each list sends; the detail endpoints send the others. "messages" is sent with the value
	// of "private_messages" (the app has read either key).
	static final List<String> TRACK_LIST = Arrays.asList("id", "slug", "name", "parent");
	static final List<String> SESSION_LIST = Arrays.asList("id", "long_name", "slug", "date", "start_time",
			"end_time", "room", "track", "session_type", "twitter_tag", "filter");
	static final List<String> SPONSOR_LIST = Arrays.asList("id", "name", "slug", "booth", "premium");
	static final List<String> SPONSOR_DETAIL = Arrays.asList("blurb", "industry", "logo_url", "blog_url", "homepage_url");
	static final List<String> ATTENDEE_LIST = Arrays.asList("id", "first_name", "last_name", "affiliation", "title",
			"photo_url", "hidden", "messages", "private_messages");
	static final List<String> ATTENDEE_DETAIL = Arrays.asList("blurb", "affiliation_url", "homepage_url", "blog_url",
			"facebook_photo", "facebook_profile_url", "twitter_name", "contact_info", "linkedin_profile_url");

	// Form fields of the profile update and the attendee fields they set.
	static final String[][] PROFILE_FORM = {
		{ "user[first_name]", "first_name" }, { "user[last_name]", "last_name" },
		{ "user[profile_attributes][affiliation]", "affiliation" },
		{ "user[profile_attributes][affiliation_url]", "affiliation_url" },
		{ "user[profile_attributes][homepage_url]", "homepage_url" },
		{ "user[profile_attributes][linkedin_profile_url]", "linkedin_profile_url" },
		{ "user[profile_attributes][facebook_profile_url]", "facebook_profile_url" },
		{ "user[twitter_name]", "twitter_name" },
		{ "user[profile_attributes][contact_info]", "contact_info" },
		{ "user[profile_attributes][blurb]", "blurb" },
		{ "user[profile_attributes][title]", "title" },
		{ "user[profile_attributes][facebook_photo_url]", "facebook_photo" }
	};

	static final long DAY = 24L * 3600 * 1000;
	static final SecureRandom RANDOM = new SecureRandom();

	static Map<String, Object> conference, airport, twitter, facebook;
	static List<Object> events, venuePages, businesses, feeds, locations, tracks, sessions, sponsors, attendees,
			accounts, tweets;
	static final List<Map<String, Object>> messages = new ArrayList<>();
	static final List<Map<String, Object>> statuses = new ArrayList<>();
	static final Map<String, Map<String, String>> requestTokens = new HashMap<>();
	static final Map<String, Map<String, Object>> accessTokens = new HashMap<>();

	public static void main(String[] args) throws Exception {
		// Started from the project folder as the tests do, or from stubs/ itself.
		Path home = Files.isDirectory(Paths.get("stubs", "data")) ? Paths.get("stubs") : Paths.get(".");
		load(home.resolve("data"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(home.resolve("server.jks"))));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", Server::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("Server: listening on 127.0.0.1 ports 80 and 443");
	}

	static void load(Path dir) throws IOException {
		conference = map(read(dir, "conference.json"));
		accounts = list(read(dir, "accounts.json"));
		events = list(read(dir, "events.json"));
		venuePages = list(read(dir, "venue_pages.json"));
		businesses = list(read(dir, "businesses.json"));
		feeds = list(read(dir, "feeds.json"));
		locations = list(read(dir, "locations.json"));
		airport = map(read(dir, "airport.json"));
		tracks = list(read(dir, "tracks.json"));
		sessions = list(read(dir, "sessions.json"));
		sponsors = list(read(dir, "sponsors.json"));
		attendees = list(read(dir, "attendees.json"));
		tweets = list(read(dir, "tweets.json"));
		twitter = map(read(dir, "twitter.json"));
		facebook = map(read(dir, "facebook.json"));
		for (Object o : list(twitter.get("accounts"))) {
			accessTokens.put(str(map(o).get("token")), map(o));
		}
	}

	static Object read(Path dir, String name) throws IOException {
		return new JsonReader(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).value();
	}

	static SSLContext sslContext(Path keyStore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------------------------------------
	// Requests and replies

	static final class Req {
		String host, method, path, uri;
		Headers headers;
		Map<String, String> query, form;

		Req(HttpExchange ex) throws IOException {
			headers = ex.getRequestHeaders();
			String h = headers.getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			uri = ex.getRequestURI().toString();
			query = decodeForm(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = headers.getFirst("Content-Type");
			form = type != null && type.startsWith("application/x-www-form-urlencoded")
					? decodeForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
		}

		String param(String name) {
			return query.containsKey(name) ? query.get(name) : form.get(name);
		}

		// The user and password of HTTP Basic auth, or null.
		String[] basicAuth() {
			String a = headers.getFirst("Authorization");
			if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) {
				return null;
			}
			String pair;
			try {
				pair = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
			int colon = pair.indexOf(':');
			return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
		}

		// The oauth_* parameters of an OAuth Authorization header, and of the query and form.
		Map<String, String> oauth() {
			Map<String, String> p = new HashMap<>();
			for (Map<String, String> m : Arrays.asList(query, form)) {
				for (Map.Entry<String, String> e : m.entrySet()) {
					if (e.getKey().startsWith("oauth_")) {
						p.put(e.getKey(), e.getValue());
					}
				}
			}
			String a = headers.getFirst("Authorization");
			if (a != null && a.regionMatches(true, 0, "OAuth ", 0, 6)) {
				Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(a.substring(6));
				while (m.find()) {
					p.put(m.group(1), decode(m.group(2)));
				}
			}
			return p;
		}
	}

	static final class Reply {
		int status;
		String type;
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	static Reply text(int status, String body) {
		return new Reply(status, "text/html; charset=utf-8", body);
	}

	static Reply json(int status, Object value) {
		return new Reply(status, "application/json; charset=utf-8", JsonWriter.write(value));
	}

	static Reply notFound(Req q) {
		return text(404, "Not found: " + q.host + q.path);
	}

	static Reply notAllowed(String allowed) {
		return text(405, "Method not allowed").header("Allow", allowed);
	}

	static Reply accessDenied() {
		return text(401, "Access denied").header("WWW-Authenticate", "Basic realm=\"Events\"");
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply r;
		String line;
		try {
			Req q = new Req(ex);
			line = q.host + " " + q.method + " " + q.uri;
			synchronized (Server.class) {
				r = route(q);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			line = ex.getRequestMethod() + " " + ex.getRequestURI();
			r = text(500, "Server error: " + e);
		}
		System.out.println("Server: " + line + " -> " + r.status);
		ex.getResponseHeaders().set("Content-Type", r.type);
		for (Map.Entry<String, String> e : r.headers.entrySet()) {
			ex.getResponseHeaders().set(e.getKey(), e.getValue());
		}
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	static Reply route(Req q) {
		switch (q.host) {
		case "data.venue.example":
			return venue(q);
		case "app.conference.example":
			return conferenceData(q);
		case "app.appmaker.example":
			return q.path.equals("/session_json.php") ? sessionDetail(q) : notFound(q);
		case "demo.events.example":
			return q.path.equals("/api/profile") ? profile(q) : notFound(q);
		case "app.events.example":
			return q.path.equals("/aaps_2012/password_reset") ? passwordReset(q) : notFound(q);
		case "registration.example":
			return q.path.equals("/event/self_registration") ? register(q) : notFound(q);
		case "events.example":
			return q.path.equals("/api/update_profile") ? updateProfile(q) : notFound(q);
		case "messaging.example":
			return q.path.equals("/forms/tools/send_sponsor_msg.php") ? sponsorMessage(q) : notFound(q);
		case "search.twitter.com":
			return q.path.equals("/search.json") ? twitterSearch(q) : notFound(q);
		case "twitter.com":
			return twitterOAuth(q);
		case "api.twitter.com":
			return q.path.equals("/1/statuses/update.json") ? statusUpdate(q) : notFound(q);
		case "graph.facebook.com":
			return graph(q);
		default:
			return notFound(q);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// data.venue.example: full lists, each element in the root wrapper its updater reads, and the
	// airport RSS.

	static Reply venue(Req q) {
		if (!q.method.equals("GET")) {
			return notAllowed("GET");
		}
		switch (q.path) {
		case "/venue_pages.json":
			return json(200, wrapped("venue_page", venuePages));
		case "/businesses.json":
			return json(200, wrapped("business", businesses));
		case "/events.json":
			return json(200, wrapped("event", events));
		case "/feeds.json":
			return json(200, wrapped("feed", feeds));
		case "/locations.json":
			return json(200, wrapped("location", locations));
		case "/airport.rss":
			return airportRss(q);
		default:
			return notFound(q);
		}
	}

	static List<Object> wrapped(String entity, List<Object> records) {
		List<Object> out = new ArrayList<>();
		for (Object o : records) {
			Map<String, Object> w = new LinkedHashMap<>();
			w.put(entity, o);
			out.add(w);
		}
		return out;
	}

	// RSS 2.0 without namespaces; each item holds title, link and description as plain text.
	static Reply airportRss(Req q) {
		String code = q.param("code") == null ? "" : q.param("code").toUpperCase(Locale.ROOT);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		b.append("<title>").append(xml(code)).append(" airport status</title>");
		b.append("<link>http://data.venue.example/airport.rss?code=").append(xml(code)).append("</link>");
		b.append("<description>Delays and notices for ").append(xml(code)).append("</description>\n");
		Object items = airport.get(code);
		if (items != null) {
			for (Object o : list(items)) {
				Map<String, Object> item = map(o);
				b.append("<item><title>").append(xml(str(item.get("title")))).append("</title>");
				b.append("<link>").append(xml(str(item.get("link")))).append("</link>");
				b.append("<description>").append(xml(str(item.get("description")))).append("</description></item>\n");
			}
		}
		b.append("</channel></rss>\n");
		return new Reply(200, "application/rss+xml; charset=utf-8", b.toString());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------------------------------------
	// app.conference.example and app.appmaker.example: premium lists with last_checked_at deltas, and
	// the details.

	static Reply conferenceData(Req q) {
		if (!q.method.equals("GET")) {
			return notAllowed("GET");
		}
		if (!eventMatches(q.param("eventID"))) {
			return json(404, new ArrayList<>());
		}
		switch (q.path) {
		case "/sessions_json.php":
			return json(200, delta(q, sessions, SESSION_LIST));
		case "/tracks_json.php":
			return json(200, delta(q, tracks, TRACK_LIST));
		case "/sponsors_json.php":
			return json(200, delta(q, sponsors, SPONSOR_LIST));
		case "/attendees_json.php":
			return json(200, delta(q, attendees, ATTENDEE_LIST));
		case "/sponsor_json.php":
			return sponsorDetail(q);
		case "/attendee_json.php":
			return attendeeDetail(q);
		default:
			return notFound(q);
		}
	}

	static boolean eventMatches(String id) {
		return String.valueOf(conference.get("event_id")).equals(id);
	}

	// Every current record: in full when it changed since last_checked_at, else {"id":N}. Removed
	// records are left out. A day is taken off last_checked_at to be sure no change is missed.
	static List<Object> delta(Req q, List<Object> records, List<String> fields) {
		long since = since(q);
		List<Object> out = new ArrayList<>();
		for (Object o : records) {
			Map<String, Object> r = map(o);
			if (Boolean.TRUE.equals(r.get("removed"))) {
				continue;
			}
			if (updated(r) >= since) {
				out.add(pick(r, fields));
			} else {
				Map<String, Object> id = new LinkedHashMap<>();
				id.put("id", r.get("id"));
				out.add(id);
			}
		}
		return out;
	}

	// The time from which changes are sent: none given (or not readable) sends everything.
	static long since(Req q) {
		String lc = q.param("last_checked_at");
		Long t = lc == null ? null : time(lc);
		return t == null ? Long.MIN_VALUE : t - DAY;
	}

	static long updated(Map<String, Object> r) {
		Long t = time(str(r.get("updated")));
		return t == null ? 0 : t;
	}

	static Map<String, Object> pick(Map<String, Object> r, List<String> fields) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (String f : fields) {
			String from = f.equals("messages") ? "private_messages" : f;
			if (r.containsKey(from)) {
				out.put(f, r.get(from));
			}
		}
		return out;
	}

	static Map<String, Object> find(List<Object> records, String key, String value) {
		for (Object o : records) {
			Map<String, Object> r = map(o);
			if (!Boolean.TRUE.equals(r.get("removed")) && value != null && value.equals(String.valueOf(r.get(key)))) {
				return r;
			}
		}
		return null;
	}

	// An object of attendee ids (as keys) and names, as the session and sponsor details send them.
	static Map<String, Object> people(Object ids) {
		Map<String, Object> out = new LinkedHashMap<>();
		if (ids != null) {
			for (Object id : list(ids)) {
				Map<String, Object> a = find(attendees, "id", String.valueOf(id));
				out.put(String.valueOf(id), a == null ? "" : str(a.get("first_name")) + " " + str(a.get("last_name")));
			}
		}
		return out;
	}

	// https://app.appmaker.example/session_json.php?sessionID=<slug>[&last_checked_at=...]
	static Reply sessionDetail(Req q) {
		if (!q.method.equals("GET")) {
			return notAllowed("GET");
		}
		Map<String, Object> s = find(sessions, "slug", q.param("sessionID"));
		if (s == null) {
			return json(404, new LinkedHashMap<>());
		}
		if (updated(s) < since(q)) {
			return json(200, new LinkedHashMap<>());
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("blurb", s.get("blurb"));
		out.put("speakers", people(s.get("speakers")));
		return json(200, out);
	}

	// /sponsor_json.php?sponsorID=<slug>&eventID=10
	static Reply sponsorDetail(Req q) {
		Map<String, Object> s = find(sponsors, "slug", q.param("sponsorID"));
		if (s == null) {
			return json(404, new LinkedHashMap<>());
		}
		if (updated(s) < since(q)) {
			return json(200, new LinkedHashMap<>());
		}
		Map<String, Object> out = new LinkedHashMap<>();
		for (String f : SPONSOR_DETAIL) {
			out.put(f, s.get(f));
		}
		out.put("representatives", people(s.get("representatives")));
		return json(200, out);
	}

	// /attendee_json.php?userID=<id>&eventID=10[&last_checked_at=...]
	static Reply attendeeDetail(Req q) {
		Map<String, Object> a = find(attendees, "id", q.param("userID"));
		if (a == null) {
			return json(404, new LinkedHashMap<>());
		}
		if (updated(a) < since(q)) {
			return json(200, new LinkedHashMap<>());
		}
		Map<String, Object> out = new LinkedHashMap<>();
		for (String f : ATTENDEE_DETAIL) {
			out.put(f, a.get(f));
		}
		return json(200, out);
	}

	// ---------------------------------------------------------------------------------------------
	// Accounts, profiles and sponsor messages. Error texts start with "Error - ", which the app's
	// screens show as an error.

	static Map<String, Object> account(String email) {
		for (Object o : accounts) {
			if (str(map(o).get("email")).equalsIgnoreCase(email)) {
				return map(o);
			}
		}
		return null;
	}

	// The account whose email and password the request's Basic auth carries, or null.
	static Map<String, Object> signedIn(Req q) {
		String[] auth = q.basicAuth();
		if (auth == null) {
			return null;
		}
		Map<String, Object> a = account(auth[0]);
		return a != null && str(a.get("password")).equals(auth[1]) ? a : null;
	}

	// GET https://demo.events.example/api/profile?cid=10 (Basic auth): the account's attendee profile.
	static Reply profile(Req q) {
		if (!q.method.equals("GET")) {
			return notAllowed("GET");
		}
		Map<String, Object> account = signedIn(q);
		if (account == null) {
			return accessDenied();
		}
		if (!eventMatches(q.param("cid"))) {
			return text(404, "Error - Unknown event");
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("id", account.get("attendee"));
		out.put("email", account.get("email"));
		Map<String, Object> a = find(attendees, "id", String.valueOf(account.get("attendee")));
		if (a != null) {
			out.putAll(pick(a, ATTENDEE_LIST));
			out.putAll(pick(a, ATTENDEE_DETAIL));
		}
		return json(200, out);
	}

	// POST https://app.events.example/aaps_2012/password_reset, form email.
	static Reply passwordReset(Req q) {
		if (!q.method.equals("POST")) {
			return notAllowed("POST");
		}
		String email = q.param("email");
		if (email == null || email.trim().isEmpty()) {
			return text(422, "Error - Email can't be blank");
		}
		if (account(email.trim()) == null) {
			return text(404, "Error - No account was found for " + email.trim());
		}
		System.out.println("Server: password reset mail for " + email.trim());
		return text(200, "Instructions to reset your password were sent to " + email.trim());
	}

	// POST https://registration.example/event/self_registration (Basic auth of the app's API login), form
	// user[email], user[password], user[password_confirmation]. The new account gets the next attendee
	// id; its attendee record is made by its first profile update.
	static Reply register(Req q) {
		if (!q.method.equals("POST")) {
			return notAllowed("POST");
		}
		String[] auth = q.basicAuth();
		Map<String, Object> api = map(conference.get("registration_api"));
		if (auth == null || !auth[0].equals(api.get("user")) || !auth[1].equals(api.get("password"))) {
			return accessDenied();
		}
		String email = q.param("user[email]") == null ? "" : q.param("user[email]").trim();
		String password = q.param("user[password]") == null ? "" : q.param("user[password]");
		String confirmation = q.param("user[password_confirmation]");
		String error = null;
		if (email.isEmpty()) {
			error = "Email can't be blank";
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			error = "Email is invalid";
		} else if (account(email) != null) {
			error = "Email has already been taken";
		} else if (password.isEmpty()) {
			error = "Password can't be blank";
		} else if (!password.equals(confirmation)) {
			error = "Password doesn't match confirmation";
		}
		if (error != null) {
			return text(422, "Error - " + error);
		}
		long id = 0;
		for (Object o : attendees) {
			id = Math.max(id, ((Number) map(o).get("id")).longValue());
		}
		for (Object o : accounts) {
			id = Math.max(id, ((Number) map(o).get("attendee")).longValue());
		}
		Map<String, Object> account = new LinkedHashMap<>();
		account.put("email", email);
		account.put("password", password);
		account.put("attendee", id + 1);
		accounts.add(account);
		System.out.println("Server: account created for " + email + ", attendee " + (id + 1));
		return text(200, "Your account was created. You can now log in as " + email + ".");
	}

	// POST https://events.example/api/update_profile?cid=10 (Basic auth): sets the account's attendee
	// from the form, so the attendee lists and details send the change.
	static Reply updateProfile(Req q) {
		if (!q.method.equals("POST")) {
			return notAllowed("POST");
		}
		Map<String, Object> account = signedIn(q);
		if (account == null) {
			return accessDenied();
		}
		if (!eventMatches(q.param("cid"))) {
			return text(404, "Error - Unknown event");
		}
		String first = q.form.get("user[first_name]");
		String last = q.form.get("user[last_name]");
		if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) {
			return text(422, "Error - First name and last name can't be blank");
		}
		Map<String, Object> a = find(attendees, "id", String.valueOf(account.get("attendee")));
		if (a == null) {
			a = new LinkedHashMap<>();
			a.put("id", account.get("attendee"));
			a.put("hidden", false);
			a.put("private_messages", true);
			attendees.add(a);
		}
		for (String[] f : PROFILE_FORM) {
			if (q.form.containsKey(f[0])) {
				a.put(f[1], q.form.get(f[0]));
			}
		}
		if (q.form.containsKey("user[hidden]")) {
			a.put("hidden", "1".equals(q.form.get("user[hidden]")));
		}
		if (q.form.containsKey("user[private_messages_allowed]")) {
			a.put("private_messages", "1".equals(q.form.get("user[private_messages_allowed]")));
		}
		a.put("updated", now());
		System.out.println("Server: profile of attendee " + a.get("id") + " updated");
		return text(200, "Your profile was saved.");
	}

	// POST https://messaging.example/forms/tools/send_sponsor_msg.php, form sender, slug (the sponsor's
	// id), event, msg, type. Answers exactly "sent", or "error: ...".
	static Reply sponsorMessage(Req q) {
		if (!q.method.equals("POST")) {
			return notAllowed("POST");
		}
		for (String f : new String[] { "sender", "slug", "event", "msg", "type" }) {
			if (q.form.get(f) == null || q.form.get(f).trim().isEmpty()) {
				return text(200, "error: missing " + f);
			}
		}
		if (!eventMatches(q.form.get("event"))) {
			return text(200, "error: unknown event");
		}
		Map<String, Object> sponsor = find(sponsors, "id", q.form.get("slug").trim());
		if (sponsor == null) {
			return text(200, "error: unknown sponsor");
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("sponsor", sponsor.get("id"));
		m.put("sender", q.form.get("sender"));
		m.put("type", q.form.get("type"));
		m.put("msg", q.form.get("msg"));
		m.put("time", now());
		messages.add(m);
		System.out.println("Server: message " + JsonWriter.write(m));
		return text(200, "sent");
	}

	// ---------------------------------------------------------------------------------------------
	// Twitter: v1 search over the data's tweets, and the sign-in and posting stand-ins.

	// GET http://search.twitter.com/search.json?rpp=40&q=... : the tweets whose text holds q.
	static Reply twitterSearch(Req q) {
		String term = q.param("q");
		if (term == null || term.trim().isEmpty()) {
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("error", "You must enter a query.");
			return json(403, e);
		}
		int rpp = 15;
		try {
			rpp = Math.max(1, Math.min(100, Integer.parseInt(q.param("rpp"))));
		} catch (NumberFormatException e) {
			// The default count stays.
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object o : tweets) {
			Map<String, Object> t = map(o);
			// A plain case-insensitive substring test on the text, unlike Twitter's search, which
			// matched words and took operators such as OR and from:, which this stub treats as
			// part of the text.
			if (str(t.get("text")).toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT))) {
				found.add(t);
			}
		}
		found.sort((a, b) -> Long.compare(((Number) b.get("id")).longValue(), ((Number) a.get("id")).longValue()));
		List<Object> results = new ArrayList<>();
		for (Map<String, Object> t : found.subList(0, Math.min(rpp, found.size()))) {
			Map<String, Object> r = new LinkedHashMap<>(t);
			r.put("id_str", String.valueOf(t.get("id")));
			results.add(r);
		}
		long maxId = found.isEmpty() ? 0 : ((Number) found.get(0).get("id")).longValue();
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("results", results);
		out.put("max_id", maxId);
		// This stub always answers since_id 0 and page 1 and ignores any since_id or page in the
		// request, unlike Twitter's search, which returned only newer tweets or the page asked
		// for.
		out.put("since_id", 0L);
		out.put("refresh_url", "?since_id=" + maxId + "&q=" + encode(term));
		out.put("results_per_page", (long) rpp);
		out.put("page", 1L);
		out.put("query", encode(term));
		return json(200, out);
	}

	// twitter.com/oauth/request_token, /oauth/authorize, /oauth/access_token. The authorize page signs in
	// the data's first account at once and sends the browser back to the callback.
	static Reply twitterOAuth(Req q) {
		// Only the presence of the oauth_* parameters is looked at and no oauth_signature is ever
		// verified, unlike Twitter, which refused a request whose signature did not match its
		// consumer and token secrets.
		Map<String, String> oauth = q.oauth();
		switch (q.path) {
		case "/oauth/request_token": {
			if (oauth.get("oauth_consumer_key") == null) {
				return text(401, "Failed to validate oauth signature and token");
			}
			Map<String, String> t = new HashMap<>();
			t.put("secret", token());
			t.put("verifier", token());
			t.put("callback", oauth.getOrDefault("oauth_callback", "oob"));
			String token = "rt" + token();
			requestTokens.put(token, t);
			return text(200, "oauth_token=" + token + "&oauth_token_secret=" + t.get("secret")
					+ "&oauth_callback_confirmed=true");
		}
		case "/oauth/authorize": {
			String token = q.param("oauth_token");
			Map<String, String> t = token == null ? null : requestTokens.get(token);
			if (t == null) {
				return text(401, "Invalid request token");
			}
			t.put("authorized", "yes");
			if (t.get("callback").equals("oob")) {
				return text(200, "<p>You have signed in. Your PIN is " + t.get("verifier") + ".</p>");
			}
			String to = t.get("callback") + (t.get("callback").contains("?") ? "&" : "?")
					+ "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(t.get("verifier"));
			return text(302, "").header("Location", to);
		}
		case "/oauth/access_token": {
			String token = oauth.get("oauth_token");
			Map<String, String> t = token == null ? null : requestTokens.get(token);
			if (t == null || t.get("authorized") == null || !t.get("verifier").equals(oauth.get("oauth_verifier"))) {
				return text(401, "Invalid / expired Token");
			}
			requestTokens.remove(token);
			Map<String, Object> user = map(list(twitter.get("accounts")).get(0));
			String access = user.get("id") + "-" + token();
			// This secret is sent but stored nowhere, so no later call can be checked against a
			// signature made with it, unlike Twitter, which verifies each signed call.
			String secret = token();
			accessTokens.put(access, user);
			return text(200, "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + user.get("id")
					+ "&screen_name=" + user.get("screen_name"));
		}
		default:
			return notFound(q);
		}
	}

	// POST http://api.twitter.com/1/statuses/update.json, form status, OAuth signed with a handed-out
	// token: stores the status (it then shows in the search) and echoes it in the REST v1 form.
	static Reply statusUpdate(Req q) {
		if (!q.method.equals("POST")) {
			return notAllowed("POST");
		}
		Map<String, Object> user = accessTokens.get(q.oauth().get("oauth_token"));
		String status = q.param("status");
		if (user == null) {
			return json(401, twitterError("Could not authenticate with OAuth.", q));
		}
		if (status == null || status.trim().isEmpty()) {
			return json(403, twitterError("Status is missing.", q));
		}
		if (status.codePointCount(0, status.length()) > 140) {
			return json(403, twitterError("Status is over 140 characters.", q));
		}
		// An identical earlier status does not stop this one, unlike Twitter's update, which
		// refused a duplicate status with a 403.
		long id = 0;
		for (Object o : tweets) {
			id = Math.max(id, ((Number) map(o).get("id")).longValue());
		}
		id++;
		Instant now = Instant.now();
		Map<String, Object> tweet = new LinkedHashMap<>();
		tweet.put("id", id);
		tweet.put("from_user", user.get("screen_name"));
		tweet.put("profile_image_url", user.get("profile_image_url"));
		tweet.put("created_at", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(now.atZone(ZoneOffset.UTC)));
		tweet.put("text", status);
		tweets.add(tweet);

		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", user.get("id"));
		u.put("id_str", String.valueOf(user.get("id")));
		for (String f : new String[] { "name", "screen_name", "location", "description", "profile_image_url", "created_at" }) {
			u.put(f, user.get(f));
		}
		u.put("url", null);
		u.put("protected", false);
		// These counts, the offset, the zone and the flags are fixed values whatever the account
		// holds, unlike Twitter, which sent the account's real figures. statuses_count is 1
		// however many statuses were posted.
		u.put("followers_count", 0L);
		u.put("friends_count", 0L);
		u.put("favourites_count", 0L);
		u.put("statuses_count", 1L);
		u.put("utc_offset", 0L);
		u.put("time_zone", "UTC");
		u.put("verified", false);
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("created_at", DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
				.format(now.atZone(ZoneOffset.UTC)));
		s.put("id", id);
		s.put("id_str", String.valueOf(id));
		s.put("text", status);
		s.put("source", "web");
		s.put("truncated", false);
		s.put("in_reply_to_status_id", null);
		s.put("in_reply_to_user_id", null);
		s.put("in_reply_to_screen_name", null);
		s.put("favorited", false);
		s.put("retweeted", false);
		s.put("retweet_count", 0L);
		s.put("geo", null);
		s.put("coordinates", null);
		s.put("place", null);
		s.put("contributors", null);
		s.put("user", u);
		statuses.add(s);
		System.out.println("Server: status " + id + " by " + user.get("screen_name") + ": " + status);
		return json(200, s);
	}

	static Map<String, Object> twitterError(String message, Req q) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("error", message);
		e.put("request", q.path);
		return e;
	}

	// ---------------------------------------------------------------------------------------------
	// Facebook Graph stand-in: GET https://graph.facebook.com/me?access_token=...[&fields=...] gives the
	// signed-in user's profile of the data. Any token that the sign-in stand-in handed out is taken.

	static Reply graph(Req q) {
		if (!q.method.equals("GET")) {
			return notAllowed("GET");
		}
		Map<String, Object> me = map(facebook.get("me"));
		String path = q.path.replaceFirst("^/", "");
		if (!path.equals("me") && !path.equals(me.get("id"))) {
			return json(404, graphError("(#803) Some of the aliases you requested do not exist: " + path));
		}
		// The token is only checked for being present, so any non-empty value is taken, unlike the
		// Graph API, which rejects a token it did not issue or that has expired.
		String token = q.param("access_token");
		if (token == null || token.isEmpty()) {
			return json(400, graphError("An active access token must be used to query information about the current user."));
		}
		Map<String, Object> out = new LinkedHashMap<>();
		String fields = q.param("fields");
		if (fields == null) {
			out.putAll(me);
		} else {
			out.put("id", me.get("id"));
			for (String f : fields.split(",")) {
				if (me.containsKey(f.trim())) {
					out.put(f.trim(), me.get(f.trim()));
				}
			}
		}
		return json(200, out);
	}

	static Map<String, Object> graphError(String message) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("message", message);
		e.put("type", "OAuthException");
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("error", e);
		return out;
	}

	// ---------------------------------------------------------------------------------------------
	// Small helpers

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static String token() {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String now() {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
	}

	// "YYYY-MM-DDTHH:MM[:SS]Z" read as UTC; an hour of 24 (SimpleDateFormat's kk) is midnight of that
	// day. Null when the text is not such a time.
	static Long time(String s) {
		Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2}))?Z?").matcher(s.trim());
		if (!m.matches()) {
			return null;
		}
		try {
			LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) % 24, Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
			return t.toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Map<String, String> decodeForm(String s) {
		Map<String, String> out = new LinkedHashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					out.put(decode(pair), "");
				} else {
					out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		return out;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	// A small JSON reader: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other
	// numbers as Double. Lines starting with // are comments (the data files say at their top what
	// they are).
	static final class JsonReader {
		final String s;
		int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			if (i >= s.length()) {
				throw error("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					skip();
					String key = string();
					skip();
					expect(':');
					m.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw error("unexpected character '" + c + "'");
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
		}

		void skip() {
			while (i < s.length()) {
				if (Character.isWhitespace(s.charAt(i))) {
					i++;
				} else if (s.startsWith("//", i)) {
					while (i < s.length() && s.charAt(i) != '\n') {
						i++;
					}
				} else {
					return;
				}
			}
		}

		void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw error("expected '" + c + "'");
			}
			i++;
		}

		IllegalArgumentException error(String what) {
			int line = 1;
			for (int k = 0; k < Math.min(i, s.length()); k++) {
				if (s.charAt(k) == '\n') {
					line++;
				}
			}
			return new IllegalArgumentException("JSON: " + what + " on line " + line);
		}
	}

	// The matching writer: compact, with no space before the first character.
	static final class JsonWriter {
		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		static void write(StringBuilder b, Object o) {
			if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					switch (c) {
					case '"': b.append("\\\""); break;
					case '\\': b.append("\\\\"); break;
					case '\n': b.append("\\n"); break;
					case '\r': b.append("\\r"); break;
					case '\t': b.append("\\t"); break;
					default:
						if (c < 0x20) {
							b.append(String.format("\\u%04x", (int) c));
						} else {
							b.append(c);
						}
					}
				}
				b.append('"');
			} else if (o instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : map(o).entrySet()) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, e.getKey());
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object e : list(o)) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, e);
				}
				b.append(']');
			} else {
				b.append(String.valueOf(o));
			}
		}
	}
}

/*
 * Serves the app's requests from one JSON model that is read once at construction. start() binds
 * both listeners. handle() records each request, parses its query into a map and, while holding
 * the model's lock, lets reply() dispatch on the resource parameter, mostly to one builder method
 * per resource. The builders read and change the same model objects in place, so a started reader
 * or a credited payment shows in later replies and in data(). Replies are JSON, tilde-joined text
 * such as products~OK~fields~, or a small HTML page for any other path. A JSONException or
 * RuntimeException while building becomes a Technical problems message, and every reply goes out
 * with status 200.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, the server that runs sunbed studios and car washes and can't
 * be had here. It answers the app's GETs on /api/mobile.php and /api/solapp.php over HTTPS on
 * port 443 of localhost (certificate stubs/server/localhost.p12; port 80 redirects), from the
 * small site in stubs/server/site.json: each reply is computed from that model and the request,
 * and starts, finishes, purchases and commands change the model. Payments are a billing
 * service that isn't rebuilt: a registered payment stays unpaid. Every request is recorded.
 */
public class Backend {

	private static final String DATA = "stubs/server/site.json";
	private static final String KEYSTORE = "stubs/server/localhost.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final JSONObject data;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer http;
	private HttpsServer https;
	private int nextPayment = 7001;

	private Backend() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
	}

	/**
	 * Loads the site and listens on localhost:443 (HTTPS), and on localhost:80 (HTTP) only to
	 * send each request on to the same address over HTTPS.
	 */
	public static Backend start() throws Exception {
		Backend backend = new Backend();
		backend.http = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		backend.http.createContext("/", Backend::toHttps);
		backend.http.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		backend.https = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
		backend.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		backend.https.createContext("/", backend::handle);
		backend.https.start();
		return backend;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The live model: what the replies are computed from. */
	public JSONObject data() {
		return data;
	}

	/** Every request so far, as path?query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** A permanent redirect to HTTPS; HttpURLConnection follows none from HTTP to HTTPS. */
	private static void toHttps(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
		exchange.sendResponseHeaders(301, -1);
		exchange.close();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String path = exchange.getRequestURI().getPath();
		requests.add(path + (query != null ? "?" + query : ""));

		String reply;
		try {
			synchronized (data) {
				reply = reply(path, params(query));
			}
		} catch (JSONException | RuntimeException e) {
			reply = "{\"Title\":\"Technical problems\",\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException | IOException e) {
				// The app sends most values raw: keep such a value as it came.
			}
			params.put(key, value);
		}
		return params;
	}

	private String reply(String path, Map<String, String> p) throws JSONException {
		String resource = p.getOrDefault("resource", "");
		boolean solapp = path.endsWith("/solapp.php");
		if (!path.endsWith("/mobile.php") && !solapp)
			return "<html><body><h1>" + path + "</h1></body></html>";

		JSONObject account = account(p.get("mobile"), p.get("hexcode"));
		switch (resource) {
			case "startinformation": return startInformation(p, account).toString();
			case "simplelogging": return "simplelogging~OK";
			case "updateapptoken":
				if (account != null)
					account.put("AppToken", p.getOrDefault("token", ""));
				return "updateapptoken~OK";
			case "deleteaccount":
				if (account != null)
					remove(data.getJSONArray("accounts"), account);
				return "deleteaccount~OK";
			case "nearby": return nearby(p, account).toString();
			case "washprograms": return solapp ? tildeList("washprograms", "", washPrograms()) : washProgramsJson().toString();
			case "products": return products(p.getOrDefault("id", ""));
			case "updateevent": return p.containsKey("json") ? updateEventJson(p, account).toString() : updateEvent(p, account);
			case "startreader": return startReader(p, account).toString();
			case "checkabmandentryiwash":
				return "checkabmandentryiwash~" + (account != null && !account.getString("Subscription").equals("0") ? "OK" : "failed");
			case "scanreader": return scanReader(p).toString();
			case "rooms": return rooms(p, account).toString();
			case "finishreader": return finishReader(p, account);
			case "updatebaystatus": return bayStatus(reader(p.get("startreader"))).toString();
			case "balance": return balance(account).toString();
			case "account": return accountInfo(account).toString();
			case "product": return balanceProducts(p).toString();
			case "supplier": return suppliers(account).toString();
			case "suppliersinfo": return suppliersInfo();
			case "paymentoptions": return paymentOptions(account).toString();
			case "swishregister": return swishRegister(p, account).toString();
			case "netsregister": return netsRegister(p, account).toString();
			case "checkmobilepayment": return checkPayment(p, account).toString();
			case "ctrlremote": return ctrlRemote(p, account).toString();
			default: return message("Unknown request", "The server doesn't know " + resource + ".").toString();
		}
	}

	// ---- the model ----

	/** The account of a card's hexcode when one is given (the payer), else of the mobile number. */
	private JSONObject account(String mobile, String hexcode) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (hexcode != null && hexcode.length() > 0 ? hexcode.equals(account.getString("Hexcode"))
					: mobile != null && mobile.length() > 0 && mobile.equals(account.getString("Number")))
				return account;
		}
		return null;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).getString(key).equals(value))
				return array.getJSONObject(i);
		return null;
	}

	private static void remove(JSONArray array, JSONObject item) {
		for (int i = 0; i < array.length(); i++)
			if (array.opt(i) == item)
				array.remove(i);
	}

	private JSONObject reader(String id) throws JSONException {
		return id == null ? null : find(data.getJSONArray("readers"), "Id", id);
	}

	private JSONObject studio(int readergroup) throws JSONException {
		return find(data.getJSONArray("studios"), "ReadergroupID", String.valueOf(readergroup));
	}

	private JSONObject supplier(int id) throws JSONException {
		return find(data.getJSONArray("suppliers"), "SupplierID", String.valueOf(id));
	}

	private int supplierOf(JSONObject reader) throws JSONException {
		return studio(reader.getInt("ReadergroupID")).getInt("SupplierID");
	}

	private static int balanceAt(JSONObject account, int supplier) throws JSONException {
		return account.getJSONObject("Balances").optInt(String.valueOf(supplier), 0);
	}

	private static void changeBalance(JSONObject account, int supplier, int amount) throws JSONException {
		account.getJSONObject("Balances").put(String.valueOf(supplier), balanceAt(account, supplier) + amount);
	}

	private static JSONObject message(String title, String message) throws JSONException {
		return new JSONObject().put("Title", title).put("Message", message);
	}

	private static String now() {
		return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
	}

	// ---- the start screen ----

	private JSONObject startInformation(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject reply = new JSONObject(data.getJSONObject("start").toString());
		reply.put("startMenu", menu(data.getJSONArray("startMenu")));
		reply.put("sideMenu", menu(data.getJSONArray("sideMenu")));

		JSONArray suppliers = new JSONArray();
		JSONArray all = data.getJSONArray("suppliers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.getJSONObject(i);
			suppliers.put(new JSONObject().put("SupplierID", s.getInt("SupplierID")).put("Name", s.getString("Name"))
					.put("Logotype", "").put("SupportEmail", "").put("AppDesign", "").put("AbmUrl", s.getString("AbmUrl"))
					.put("BannerText", s.getString("BannerText")).put("InformationUrl", s.getString("InformationUrl"))
					.put("Image", "").put("AvailableRooms", availableRooms(s.getInt("SupplierID"))).put("AgUrl", s.getString("AgUrl")));
		}
		reply.put("suppliers", suppliers);

		if (account != null) {
			reply.put("CardholderFound", "1");
			reply.put("hexcode", account.getString("Hexcode"));
			reply.put("Subscription", account.getString("Subscription"));
			reply.put("Admin", account.getBoolean("Admin"));
			if (account.has("AdminSupplier"))
				reply.put("AdminSupplier", account.getString("AdminSupplier"));
			if (p.containsKey("apptoken") && p.get("apptoken").length() > 0)
				account.put("AppToken", p.get("apptoken"));
		} else {
			reply.put("Admin", false);
			if (p.getOrDefault("mobile", "").length() > 0)
				reply.put("CardholderFound", "0");
		}
		return reply;
	}

	private static JSONArray menu(JSONArray items) throws JSONException {
		JSONArray menu = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			menu.put(new JSONObject().put("DisplayName", item.getString("DisplayName")).put("Name", item.getString("Name"))
					.put("Url", item.getString("Url")).put("Priority", item.getInt("Priority"))
					.put("Disabled", item.optInt("Disabled", 0)).put("ImageURL", item.optString("ImageURL", "")));
		}
		return menu;
	}

	private int availableRooms(int supplier) throws JSONException {
		int free = 0;
		JSONArray readers = data.getJSONArray("readers");
		for (int i = 0; i < readers.length(); i++)
			if (supplierOf(readers.getJSONObject(i)) == supplier && !readers.getJSONObject(i).getBoolean("Busy"))
				free++;
		return free;
	}

	// ---- studios by position ----

	/**
	 * Studios nearest first from gpslat/gpslong: in metres with unit=m, else in km with one
	 * decimal. Without a position, every studio (of &supplier= when given) in the site's order,
	 * each out of reach.
	 */
	private JSONObject nearby(Map<String, String> p, JSONObject account) throws JSONException {
		String lat = p.getOrDefault("gpslat", "");
		String lng = p.getOrDefault("gpslong", "");
		boolean known = lat.length() > 0 && lng.length() > 0;
		boolean metres = "m".equals(p.get("unit"));
		String supplier = p.getOrDefault("supplier", "");

		List<JSONObject> facilities = new ArrayList<>();
		JSONArray studios = data.getJSONArray("studios");
		for (int i = 0; i < studios.length(); i++) {
			JSONObject s = studios.getJSONObject(i);
			if (supplier.length() > 0 && !supplier.equals(s.getString("SupplierID")))
				continue;
			double distance = known ? metresBetween(Double.parseDouble(lat), Double.parseDouble(lng), s.getDouble("GpsLat"), s.getDouble("GpsLong")) : 1.0e7;
			JSONObject f = new JSONObject().put("ReadergroupID", s.getInt("ReadergroupID")).put("ReadergroupName", s.getString("ReadergroupName"))
					.put("GpsLat", s.getDouble("GpsLat")).put("GpsLong", s.getDouble("GpsLong")).put("StartMethod", s.getInt("StartMethod"))
					.put("CloseToMessage", s.getString("CloseToMessage")).put("MaxDistance", s.getInt("MaxDistance")).put("metres", distance);
			f.put("Distance", metres ? (Object) Math.round(distance) : String.format(Locale.ROOT, "%.1f", distance / 1000));
			facilities.add(f);
		}
		if (known)
			facilities.sort((a, b) -> Double.compare(a.optDouble("metres"), b.optDouble("metres")));

		JSONArray list = new JSONArray();
		for (JSONObject f : facilities) {
			f.remove("metres");
			list.put(f);
		}
		JSONObject reply = new JSONObject().put("Facilities", list).put("MaxDistance", data.getInt("maxDistance"))
				.put("ErrorNotCloseEnough", "You are not close enough to any of our facilities.")
				.put("ErrorNoFacilitiesFound", "There are no facilities to show.");
		if (account != null)
			reply.put("ReadergroupID", account.getInt("ReadergroupID"));
		return reply;
	}

	private static double metresBetween(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- programs and products ----

	private JSONObject washProgramsJson() throws JSONException {
		JSONObject wash = data.getJSONObject("wash");
		JSONObject reply = new JSONObject();
		for (String key : new String[]{"Abm", "AppWashProgramsOrderRef", "AppWashProgramsRedirectAfter", "AppWashProgramsShowDiscount",
				"AppWashProgramsShowPrice", "AppWashProgramsStartDirectly", "OrderRefTitle", "OrderRefMessage",
				"OrderRefChooseDepartment", "OrderReferenceOptions", "products"})
			reply.put(key, wash.get(key));
		if (wash.getJSONArray("products").length() == 0)
			reply.put("Title", "No wash programs").put("Message", "There are no wash programs right now.");
		return reply;
	}

	/** EventID, Name, discounted price and full price of each wash program. */
	private List<String[]> washPrograms() throws JSONException {
		List<String[]> rows = new ArrayList<>();
		JSONArray programs = data.getJSONObject("wash").getJSONArray("products");
		for (int i = 0; i < programs.length(); i++) {
			JSONObject w = programs.getJSONObject(i);
			rows.add(new String[]{w.getString("EventID"), w.getString("Name"), w.getString("DiscountedPrice"), w.getString("FullPrice")});
		}
		return rows;
	}

	/** The sunbed products of one reader, or of every reader when id is empty. */
	private String products(String id) throws JSONException {
		List<String[]> rows = new ArrayList<>();
		JSONArray readers = data.getJSONArray("readers");
		for (int i = 0; i < readers.length(); i++) {
			JSONObject r = readers.getJSONObject(i);
			if (id.length() > 0 && !id.equals(r.getString("Id")))
				continue;
			JSONArray products = r.getJSONArray("Products");
			for (int j = 0; j < products.length(); j++) {
				JSONObject pr = products.getJSONObject(j);
				rows.add(new String[]{pr.getString("EventID"), pr.getString("Name"), pr.getString("YourPrice"), pr.getString("FullPrice")});
			}
		}
		if (id.length() > 0 && reader(id) == null)
			return "products~failed";
		return tildeList("products", "0~1~", rows);
	}

	private static String tildeList(String resource, String head, List<String[]> rows) {
		StringBuilder reply = new StringBuilder(resource + "~OK~" + head);
		for (String[] row : rows)
			for (String field : row)
				reply.append(encode(field)).append('~');
		return reply.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}

	private JSONObject event(String eventId) throws JSONException {
		if (eventId == null)
			return null;
		JSONObject wash = find(data.getJSONObject("wash").getJSONArray("products"), "EventID", eventId);
		if (wash != null)
			return wash;
		JSONArray readers = data.getJSONArray("readers");
		for (int i = 0; i < readers.length(); i++) {
			JSONObject product = find(readers.getJSONObject(i).getJSONArray("Products"), "EventID", eventId);
			if (product != null)
				return product;
		}
		return null;
	}

	/** Sets the account's default program. */
	private String updateEvent(Map<String, String> p, JSONObject account) throws JSONException {
		if (account == null || event(p.get("event")) == null)
			return "updateevent~failed";
		account.put("DefaultEvent", Integer.parseInt(p.get("event")));
		return "updateevent~OK";
	}

	/** Chooses the wash program that the account's next wash start runs, and says how to start it. */
	private JSONObject updateEventJson(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject wash = data.getJSONObject("wash");
		JSONObject program = find(wash.getJSONArray("products"), "EventID", p.getOrDefault("event", ""));
		if (account == null || program == null)
			return new JSONObject().put("error", "The wash program could not be chosen.");
		account.put("WashProgram", program.getInt("EventID"));
		JSONObject reply = new JSONObject().put("EventID", program.getInt("EventID")).put("error", "");
		for (String key : new String[]{"QrScanForUhfCustomersEnabled", "LPR", "QR_Question", "AdminQuestion", "AdminAnswer1",
				"AdminAnswer2", "AppStartReader", "LPR_Question", "ExtendedText", "ExtendedURL"})
			reply.put(key, wash.get(key));
		return reply;
	}

	// ---- starting and finishing ----

	private JSONObject scanReader(Map<String, String> p) throws JSONException {
		JSONObject reader = reader(p.get("id"));
		if (reader == null)
			return message("Unknown code", "The code " + p.get("id") + " belongs to no sunbed.").put("Success", 0);
		JSONObject reply = new JSONObject().put("Success", 1).put("Name", reader.getString("Name"));
		JSONArray products = new JSONArray();
		JSONArray list = reader.getJSONArray("Products");
		for (int i = 0; i < list.length(); i++) {
			JSONObject pr = list.getJSONObject(i);
			products.put(new JSONObject().put("EventID", pr.getInt("EventID")).put("Name", pr.getString("Name"))
					.put("YourPrice", pr.getString("YourPrice")).put("FullPrice", pr.getString("FullPrice")));
		}
		return reply.put("Products", products);
	}

	/**
	 * Starts a reader for the account of mobile or hexcode: the price is the wash program chosen
	 * last for the wash hall, the product whose full price came as quantity, or the reader's own
	 * price. A busy reader, an unknown account or too low a balance starts nothing.
	 */
	private JSONObject startReader(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject reader = reader(p.get("device"));
		if (reader == null)
			return message("Unknown code", "The code " + p.get("device") + " belongs to no machine.").put("Success", 0);
		if (reader.getBoolean("Busy"))
			return message("Busy", reader.getString("Name") + " is busy. Please choose another.").put("Success", 0);

		String payPage = "http://localhost/mobile-page/swish-pay/reader/" + reader.getString("Id") + "/";
		if (account == null)
			return new JSONObject().put("Success", 0).put("Options", 1).put("Title", "Log in to start " + reader.getString("Name"))
					.put("Login", "Log in").put("CreateAccount", "Create account<br/>and start at once")
					.put("DirectPayment", "Pay with Swish").put("SwishWebPay", payPage).put("BuyBalance", "");

		int price = reader.getInt("Price");
		String what = reader.getString("Name");
		if (reader.getString("Id").equals(data.getJSONObject("wash").getString("AppStartReader")) && account.has("WashProgram")) {
			JSONObject program = event(account.getString("WashProgram"));
			price = program.getInt("DiscountedPrice");
			what = program.getString("Name");
		} else if (p.containsKey("quantity")) {
			JSONObject product = find(reader.getJSONArray("Products"), "FullPrice", p.get("quantity"));
			if (product != null) {
				price = product.getInt("YourPrice");
				what = product.getString("Name");
			}
		}

		int supplier = supplierOf(reader);
		if (balanceAt(account, supplier) < price)
			return new JSONObject().put("Success", 0).put("Options", 1).put("Title", "Your balance is too low for " + what)
					.put("Login", "").put("CreateAccount", "").put("BuyBalance", "Buy balance<br/>from 100 kr")
					.put("DirectPayment", "Pay with Swish").put("SwishWebPay", payPage);

		changeBalance(account, supplier, -price);
		account.remove("WashProgram");
		reader.put("Busy", true).put("Start", now()).put("StartedAt", System.currentTimeMillis()).put("Charged", price).put("StartedBy", account.getString("Number"));
		return new JSONObject().put("Success", 1).put("Options", 0).put("Start", now()).put("Title", what + " started")
				.put("Message", price + " kr was drawn, " + balanceAt(account, supplier) + " kr is left.");
	}

	private JSONObject rooms(Map<String, String> p, JSONObject account) throws JSONException {
		String readergroup = p.getOrDefault("readergroup", "");
		JSONArray rooms = new JSONArray();
		int supplier = data.getJSONObject("wash").getInt("SupplierID");
		JSONArray readers = data.getJSONArray("readers");
		for (int i = 0; i < readers.length(); i++) {
			JSONObject r = readers.getJSONObject(i);
			boolean inGroup = readergroup.length() > 0 ? readergroup.equals(r.getString("ReadergroupID")) : r.getString("FinishReader").length() > 0;
			if (!inGroup)
				continue;
			supplier = supplierOf(r);
			rooms.put(new JSONObject().put("Id", r.getString("Id")).put("Name", r.getString("Name"))
					.put("Blocked", r.getBoolean("Busy") ? 1 : 0).put("FinishReader", r.getString("FinishReader")));
		}
		JSONObject reply = new JSONObject().put("Rooms", rooms).put("UpdateSelectBayDialog", "1");
		if (account != null)
			reply.put("Balance", String.valueOf(balanceAt(account, supplier)));
		return reply;
	}

	private static int minutesSince(JSONObject reader) {
		return (int) ((System.currentTimeMillis() - reader.optLong("StartedAt", System.currentTimeMillis())) / 60000);
	}

	private JSONObject bayStatus(JSONObject reader) throws JSONException {
		if (reader == null)
			return message("Unknown bay", "The bay is unknown.");
		if (reader.getBoolean("Busy"))
			return new JSONObject().put("Start", reader.optString("Start", "")).put("PassedMinutes", String.valueOf(minutesSince(reader)));
		return new JSONObject().put("End", now()).put("PassedMinutes", "0");
	}

	/** Frees a running bay and tells what it cost; a bay that isn't running gives the old NoHall reply. */
	private String finishReader(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject reader = reader(p.get("startreader"));
		if (reader == null || !reader.getString("FinishReader").equals(p.get("finishreader")))
			return message("Unknown bay", "The bay could not be found.").toString();
		if (!reader.getBoolean("Busy"))
			return "finishreader~NoHall";

		JSONObject owner = account(reader.optString("StartedBy"), null);
		JSONObject reply = new JSONObject().put("Start", reader.optString("Start", "")).put("End", now())
				.put("PassedMinutes", String.valueOf(minutesSince(reader))).put("Price", String.valueOf(reader.optInt("Charged")));
		if (owner != null)
			reply.put("NewBalance", String.valueOf(balanceAt(owner, supplierOf(reader))));
		reader.put("Busy", false).remove("StartedAt");
		return reply.toString();
	}

	// ---- balance and account ----

	private JSONObject balance(JSONObject account) throws JSONException {
		JSONObject reply = new JSONObject();
		if (account == null)
			return reply.put("Paragraph1", new JSONObject().put("Headline", "Not logged in").put("Row1", "Log in to see your balance."))
					.put("PurchaseBalance", false);
		JSONArray suppliers = data.getJSONArray("suppliers");
		int n = 0;
		for (int i = 0; i < suppliers.length(); i++) {
			JSONObject s = suppliers.getJSONObject(i);
			if (account.getJSONObject("Balances").has(s.getString("SupplierID")))
				reply.put("Paragraph" + ++n, new JSONObject().put("Headline", s.getString("Name"))
						.put("Row1", "Balance: " + balanceAt(account, s.getInt("SupplierID")) + " kr"));
		}
		return reply.put("PurchaseBalance", true);
	}

	private JSONObject accountInfo(JSONObject account) throws JSONException {
		if (account == null)
			return new JSONObject().put("Paragraph1", new JSONObject().put("Headline", "Not logged in"));
		JSONObject reply = new JSONObject().put("Paragraph1", new JSONObject().put("Headline", account.getString("Name"))
				.put("Row1", "Mobile: " + account.getString("Number")).put("Row2", "E-mail: " + account.getString("Email"))
				.put("Row3", "Subscription: " + (account.getString("Subscription").equals("0") ? "none" : "active")));
		JSONObject balances = balance(account);
		for (int i = 1; balances.has("Paragraph" + i); i++)
			reply.put("Paragraph" + (i + 1), balances.getJSONObject("Paragraph" + i));
		return reply;
	}

	private JSONObject suppliers(JSONObject account) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray suppliers = data.getJSONArray("suppliers");
		for (int i = 0; i < suppliers.length(); i++) {
			JSONObject s = suppliers.getJSONObject(i);
			boolean connected = account != null && balanceAt(account, s.getInt("SupplierID")) > 0;
			list.put(new JSONObject().put("SupplierID", s.getInt("SupplierID")).put("Name", s.getString("Name"))
					.put("BalanceConnection", connected ? 1 : 0).put("AbmUrl", s.getString("AbmUrl")).put("AgUrl", s.getString("AgUrl")));
		}
		return new JSONObject().put("supplier", list).put("ShowAllSuppliersText", "Show all suppliers");
	}

	private String suppliersInfo() throws JSONException {
		List<String[]> rows = new ArrayList<>();
		JSONArray suppliers = data.getJSONArray("suppliers");
		for (int i = 0; i < suppliers.length(); i++) {
			JSONObject s = suppliers.getJSONObject(i);
			rows.add(new String[]{s.getString("SupplierID"), s.getString("Name"), s.getString("InformationUrl"), s.getString("PageUrl")});
		}
		String reply = tildeList("suppliersinfo", "", rows);
		return reply.substring(0, reply.length() - 1);
	}

	// ---- buying balance ----

	private JSONObject balanceProducts(Map<String, String> p) throws JSONException {
		String supplier = p.getOrDefault("supplier", "");
		JSONArray list = new JSONArray();
		JSONArray products = data.getJSONArray("balanceProducts");
		for (int i = 0; i < products.length(); i++) {
			JSONObject pr = products.getJSONObject(i);
			if (supplier.length() == 0 || supplier.equals(pr.getString("SupplierID")))
				list.put(new JSONObject().put("EventID", pr.getString("EventID")).put("Big", pr.getString("Big"))
						.put("Small", pr.getString("Small")).put("Price", pr.getString("Price")).put("Discount", pr.getString("Discount")));
		}
		return new JSONObject().put("Products", list);
	}

	private JSONObject paymentOptions(JSONObject account) throws JSONException {
		boolean recent = false;
		JSONArray payments = data.getJSONArray("payments");
		for (int i = 0; account != null && i < payments.length(); i++) {
			JSONObject payment = payments.getJSONObject(i);
			recent |= payment.getBoolean("Paid") && payment.getString("Number").equals(account.getString("Number"))
					&& System.currentTimeMillis() - payment.getLong("Created") < 10 * 60000;
		}
		return new JSONObject().put("RecentlyPurchasedBalance", recent)
				.put("RecentlyPurchasedBalanceMessage", "You bought balance a moment ago. Buy more?")
				.put("PaymentOptions", new JSONArray(data.getJSONArray("paymentOptions").toString()));
	}

	/** A pending payment of a balance product; only the billing service could mark it paid. */
	private JSONObject newPayment(Map<String, String> p, JSONObject account, String option) throws JSONException {
		JSONObject product = account == null ? null : find(data.getJSONArray("balanceProducts"), "EventID", p.getOrDefault("productid", ""));
		if (product == null)
			return null;
		JSONObject payment = new JSONObject().put("TicketOrderID", String.valueOf(nextPayment++)).put("Number", account.getString("Number"))
				.put("EventID", product.getString("EventID")).put("Option", option).put("Paid", false).put("Credited", false)
				.put("Created", System.currentTimeMillis());
		data.getJSONArray("payments").put(payment);
		return payment;
	}

	private JSONObject swishRegister(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject payment = newPayment(p, account, "Swish");
		if (payment == null)
			return message("Payment not possible", "Log in and choose a product to pay with Swish.");
		String token = "swish-" + payment.getString("TicketOrderID");
		payment.put("RequestToken", token);
		return new JSONObject().put("Result", "OK").put("RequestToken", token).put("TicketOrderID", payment.getString("TicketOrderID"));
	}

	private JSONObject netsRegister(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject payment = newPayment(p, account, "Nets");
		if (payment == null)
			return new JSONObject().put("error", "Log in and choose a product to pay by card.");
		return new JSONObject().put("url", data.getString("netsTerminal")).put("merchant", "12345")
				.put("transaction", "nets-" + payment.getString("TicketOrderID")).put("language", "en_GB");
	}

	/** A paid payment credits its product's amount once; an unpaid one says so. */
	private JSONObject checkPayment(Map<String, String> p, JSONObject account) throws JSONException {
		JSONObject payment = find(data.getJSONArray("payments"), "TicketOrderID", p.getOrDefault("ticketorderid", ""));
		if (account == null || payment == null || !payment.getString("Number").equals(account.getString("Number")))
			return new JSONObject().put("UncertainStatus", 0).put("error", "The payment could not be found.");
		if (!payment.getBoolean("Paid"))
			return message("Payment not completed", "No payment has been received for order " + payment.getString("TicketOrderID") + ".")
					.put("UncertainStatus", 0);

		JSONObject product = find(data.getJSONArray("balanceProducts"), "EventID", payment.getString("EventID"));
		int supplier = product.getInt("SupplierID");
		if (!payment.getBoolean("Credited")) {
			changeBalance(account, supplier, product.getInt("Amount"));
			payment.put("Credited", true);
		}
		return new JSONObject().put("UncertainStatus", 0).put("Supplier", supplier(supplier).getString("Name"))
				.put("Amount", product.getString("Amount")).put("NewTotal", String.valueOf(balanceAt(account, supplier)));
	}

	// ---- remote control ----

	/** The account's remote-controllable items, or with &id= the command to one of them, which is recorded. */
	private JSONObject ctrlRemote(Map<String, String> p, JSONObject account) throws JSONException {
		if (account == null)
			return message("Not logged in", "Log in to use remote control.").put("CtrlRemote", new JSONArray());
		JSONArray items = account.getJSONArray("CtrlRemote");
		if (!p.containsKey("id"))
			return items.length() > 0 ? new JSONObject().put("CtrlRemote", items)
					: message("Nothing to control", "There is nothing you can control from afar.").put("CtrlRemote", items);

		JSONObject item = find(items, "CtrlRemoteID", p.get("id"));
		if (item == null)
			return message("Unknown item", "The item could not be found.");
		item.put("Commands", item.optInt("Commands") + 1);
		return message(item.getString("Name"), "The command was sent to " + item.getString("Name") + ".");
	}
}

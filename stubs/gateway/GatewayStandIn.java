// Stand-in for the app's gateway server (https://secure-gateway.example/service/ and
// http://mobile-gateway.example/service/), not the real one: a small test server that computes its
// answers from the request and from gateway-data.json (directory, USSD codes, office cells, current cell).
//
// Run: java -cp <classes>:<json-20240303.jar> GatewayStandIn <gateway-data.json> <keystore.p12> <password>
// HTTP on 127.0.0.1:80 (/service/ and the tests' /control), HTTPS on 127.0.0.1:443 (/service/).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayStandIn {

	private static final String[] ENTRY_KEYS = {"familyName", "givenName", "email", "available", "fixedTel",
			"vruFixedTel", "mobileTel", "vruMobileTel", "vruFixedShortNum", "vruMobileShortNum"};
	private static final String[] NUMBER_KEYS = {"fixedTel", "vruFixedTel", "mobileTel", "vruMobileTel",
			"vruFixedShortNum", "vruMobileShortNum"};
	private static final String[] PROGRAM_TEXT = {"Fascia oraria da", "Fascia oraria a", "Periodo da", "Periodo a"};
	private static final String[] PROGRAM_DAYS = {"fl_lun", "fl_mar", "fl_mer", "fl_gio", "fl_ven", "fl_sab", "fl_dom"};
	private static final Set<String> NO_TOKEN = Set.of("getToken", "getPin", "checkPin");
	private static final long LIFETIME_MS = 2L * 60 * 60 * 1000;

	private static Path dataFile;
	private static final SecureRandom random = new SecureRandom();

	// State: the issued tokens survive a reset (they are the app's, not the data file's)
	private static final Set<String> tokens = new HashSet<>();
	private static JSONObject data;
	private static boolean corporate;
	private static boolean identified;
	private static boolean ussdFail;
	private static String noAnswer;
	private static String ussdStatus;
	private static String currentCell;
	private static final Map<String, String> pins = new HashMap<>();
	private static final Set<String> ussdTaken = new HashSet<>();
	private static JSONObject program;

	public static void main(String[] args) throws Exception {
		dataFile = Path.of(args[0]);
		reset();

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/service/", GatewayStandIn::service);
		http.createContext("/control", GatewayStandIn::control);
		http.setExecutor(Executors.newCachedThreadPool());

		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/service/", GatewayStandIn::service);
		https.setExecutor(Executors.newCachedThreadPool());

		http.start();
		https.start();

		Thread safety = new Thread(() -> {
			try {
				Thread.sleep(LIFETIME_MS);
			} catch (InterruptedException e) {
				return;
			}
			log("2 ore trascorse: uscita");
			System.exit(0);
		});
		safety.setDaemon(true);
		safety.start();
		log("listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https), data " + dataFile);
	}

	private static synchronized void reset() throws IOException {
		data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
		corporate = false;
		identified = true;
		ussdFail = false;
		noAnswer = "";
		ussdStatus = "";
		currentCell = data.getString("currentCell");
		pins.clear();
		ussdTaken.clear();
		program = null;
	}

	// ---- /service/: the gateway's one endpoint

	private static void service(HttpExchange ex) throws IOException {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String request = formField(body, "JSONRequest", charsetOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (!"POST".equals(ex.getRequestMethod()) || request == null) {
				send(ex, 400, "text/plain", "campo JSONRequest mancante");
				return;
			}
			JSONObject req = new JSONObject(request);
			String action = req.keySet().isEmpty() ? "" : req.keys().next();
			JSONObject params = req.optJSONObject(action);
			if (params == null) {
				params = new JSONObject();
			}
			if (action.equals(noAnswer)) {
				log(ex.getLocalAddress().getPort() + " " + action + " " + params + " -> 503");
				send(ex, 503, "text/plain", "servizio non disponibile");
				return;
			}
			JSONObject answer = answer(action, params);
			log(ex.getLocalAddress().getPort() + " " + action + " " + params + " -> " + answer);
			send(ex, 200, "application/json; charset=UTF-8", answer.toString());
		} catch (Exception e) {
			log("errore: " + e);
			send(ex, 400, "text/plain", "richiesta non valida: " + e.getMessage());
		}
	}

	private static synchronized JSONObject answer(String action, JSONObject p) {
		if (!known(action)) {
			return new JSONObject();
		}
		if (!NO_TOKEN.contains(action) && !tokens.contains(p.optString("Token"))) {
			return new JSONObject().put("TokenStatus", "KO");
		}
		switch (action) {
			case "getToken":
				if (!identified) {
					return new JSONObject().put("SessionId", UUID.randomUUID().toString());
				}
				return new JSONObject().put("JGetTokenResponse", new JSONObject().put("Token", newToken()));
			case "getPin":
				return getPin(p);
			case "checkPin":
				return checkPin(p);
			case "isCorporateID":
				return new JSONObject().put("JIsCorporateIDResponse", corporate ? "TRUE" : "FALSE");
			case "getUSSDList":
				if (!changedSince(data.getString("ussdChangeDate"), p.optString("timestamp"))) {
					return new JSONObject().put("Aggiornamenti", "N");
				}
				return new JSONObject().put("Aggiornamenti", "S").put("JUSSDListResponse", data.getJSONObject("ussd"));
			case "getCells":
				return new JSONObject().put("JCellsResponse", data.getJSONArray("officeCells"));
			case "getLocation":
				JSONArray cell = new JSONArray();
				if (!currentCell.isEmpty()) {
					cell.put(currentCell);
				}
				return new JSONObject().put("JGetLocation", cell);
			case "getAddressBookChangeDate":
				return new JSONObject().put("JGetAddressBookChangeDateResponse", new JSONObject()
						.put("change-date", data.getString("addressBookChangeDate"))
						.put("next-retry", data.getString("nextRetryMinutes")));
			case "getAllContact":
				return getAllContact(p);
			case "getPresenceStatus":
				return getPresence(p.optString("id"));
			case "sendUSSDString":
				return sendUssd(p.optString("ussdString"));
			case "getUSSDSessionStatus":
				if (!ussdStatus.isEmpty()) {
					return new JSONObject().put("JGetUSSDSessionStatusResponse", new JSONObject().put("status", ussdStatus));
				}
				return new JSONObject().put("JGetUSSDSessionStatusResponse", ussdTaken.contains(p.optString("ussdString"))
						? new JSONObject().put("status", "ELABORATA")
						: new JSONObject().put("status", "ELABORAZIONE_FALLITA").put("errore", "Nessuna sessione USSD per questo codice"));
			case "setReperibility":
				return setReperibility(p);
			default: // deleteReperibility
				String status = program != null ? "CANCELLATA" : "NESSUNA";
				program = null;
				return new JSONObject().put("JDeleteReperibilityResponse", new JSONObject().put("status", status));
		}
	}

	private static boolean known(String action) {
		return Set.of("getToken", "getPin", "checkPin", "isCorporateID", "getUSSDList", "getCells", "getLocation",
				"getAddressBookChangeDate", "getAllContact", "getPresenceStatus", "sendUSSDString",
				"getUSSDSessionStatus", "setReperibility", "deleteReperibility").contains(action);
	}

	private static String newToken() {
		String token = String.format("%032x", new java.math.BigInteger(128, random));
		tokens.add(token);
		return token;
	}

	// getPin {number, sessionId}: "sends the SMS" by printing the PIN in the log
	private static JSONObject getPin(JSONObject p) {
		String number = p.optString("number").trim();
		String sessionId = p.optString("sessionId");
		JSONObject r = new JSONObject();
		if (!number.matches("\\+?[0-9]{6,15}")) {
			r.put("status", "KO").put("errore", "Numero di telefono non valido");
		} else if (sessionId.isEmpty()) {
			r.put("status", "KO").put("errore", "Sessione mancante");
		} else {
			String pin = String.format("%05d", random.nextInt(100000));
			pins.put(sessionId, pin);
			log("SMS a " + number + ": PIN " + pin + " (sessione " + sessionId + ")");
			r.put("status", "OK");
		}
		return new JSONObject().put("JGetPinResponse", r);
	}

	// checkPin {pin, sessionId}: the right PIN gives a new token, once
	private static JSONObject checkPin(JSONObject p) {
		String sessionId = p.optString("sessionId");
		String pin = pins.get(sessionId);
		JSONObject r = new JSONObject();
		if (pin != null && pin.equals(p.optString("pin").trim())) {
			pins.remove(sessionId);
			r.put("status", "OK").put("Token", newToken());
		} else {
			r.put("status", "KO").put("errore", "PIN errato");
		}
		return new JSONObject().put("JCheckPinResponse", r);
	}

	// true when the date (yyyy-MM-dd) is on or after the request's ddMMyy timestamp
	private static boolean changedSince(String changeDate, String timestamp) {
		LocalDate since;
		try {
			since = LocalDate.parse("20" + timestamp.substring(4, 6) + timestamp.substring(2, 4) + timestamp.substring(0, 2),
					DateTimeFormatter.BASIC_ISO_DATE);
		} catch (Exception e) {
			return true;
		}
		return !LocalDate.parse(changeDate).isBefore(since);
	}

	private static JSONObject getAllContact(JSONObject p) {
		if (!changedSince(data.getString("addressBookChangeDate").substring(0, 10), p.optString("timestamp"))) {
			return new JSONObject().put("Aggiornamenti", "N");
		}
		String prefix = p.optString("value").toLowerCase();
		JSONArray found = new JSONArray();
		JSONArray directory = data.getJSONArray("directory");
		for (int i = 0; i < directory.length(); i++) {
			JSONObject person = directory.getJSONObject(i);
			if (person.optString("familyName").toLowerCase().startsWith(prefix)
					|| person.optString("givenName").toLowerCase().startsWith(prefix)) {
				JSONObject entry = new JSONObject();
				for (String key : ENTRY_KEYS) {
					entry.put(key, person.optString(key));
				}
				found.put(entry);
			}
		}
		return new JSONObject().put("Aggiornamenti", "S").put("JSearchUserResponse", found);
	}

	private static JSONObject getPresence(String number) {
		String wanted = number.replace("D", "").trim();
		JSONObject r = new JSONObject().put("vruFixedPresence", "UNKNOWN").put("vruMobilePresence", "UNKNOWN");
		JSONArray directory = data.getJSONArray("directory");
		for (int i = 0; i < directory.length(); i++) {
			JSONObject person = directory.getJSONObject(i);
			for (String key : NUMBER_KEYS) {
				if (!wanted.isEmpty() && wanted.equals(person.optString(key).replace("D", "").trim())) {
					r.put("vruFixedPresence", person.optString("vruFixedPresence", "UNKNOWN"))
							.put("vruMobilePresence", person.optString("vruMobilePresence", "UNKNOWN"));
					return new JSONObject().put("JPresenceStatusResponse", r);
				}
			}
		}
		return new JSONObject().put("JPresenceStatusResponse", r);
	}

	private static JSONObject sendUssd(String code) {
		JSONObject r = new JSONObject();
		if (ussdFail) {
			r.put("status", "ELABORAZIONE_FALLITA").put("errore", "Servizio USSD non disponibile");
		} else if (isUssdCode(code)) {
			ussdTaken.add(code);
			r.put("status", "IN_ELABORAZIONE");
		} else {
			r.put("status", "ELABORAZIONE_FALLITA").put("errore", "Codice USSD non riconosciuto: " + code);
		}
		return new JSONObject().put("JSendUSSDStringResponse", r);
	}

	// A code is one of the data's templates; in an operator template "A" stands for the number
	// (and the app drops the template's "+39" when the number carries its own prefix)
	private static boolean isUssdCode(String code) {
		JSONObject ussd = data.getJSONObject("ussd");
		for (String key : ussd.keySet()) {
			String template = ussd.getString(key);
			if (!template.contains("A")) {
				if (template.equals(code)) {
					return true;
				}
				continue;
			}
			String withPrefix = Pattern.quote(template).replace("A", "\\E[0-9]+\\Q");
			String without = Pattern.quote(template.replace("+39", "")).replace("A", "\\E\\+?[0-9]+\\Q");
			if (Pattern.matches(withPrefix, code) || Pattern.matches(without, code)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject setReperibility(JSONObject p) {
		boolean complete = true;
		boolean aDay = false;
		for (String key : PROGRAM_TEXT) {
			complete &= !p.optString(key).isEmpty();
		}
		for (String key : PROGRAM_DAYS) {
			complete &= p.has(key);
			aDay |= "S".equals(p.optString(key));
		}
		String status = "FALLITA";
		if (complete && aDay) {
			program = new JSONObject();
			for (String key : PROGRAM_TEXT) {
				program.put(key, p.getString(key));
			}
			for (String key : PROGRAM_DAYS) {
				program.put(key, p.getString(key));
			}
			status = "INSERITA";
		}
		return new JSONObject().put("JSetReperibilityResponse", new JSONObject().put("status", status));
	}

	// ---- /control: for tests only (plain HTTP on 127.0.0.1:80)
	// corporate=TRUE|FALSE, currentCell=<id> (empty: none), identified=true|false, ussdFail=true|false,
	// noAnswer=<action> (that action gets no answer: HTTP 503; empty: none),
	// ussdStatus=<status> (every USSD session poll answers that status; empty: computed),
	// reset, lastPin=<sessionId> (prints the PIN), program (prints the kept program)

	private static void control(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String out;
		synchronized (GatewayStandIn.class) {
			if (q.containsKey("reset")) {
				reset();
			}
			if (q.containsKey("corporate")) {
				corporate = "TRUE".equalsIgnoreCase(q.get("corporate"));
			}
			if (q.containsKey("currentCell")) {
				currentCell = q.get("currentCell");
			}
			if (q.containsKey("identified")) {
				identified = Boolean.parseBoolean(q.get("identified"));
			}
			if (q.containsKey("ussdFail")) {
				ussdFail = Boolean.parseBoolean(q.get("ussdFail"));
			}
			if (q.containsKey("noAnswer")) {
				noAnswer = q.get("noAnswer");
			}
			if (q.containsKey("ussdStatus")) {
				ussdStatus = q.get("ussdStatus");
			}
			if (q.containsKey("lastPin")) {
				out = pins.getOrDefault(q.get("lastPin"), "");
			} else if (q.containsKey("program")) {
				out = program == null ? "{}" : program.toString();
			} else {
				out = new JSONObject().put("corporate", corporate ? "TRUE" : "FALSE").put("currentCell", currentCell)
						.put("identified", identified).put("ussdFail", ussdFail).toString();
			}
		}
		log("control " + q + " -> " + out);
		send(ex, 200, "text/plain; charset=UTF-8", out);
	}

	// ---- helpers

	private static Charset charsetOf(String contentType) {
		Matcher m = Pattern.compile("charset=\"?([^;\"]+)").matcher(contentType == null ? "" : contentType);
		// form bodies without a charset are ISO-8859-1 (the HTTP default httpclient uses)
		return m.find() ? Charset.forName(m.group(1).trim()) : StandardCharsets.ISO_8859_1;
	}

	private static String formField(String body, String name, Charset charset) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), charset).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), charset);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void log(String line) {
		System.out.println(java.time.LocalDateTime.now() + " " + line);
		System.out.flush();
	}
}

// Stand-in for the app's own server (the one at MYSETUP.get_server_IP()), which cannot be had here;
// used by the tests and the start command. Plain HTTP on port 80 of -Deasyhsr.server_IP (default
// 127.0.0.1), JDK only. Keeps order mails, booking records, SMS codes and verifications in memory.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AppServer {
	static final long CODE_VALID_MS = 20 * 60 * 1000L;   // an SMS code and a verification last 20 minutes
	static final long RESEND_MS = 6 * 60 * 60 * 1000L;   // one SMS per ID+phone every 6 hours

	private static boolean started;
	private static final List<String> mails = new ArrayList<>();
	private static final List<String> records = new ArrayList<>();     // NEW_... strings, as sent
	private static final Map<String, String> codes = new HashMap<>();   // ID_phone -> last code sent
	private static final Map<String, Long> codeTimes = new HashMap<>(); // ID_phone -> when it was sent
	private static final Map<String, Long> verified = new HashMap<>();  // ID_phone -> when PASSOK was given
	private static final Map<String, String> phoneCodes = new HashMap<>(); // phone -> last code sent
	private static final SecureRandom random = new SecureRandom();

	private AppServer() {
	}

	/** Starts the server once per JVM; a server already bound to the port is taken as running. */
	public static synchronized void start() {
		if (started) return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host()), 80), 0);
			server.createContext("/", AppServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "AppServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (BindException e) {
			// already running (another JVM or an earlier start): use that one
		} catch (IOException e) {
			throw new IllegalStateException("AppServer cannot start on " + host() + ":80", e);
		}
		started = true;
	}

	static String host() {
		return System.getProperty("easyhsr.server_IP", "127.0.0.1");
	}

	/** The last SMS code sent to that phone, or null. */
	public static synchronized String lastCode(String phone) {
		return phoneCodes.get(phone);
	}

	/** A copy of the kept booking records. */
	public static synchronized List<String> records() {
		return new ArrayList<>(records);
	}

	public static synchronized void clear() {
		mails.clear();
		records.clear();
		codes.clear();
		codeTimes.clear();
		verified.clear();
		phoneCodes.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String data = p.getOrDefault("data", "");
			String body;
			switch (ex.getRequestURI().getPath()) {
				case "/email.php": body = email(p.get("m"), p.get("b")); break;
				case "/android_order_new.php": body = order(data); break;
				case "/android_data_restore_pass.php": body = pass(data, System.currentTimeMillis()); break;
				case "/android_data_restore.php": body = restore(data, System.currentTimeMillis()); break;
				case "/android_del_visa.php": body = delete(p.getOrDefault("id", "")); break;
				default: body = null;
			}
			byte[] out = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a stray '%': keep the text as sent
		}
	}

	private static String key(String id, String phone) {
		return id.toUpperCase() + "_" + phone;
	}

	static synchronized String email(String m, String b) {
		mails.add((m == null ? "" : m) + ": " + (b == null ? "" : b));
		return "OK";
	}

	/** NEW_<TELID>_<date>_<ff>_<aa>_<train>_<adt>_<phone>_<ID>_...: kept as sent, one per TELID. */
	static synchronized String order(String data) {
		String[] f = data.split("_", -1);
		if (!data.startsWith("NEW_") || f.length < 9 || f[1].isEmpty()) return "ERR";
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).split("_", -1)[1].equals(f[1])) {
				records.set(i, data);
				return "OK";
			}
		}
		records.add(data);
		return "OK";
	}

	/** 0_<ID>_<phone>_000000 asks for an SMS code; 1_<ID>_<phone>_<code> checks one. */
	static synchronized String pass(String data, long now) {
		String[] f = data.split("_", -1);
		if (f.length != 4 || f[1].isEmpty() || f[2].isEmpty()) return f.length > 0 && f[0].equals("1") ? "PASSERR" : "ERR";
		String k = key(f[1], f[2]);
		Long sent = codeTimes.get(k);
		if (f[0].equals("0")) {
			if (sent != null && now - sent < CODE_VALID_MS) return "ED";
			if (sent != null && now - sent < RESEND_MS) return "RE";
			String code = String.format("%06d", random.nextInt(1_000_000));
			codes.put(k, code);
			codeTimes.put(k, now);
			phoneCodes.put(f[2], code);
			System.out.println("SMS to " + f[2] + ": " + code);
			return "SENT";
		}
		if (f[0].equals("1")) {
			if (sent == null || !f[3].equals(codes.get(k))) return "PASSERR";
			if (now - sent >= CODE_VALID_MS) return "TIMEBAD";
			verified.put(k, now);
			return "PASSOK";
		}
		return "ERR";
	}

	/** <ID>_<phone>: START_<N> then the N kept records of that ID and phone, if verified. */
	static synchronized String restore(String data, long now) {
		String[] f = data.split("_", -1);
		if (f.length != 2) return "START_0";
		Long ok = verified.get(key(f[0], f[1]));
		if (ok == null || now - ok >= CODE_VALID_MS) return "START_0";
		List<String> found = new ArrayList<>();
		for (String r : records) {
			String[] rf = r.split("_", -1);
			if (rf[7].equals(f[1]) && rf[8].equalsIgnoreCase(f[0])) found.add(r);
		}
		StringBuilder sb = new StringBuilder("START_").append(found.size()).append('\n');
		for (String r : found) sb.append(r).append('\n');
		return sb.toString();
	}

	/** Drops the record with that TELID. */
	static synchronized String delete(String telid) {
		records.removeIf(r -> r.split("_", -1)[1].equals(telid));
		return "OK";
	}
}

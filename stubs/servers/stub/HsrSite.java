// Stand-in for the railway's booking site (https://irs.thsrc.com.tw), which cannot be reached here;
// used by the tests and the start command. HTTPS on 127.0.0.1:443 with the key "site" of the
// -Djavax.net.ssl.trustStore PKCS12 file, JDK only. Bookings live in memory; trains and fares come
// from the shipped timetable src/main/db/hsrcarno.sql (tables ZS, ZN and price).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the booking and booking-history pages over HTTPS from state held in this JVM. handle
 * reads each request, then under one lock finds or creates the cookie session and lets route pick
 * a page by method and the wicket:interface query value. Booking runs S1 to S4 through fields of
 * the Session (pending trip, errors, captcha, booking number), and each POST is answered with a
 * redirect to the next GET. History login stores a View under a random token carried as v, and
 * cancel, refund and pay are let through only when View.step names that step and the booking's
 * status fits.
 */
public final class HsrSite {
	static final String SITE = "https://irs.thsrc.com.tw", TIMETABLE = "src/main/db/hsrcarno.sql";
	static final String[] STATION = {"", "台北", "板橋", "桃園", "新竹", "台中", "嘉義", "台南", "左營"};
	static final String WEEK = "一二三四五六日", NO_TRAIN = "去程查無合適車次資料";
	static final String UNPAID = "未付款", PAID = "已付款", TAKEN = "已取票", CANCELLED = "取消";
	static final int BOOK_AHEAD_DAYS = 27;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	static final String S1_FORM = ":0:BookingS1Form::IFormSubmitListener", S2 = ":1:BookingS2::",
			S3_FORM = ":2:BookingS3Form::IFormSubmitListener", CAPTCHA = ":2:BookingS3Form:passCode::IResourceListener",
			S4 = ":3:BookingS4::", HISTORY_FORM = ":3:HistoryForm::IFormSubmitListener",
			DETAIL = ":4:HistoryDetails::", DETAIL_FORM = ":4:HistoryDetailsForm::IFormSubmitListener",
			CANCEL = ":5:HistoryDetailsCancel::", CANCEL_FORM = ":5:HistoryDetailsCancelForm::IFormSubmitListener",
			REFUND = ":5:HistoryDetailsRefund::", REFUND_FORM = ":5:HistoryDetailsRefundForm::IFormSubmitListener",
			PAY = ":6:Payment::", PAY_FORM = ":6:PaymentForm::IFormSubmitListener", RESULT = ":7:Result::";
	static final String HISTORY = ":tw.com.mitac.webapp.thsr.viewer.History";

	static final class Train { String no, days; boolean south; String[] time = new String[9]; }
	static final class Trip { String train, dep, arr; LocalDate date; int from, to, pax, unit, total, eb; }
	static final class Booking { String no, id, phone, status, deadline; Trip trip; }
	static final class Session { String id, lb, ts, s2Error, captcha, s4Error, s4No; Trip pending; boolean fresh; long seen; }
	/** One history login: the booking it found (null: none), the step it was let into, and its last result. */
	static final class View { String no, step, cls, msg; }
	static final class Resp { int code = 200; String type = "text/html; charset=UTF-8", location; byte[] body = new byte[0]; List<String> cookies = new ArrayList<>(); }

	private static boolean started;
	private static final Object LOCK = new Object();
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Session> sessions = new HashMap<>();
	private static final Map<String, Booking> bookings = new HashMap<>();
	private static final Map<String, View> views = new HashMap<>();
	private static volatile String lastCaptcha, lastBooking;
	private static volatile boolean down, noRedirect;
	private static Map<String, Train> trains = new HashMap<>();
	private static int[][] fares = new int[9][9];
	private static long timetableStamp = Long.MIN_VALUE;

	private HsrSite() {
	}

	/** Starts the site once per JVM; a server already bound to the port is taken as running. */
	public static synchronized void start() {
		if (started) return;
		try {
			char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore file = KeyStore.getInstance("PKCS12"), keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				file.load(in, pw);
			}
			keys.load(null, pw);
			keys.setKeyEntry("site", file.getKey("site", pw), pw, file.getCertificateChain("site"));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", HsrSite::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "HsrSite");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (BindException e) {
			// already running (another JVM or class loader): use that one
		} catch (Exception e) {
			throw new IllegalStateException("HsrSite cannot start on 127.0.0.1:443", e);
		}
		started = true;
	}

	// ---- test hooks ----

	/** The code of the most recently drawn captcha. */
	public static String captcha() { return lastCaptcha; }

	/** 未付款, 已付款, 已取票 or 取消; null for an unknown booking number. */
	public static String status(String bookingNo) {
		synchronized (LOCK) { Booking b = bookings.get(bookingNo); return b == null ? null : b.status; }
	}

	public static void setStatus(String bookingNo, String st) {
		synchronized (LOCK) { Booking b = bookings.get(bookingNo); if (b != null) b.status = st; }
	}

	public static String lastBookingNo() { return lastBooking; }

	/** While down, every request is dropped unanswered, as by a site that is out of reach. */
	public static void setDown(boolean d) { down = d; }

	/** Answers 200 with no Location where a redirect is due, as a site that shows its form again. */
	public static void setNoRedirect(boolean n) { noRedirect = n; }

	// ---- HTTP ----

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			if (down) return;
			Resp r;
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (LOCK) {
					Session s = session(ex);
					r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), form(ex.getRequestURI().getRawQuery()),
							form(new String(body, StandardCharsets.UTF_8)), s);
					if (s.fresh) {
						r.cookies.add("JSESSIONID=" + s.id + "; Path=/");
						r.cookies.add("BIGipServerIRS=" + s.lb + "; Path=/");
						r.cookies.add("TS01irs=" + s.ts + "; Path=/");
						s.fresh = false;
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = html(500, "系統錯誤", "<p class=\"error_msg\">暫時無法提供查詢或交易服務</p>");
			}
			if (noRedirect && r.code == 302) { r.code = 200; r.location = null; }
			for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
			ex.getResponseHeaders().set("Cache-Control", "no-store");
			if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
			if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
		}
	}

	/** The session named by a JSESSIONID cookie, or a new one whose cookies go out with this response. */
	static Session session(HttpExchange ex) {
		long now = System.currentTimeMillis();
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				Session s = kv.length == 2 && kv[0].equals("JSESSIONID") ? sessions.get(kv[1].trim()) : null;
				if (s != null) { s.seen = now; return s; }
			}
		if (sessions.size() > 5000) sessions.values().removeIf(s -> now - s.seen > 3600_000L);
		Session s = new Session();
		s.id = hex(16);
		s.lb = String.valueOf(100000000 + random.nextInt(900000000));
		s.ts = hex(10);
		s.fresh = true;
		s.seen = now;
		sessions.put(s.id, s);
		return s;
	}

	static Resp route(String method, String path, Map<String, String> q, Map<String, String> f, Session s) {
		if (!path.equals("/IMINT") && !path.equals("/IMINT/")) return notFound();
		boolean get = method.equals("GET"), post = method.equals("POST");
		String wi = q.get("wicket:interface");
		if (get && q.isEmpty()) return entry(s);
		if (get && HISTORY.equals(q.get("wicket:bookmarkablePage"))) return historyPage();
		if (wi == null) return notFound();
		if (post && wi.equals(S1_FORM)) { bookS1(s, f); return redirect(S2, null); }
		if (get && wi.equals(S2)) return bookingPage(s);
		if (get && wi.equals(CAPTCHA)) return captchaImage(s);
		if (post && wi.equals(S3_FORM)) { bookS3(s, f); return redirect(S4, null); }
		if (get && wi.equals(S4)) return bookedPage(s);
		if (post && wi.equals(HISTORY_FORM)) return login(f);
		String token = q.get("v");
		View v = token == null ? null : views.get(token);
		if (v == null) return notFound();
		Booking b = v.no == null ? null : bookings.get(v.no);
		if (b != null && b.status.equals(CANCELLED)) b = null;
		if (get && wi.equals(DETAIL)) return detailPage(token, b);
		if (get && wi.equals(RESULT)) return html(200, "處理結果", "<p class=\"" + v.cls + "\">" + v.msg + "</p>");
		if (post && wi.equals(DETAIL_FORM)) return detailPost(token, v, b, f);
		if (get && wi.equals(CANCEL) && v.step.equals("cancel") && b != null) return html(200, "取消訂位",
				form("HistoryDetailsCancelForm", CANCEL_FORM + "&v=" + token), summary(b),
				"<input type=\"checkbox\" name=\"agree\">我已確認取消此筆訂位", submit("SubmitButton", "下一步"), "</form>");
		if (get && wi.equals(REFUND) && v.step.equals("refund") && b != null) return html(200, "辦理退款",
				form("HistoryDetailsRefundForm", REFUND_FORM + "&v=" + token), summary(b),
				"<td>退回帳戶金額：" + money(b.trip.total) + "</td>",
				"<input type=\"checkbox\" name=\"agree\">我已確認取消訂位並退款", submit("confirmButton", "下一步"), "</form>");
		if (get && wi.equals(PAY) && v.step.equals("pay") && b != null) return html(200, "線上付款",
				form("PaymentForm", PAY_FORM + "&v=" + token), summary(b),
				"<td>應付金額：TWD " + money(b.trip.total) + "</td>",
				"<input type=\"text\" name=\"creditCardNo\" maxlength=\"16\">",
				"<input type=\"text\" name=\"expiry\" placeholder=\"MM/YY\">", submit("SubmitButton", "確認付款"), "</form>");
		if (post && (wi.equals(CANCEL_FORM) || wi.equals(REFUND_FORM) || wi.equals(PAY_FORM))) {
			finish(v, b, wi, f);
			return redirect(RESULT, token);
		}
		return notFound();
	}

	// ---- booking: S1 (search by train number), S2 (train and fare, captcha), S3 (identity), S4 (booked) ----

	static Resp entry(Session s) {
		s.pending = null;
		s.s2Error = s.s4Error = s.s4No = null;
		LocalDate today = LocalDate.now();
		List<String> l = new ArrayList<>();
		l.add(form("BookingS1Form", S1_FORM));
		l.add("<input type=\"hidden\" name=\"BookingS1Form:hf:0\">");
		for (String name : new String[] {"selectStartStation", "selectDestinationStation"}) {
			l.add("<select name=\"" + name + "\">");
			for (int i = 1; i <= 8; i++) l.add("<option value=\"" + (i - 1) + "\">" + STATION[i] + "</option>");
			l.add("</select>");
		}
		l.add("<input id=\"bookingMethod1\" type=\"radio\" name=\"bookingMethod\" value=\"radio13\">依時間搜尋");
		l.add("<input id=\"bookingMethod2\" type=\"radio\" name=\"bookingMethod\" value=\"radio17\" checked=\"checked\">依車次搜尋");
		l.add("<input limit=\"" + today.plusDays(BOOK_AHEAD_DAYS).format(DAY) + "\" type=\"text\" name=\"toTimeInputField\" value=\"" + today.format(DAY) + "\">");
		l.add("<input type=\"text\" name=\"toTrainIDInputField\" maxlength=\"4\">");
		l.add("<select name=\"ticketPanel:rows:0:ticketAmount\">");
		for (int i = 0; i <= 10; i++) l.add("<option value=\"" + i + "F\">" + i + "</option>");
		l.add("</select>");
		l.add(submit("SubmitButton", "開始查詢"));
		l.add("</form>");
		l.add("<a href=\"/IMINT/?wicket:bookmarkablePage=" + HISTORY + "\">訂位紀錄查詢</a>");
		return html(200, "網路訂票", l.toArray(new String[0]));
	}

	static void bookS1(Session s, Map<String, String> f) {
		s.pending = null;
		s.s2Error = s.captcha = null;
		loadTimetable();
		String no = f.getOrDefault("toTrainIDInputField", "").trim();
		if (!no.matches("\\d+")) { s.s2Error = "請輸入正確車次號碼"; return; }
		Train t = trains.get(no.replaceFirst("^0+(?=.)", ""));
		if (t == null) { s.s2Error = "車次號碼錯誤"; return; }
		int from = station(f.get("selectStartStation")), to = station(f.get("selectDestinationStation"));
		String amount = f.getOrDefault("ticketPanel:rows:0:ticketAmount", "");
		int pax = amount.matches("\\d{1,2}F") ? Integer.parseInt(amount.substring(0, amount.length() - 1)) : 0;
		LocalDate today = LocalDate.now(), date = day(f.get("toTimeInputField"));
		if (from == 0 || to == 0 || from == to || date == null || date.isBefore(today)
				|| date.isAfter(today.plusDays(BOOK_AHEAD_DAYS))) { s.s2Error = NO_TRAIN; return; }
		String dep = t.time[from], arr = t.time[to], weekday = String.valueOf(WEEK.charAt(date.getDayOfWeek().getValue() - 1));
		if (!(t.days.isBlank() || t.days.contains(weekday)) || !dep.matches("\\d\\d:\\d\\d") || !arr.matches("\\d\\d:\\d\\d")
				|| t.south != from < to || date.equals(today) && !LocalTime.parse(dep).isAfter(LocalTime.now())) {
			s.s2Error = NO_TRAIN;
			return;
		}
		if (pax < 1 || pax > 10) { s.s2Error = "請選擇正確之票數"; return; }
		int full = fares[Math.max(from, to)][Math.min(from, to)];
		if (full <= 0) { s.s2Error = "查無票價資料"; return; }
		long ahead = ChronoUnit.DAYS.between(today, date);
		Trip p = new Trip();
		p.train = t.no; p.dep = dep; p.arr = arr; p.date = date; p.from = from; p.to = to; p.pax = pax;
		p.eb = ahead >= 21 ? 65 : ahead >= 14 ? 7 : 0;   // early bird: 65% from 21 days ahead, 80% from 14
		int percent = p.eb == 65 ? 65 : p.eb == 7 ? 80 : 100;
		p.unit = (full * percent + 50) / 100;
		p.total = p.unit * pax;
		s.pending = p;
	}

	static Resp bookingPage(Session s) {
		Trip p = s.pending;
		if (p == null) return html(200, "網路訂票", error(s.s2Error == null ? "訂票流程發生錯誤" : s.s2Error));
		List<String> l = new ArrayList<>();
		l.add(form("BookingS3Form", S3_FORM));
		l.add("<input type=\"hidden\" name=\"BookingS3Form:hf:0\">");
		l.add("<table class=\"table_simple\">");
		l.add("<tr>");
		l.add("<td>" + p.date.format(DAY) + "</td>");
		l.add("<td id=\"InfoCode0\">" + p.train + "</td>");
		l.add("<td><span>" + STATION[p.from] + "</span></td>");
		l.add("<td><span>" + STATION[p.to] + "</span></td>");
		l.add("<td id=\"InfoDeparture0\">" + p.dep + "</td>");
		l.add("<td id=\"InfoArrival0\">" + p.arr + "</td>");
		if (p.eb != 0) l.add("<td><img src=\"/IMINT/images/irs_ind_eb" + (p.eb == 65 ? "X" : "1") + "_zh_TW.gif\" alt=\"早鳥優惠\"></td>");
		l.add("</tr>");
		l.add("<tr>");
		l.add("<td>全票</td>");
		l.add("<td><span>" + p.unit + "*" + p.pax + "</span></td>");
		l.add("<td>TWD " + money(p.total) + "</td>");
		l.add("</tr>");
		l.add("</table>");
		l.add("<input type=\"hidden\" id=\"InfoPrice0\" value=\"" + p.total + "\">");
		l.add("<input id=\"idInputRadio1\" type=\"radio\" name=\"idInputRadio\" value=\"radio36\" checked=\"checked\">身分證字號");
		l.add("<input type=\"text\" name=\"idInputRadio:idNumber\" maxlength=\"10\">");
		l.add("<input type=\"text\" name=\"phoneCon:mobilePhone\" maxlength=\"10\">");
		l.add("<input type=\"text\" name=\"email\">");
		l.add("<img id=\"BookingS3Form_passCode\" src=\"/IMINT/?wicket:interface=" + CAPTCHA + "\">");
		l.add("<input type=\"text\" name=\"securityCode\" maxlength=\"4\">");
		l.add("<input type=\"checkbox\" name=\"agree\">我已明確了解訂票須知");
		l.add(submit("SubmitButton", "完成訂位"));
		l.add("</form>");
		return html(200, "網路訂票", l.toArray(new String[0]));
	}

	static Resp captchaImage(Session s) {
		String code = String.format("%04d", random.nextInt(10000));
		s.captcha = lastCaptcha = code;
		int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};   // bits a..g of a 7-segment digit
		BufferedImage img = new BufferedImage(140, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(236, 236, 226));
		g.fillRect(0, 0, 140, 50);
		for (int i = 0; i < 120; i++) {
			g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
			g.fillRect(random.nextInt(140), random.nextInt(50), 2, 2);
		}
		for (int i = 0; i < 4; i++) {
			int bits = segments[code.charAt(i) - '0'], x = 12 + i * 31 + random.nextInt(5), y = 6 + random.nextInt(8), w = 18, h = 32, t = 4;
			g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(100)));
			int[][] r = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2}, {x, y + h - t, w, t},
					{x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - t / 2, w, t}};
			for (int k = 0; k < 7; k++) if ((bits >> k & 1) == 1) g.fillRect(r[k][0], r[k][1], r[k][2], r[k][3]);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.setUseCache(false);
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Resp r = new Resp();
		r.type = "image/png";
		r.body = out.toByteArray();
		return r;
	}

	static void bookS3(Session s, Map<String, String> f) {
		s.s4Error = s.s4No = null;
		String id = f.getOrDefault("idInputRadio:idNumber", "").trim().toUpperCase(Locale.ROOT);
		if (s.pending == null) s.s4Error = "訂票流程發生錯誤";
		else if (s.captcha == null || !s.captcha.equals(f.getOrDefault("securityCode", "").trim())) s.s4Error = "檢測碼輸入錯誤";
		else if (!rocId(id)) s.s4Error = "請輸入正確之身分證字號";
		if (s.s4Error != null) return;
		Booking b = new Booking();
		do b.no = String.format("%08d", random.nextInt(100_000_000)); while (bookings.containsKey(b.no));
		b.id = id;
		b.phone = f.getOrDefault("phoneCon:mobilePhone", "").trim();
		b.trip = s.pending;
		b.status = UNPAID;
		LocalDate today = LocalDate.now();
		b.deadline = b.trip.date.isAfter(today.plusDays(1)) ? today.plusDays(2).format(DAY) : "發車前30分鐘";
		bookings.put(b.no, b);
		lastBooking = s.s4No = b.no;
		s.pending = null;
		s.captcha = null;
	}

	static Resp bookedPage(Session s) {
		Booking b = s.s4No == null ? null : bookings.get(s.s4No);
		if (b == null) return html(200, "網路訂票", error(s.s4Error == null ? "訂票流程發生錯誤" : s.s4Error));
		return html(200, "訂位結果", "<p class=\"content_key\">訂位代號<span>" + b.no + "</span></p>", "<table>", "<tr>",
				"<td><span>" + b.status + "</span><span>付款期限</span><span>" + b.deadline, "</span></td>", "</tr>",
				"<tr><td>" + trip(b.trip) + "</td></tr>", "</table>");
	}

	// ---- history: login, details, cancel (unpaid), refund (paid), card payment (unpaid) ----

	static Resp historyPage() {
		return html(200, "訂位紀錄查詢", form("HistoryForm", HISTORY_FORM),
				"<input type=\"hidden\" name=\"HistoryForm:hf:0\">",
				"<input type=\"radio\" name=\"idInputRadio\" onclick=\"rocId.disabled=false;passportId.disabled=true\" value=\"radio8\" checked=\"checked\">身分證字號",
				"<input type=\"text\" id=\"rocId\" name=\"idInputRadio:rocId\" maxlength=\"10\">",
				"<input type=\"radio\" name=\"idInputRadio\" onclick=\"rocId.disabled=true;passportId.disabled=false\" value=\"radio10\">護照號碼",
				"<input type=\"text\" id=\"passportId\" name=\"idInputRadio:passportId\" disabled=\"disabled\">",
				"<input type=\"text\" name=\"orderId\" maxlength=\"8\">", submit("SubmitButton", "登入查詢"), "</form>");
	}

	static Resp login(Map<String, String> f) {
		String id = f.getOrDefault("radio10".equals(f.get("idInputRadio")) ? "idInputRadio:passportId" : "idInputRadio:rocId", "").trim();
		Booking b = bookings.get(f.getOrDefault("orderId", "").trim());
		View v = new View();
		v.no = b != null && b.id.equalsIgnoreCase(id) ? b.no : null;
		v.step = "";
		String token = hex(12);
		views.put(token, v);
		return redirect(DETAIL, token);
	}

	static Resp detailPage(String token, Booking b) {
		if (b == null) return html(200, "訂位紀錄查詢", error("查無此筆記錄"));
		List<String> l = new ArrayList<>();
		l.add(form("HistoryDetailsForm", DETAIL_FORM + "&v=" + token));
		l.add("<input type=\"hidden\" name=\"HistoryDetailsForm:hf:0\">");
		l.add(summary(b));
		l.add("<td>訂位狀態：<span class=\"status\">" + b.status + "</span></td>");
		if (b.status.equals(UNPAID)) l.add("<td>付款期限：" + b.deadline + "</td>");
		l.add("<h3>乘客資訊</h3>");
		l.add("<td>" + esc(b.id.substring(0, Math.min(4, b.id.length()))) + "******　全票 " + b.trip.pax + " 張</td>");
		if (b.status.equals(UNPAID)) {
			l.add(submit("TicketProcessButtonPanel:PayButton", "線上付款"));
			l.add(submit("TicketProcessButtonPanel:CancelSeatsButton", "取消訂位"));
		}
		if (b.status.equals(PAID)) l.add(submit("TicketProcessButtonPanel:RefundButton", "辦理訂位取消"));
		l.add("</form>");
		return html(200, "訂位紀錄查詢", l.toArray(new String[0]));
	}

	static Resp detailPost(String token, View v, Booking b, Map<String, String> f) {
		v.step = "";
		String need = null, step = null, next = null;
		if (f.containsKey("TicketProcessButtonPanel:CancelSeatsButton")) { need = UNPAID; step = "cancel"; next = CANCEL; }
		else if (f.containsKey("TicketProcessButtonPanel:RefundButton")) { need = PAID; step = "refund"; next = REFUND; }
		else if (f.containsKey("TicketProcessButtonPanel:PayButton")) { need = UNPAID; step = "pay"; next = PAY; }
		if (need == null) return redirect(DETAIL, token);
		if (b == null || !b.status.equals(need)) {
			v.cls = "error_msg";
			v.msg = step.equals("pay") ? "此訂位無法付款" : b == null ? "查無此筆記錄" : b.status.equals(TAKEN) ? "已取票，請至車站售票窗口辦理"
					: step.equals("cancel") ? "此訂位已付款，請辦理退款" : "此訂位尚未付款，無須退款";
			return redirect(RESULT, token);
		}
		v.step = step;
		return redirect(next, token);
	}

	static void finish(View v, Booking b, String wi, Map<String, String> f) {
		String step = v.step;
		v.step = "";
		v.cls = "error_msg";
		// Payment here checks only that the card number has 16 digits and a valid Luhn check
		// digit, and that the expiry month is not past, before it marks the booking paid. No card
		// is charged and the card data is not kept, unlike a real payment.
		if (wi.equals(PAY_FORM)) {
			String card = f.getOrDefault("creditCardNo", "").replaceAll("[\\s-]", "");
			Matcher m = Pattern.compile("(\\d{2})/(\\d{2}|\\d{4})").matcher(f.getOrDefault("expiry", "").trim());
			int month = m.matches() ? Integer.parseInt(m.group(1)) : 0;
			int year = m.matches() ? Integer.parseInt(m.group(2)) + (m.group(2).length() == 2 ? 2000 : 0) : 0;
			if (!step.equals("pay") || b == null || !b.status.equals(UNPAID)) v.msg = "此訂位無法付款";
			else if (!card.matches("\\d{16}") || !luhn(card)) v.msg = "信用卡卡號錯誤";
			else if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) v.msg = "信用卡已過期";
			else { b.status = PAID; v.cls = "pay_ok"; v.msg = "付款成功"; }
			return;
		}
		boolean cancel = wi.equals(CANCEL_FORM);
		if (!step.equals(cancel ? "cancel" : "refund") || b == null || !b.status.equals(cancel ? UNPAID : PAID))
			v.msg = b == null ? "查無此筆記錄" : "此訂位目前無法" + (cancel ? "取消" : "退款");
		else if (!"on".equals(f.get("agree"))) v.msg = "請勾選同意事項";
		else { b.status = CANCELLED; v.cls = "result_ok"; v.msg = cancel ? "取消訂位成功" : "取消訂位及退款成功"; }
	}

	// ---- timetable ----

	/** (Re)reads ZS, ZN and price from the timetable file whenever it appears or changes. */
	static void loadTimetable() {
		Path path = Paths.get(TIMETABLE);
		try {
			long stamp = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() ^ Files.size(path) : -1;
			if (stamp == timetableStamp) return;
			Map<String, Train> t = new HashMap<>();
			int[][] p = new int[9][9];
			String text = stamp == -1 ? "" : new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			Pattern row = Pattern.compile("^\\s*INSERT INTO (ZS|ZN|price) VALUES\\s*\\((.*)\\)\\s*;?\\s*$");
			for (String line : text.split("\\R")) {
				Matcher m = row.matcher(line);
				if (!m.matches()) continue;
				List<String> v = new ArrayList<>();
				Matcher cell = Pattern.compile("'([^']*)'").matcher(m.group(2));
				while (cell.find()) v.add(cell.group(1).trim());
				if (m.group(1).equals("price") && v.size() >= 9 && v.get(0).matches("[1-8]")) {
					for (int c = 1; c <= 8; c++) p[Integer.parseInt(v.get(0))][c] = v.get(c).matches("\\d+") ? Integer.parseInt(v.get(c)) : 0;
				} else if (!m.group(1).equals("price") && v.size() >= 10 && v.get(1).matches("\\d+")) {
					Train tr = new Train();
					tr.days = v.get(0);
					tr.no = v.get(1).replaceFirst("^0+(?=.)", "");
					tr.south = m.group(1).equals("ZS");
					for (int k = 0; k < 8; k++) tr.time[tr.south ? k + 1 : 8 - k] = v.get(k + 2);
					t.put(tr.no, tr);
				}
			}
			trains = t;
			fares = p;
			timetableStamp = stamp;
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + TIMETABLE, e);
		}
	}

	// ---- helpers ----

	static Resp html(int code, String title, String... lines) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>台灣高鐵 ")
				.append(title).append("</title>\n</head>\n<body>\n");
		for (String line : lines) sb.append("  ").append(line).append('\n');
		sb.append("</body>\n</html>\n");
		Resp r = new Resp();
		r.code = code;
		r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Resp redirect(String wicketInterface, String token) {
		Resp r = new Resp();
		r.code = 302;
		r.type = null;
		r.location = SITE + "/IMINT/?wicket:interface=" + wicketInterface + (token == null ? "" : "&v=" + token);
		return r;
	}

	static Resp notFound() {
		return html(404, "Not Found", "<p>404 Not Found</p>");
	}

	static String form(String id, String wicketInterface) {
		return "<form id=\"" + id + "\" action=\"/IMINT/?wicket:interface=" + wicketInterface + "\" method=\"post\">";
	}

	static String submit(String name, String value) {
		return "<input type=\"submit\" name=\"" + name + "\" value=\"" + value + "\">";
	}

	static String error(String msg) {
		return "<span class=\"feedbackPanelERROR\">" + msg + "</span>";
	}

	static String summary(Booking b) {
		return "<p class=\"pnr\">訂位代號 " + b.no + "　" + trip(b.trip) + "</p>";
	}

	static String trip(Trip p) {
		return p.date.format(DAY) + " 車次 " + p.train + " " + STATION[p.from] + " " + p.dep + " → " + STATION[p.to] + " " + p.arr
				+ "　全票 " + p.pax + " 張　TWD " + money(p.total);
	}

	static String money(int n) {
		return String.format(Locale.US, "%,d", n);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String hex(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
		return sb.toString();
	}

	static int station(String v) {
		return v != null && v.matches("[0-7]") ? Integer.parseInt(v) + 1 : 0;
	}

	static LocalDate day(String v) {
		try {
			return LocalDate.parse(v == null ? "" : v.trim(), DAY);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Taiwan national ID: a letter, 1 or 2, eight digits, weighted checksum divisible by 10. */
	static boolean rocId(String id) {
		if (!id.matches("[A-Z][12]\\d{8}")) return false;
		int area = "ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(id.charAt(0)) + 10, sum = area / 10 + area % 10 * 9;
		for (int i = 1; i < 9; i++) sum += (id.charAt(i) - '0') * (9 - i);
		return (sum + id.charAt(9) - '0') % 10 == 0;
	}

	static boolean luhn(String n) {
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
			sum += d;
		}
		return sum % 10 == 0;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> m = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) return m;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			m.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return m;
	}
}

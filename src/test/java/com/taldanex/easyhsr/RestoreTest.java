/*
 * Tests the restore screen against AppServer: asking for an SMS code, typing it with the ID into
 * the pass dialog, and writing the server's booking records back into an empty database. Each
 * result is read from the latest dialog's message, after idle() or after the progress dialog
 * closes. The last test points the easyhsr.server_IP property first at a dead port, then at a
 * small local HttpServer, to reach the network-error path.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.AppServer;
import stub.HsrSite;

public class RestoreTest extends AppTest {
	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void enterCode(restore r, String code) {
		// call_pass opens the dialog with the ID and code fields. SID is typed in lower case, and
		// AppServer still matches it: key() upper-cases the ID, and restore compares it with
		// equalsIgnoreCase.
		r.call_pass(null);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.meid)).setText(SID.toLowerCase());
		((EditText) d.findViewById(R.id.pass)).setText(code);
		press(d, AlertDialog.BUTTON_NEUTRAL);
		// Returns only after the progress dialog closes, so callers can read the result message.
		await(() -> !r.progressBarHW.isShowing());
	}

	@Test
	public void aBookingComesBackOnAFreshInstall() {
		// Starts from an empty server, so the one restored record is this booking's.
		AppServer.clear();
		book(favourite(5));
		String no = HsrSite.lastBookingNo();
		// Deleting every app database and rebuilding Main leaves the booking only on AppServer, as
		// after a fresh install.
		for (String n : DATABASES)
			main.deleteDatabase(n + ".sqlite");
		main = Robolectric.buildActivity(Main.class).setup().get();
		setBase("411111111111", "12", "30");
		restore r = open(restore.class, startScreen(R.id.mbutton4, day(0)));
		r.call_getsms(null);
		idle();
		assertEquals("已發送驗證碼簡訊至您手機，驗證碼有效時間為20分鐘，每6小時可再重新發送1次，謝謝。", message());
		// The code comes back from AppServer, which keeps the last code sent to each phone.
		enterCode(r, AppServer.lastCode(TEL));
		assertEquals("資料寫入完畢\n共寫入 1 筆資料", message());
		String[] rec = record(r);
		// Restored columns in order: status, booking number, stations, train, times, ticket count
		// and fare.
		assertEquals("紀錄取回 " + no + " 台北 左營 603 06:30 08:30 1 1490", rec[5] + " " + rec[6] + " " + rec[2] + " "
				+ rec[3] + " " + rec[7] + " " + rec[8] + " " + rec[9] + " " + rec[4] + " " + rec[11]);
	}

	@Test
	public void unsetBaseDataARepeatedRequestAndAWrongCodeAreRefused() {
		restore r = open(restore.class, startScreen(R.id.mbutton4, day(0)));
		r.call_getsms(null);
		idle();
		// Without base data, the code request is refused with a message.
		assertEquals("訂票功能需先設定基本資料", message());
		AppServer.clear();
		setBase("411111111111", "12", "30");
		r.call_getsms(null);
		// The second request falls within AppServer's 20-minute window, so pass answers ED and the
		// screen says a code was already sent.
		r.call_getsms(null);
		idle();
		assertEquals("驗證碼已發送，請檢查簡訊", message());
		String code = AppServer.lastCode(TEL);
		// Picks a code that cannot match: 111111 if the server sent 000000, else 000000.
		enterCode(r, code.equals("000000") ? "111111" : "000000");
		assertEquals("驗證碼錯誤", message());
	}

	@Test
	public void anUnreachableServerAndAFailedRestoreShowTheNetworkError() throws Exception {
		final String error = "有可能網路異常 或 無法連結伺服器，建議重新操作或稍後再試。";
		setBase("411111111111", "12", "30");
		restore r = open(restore.class, startScreen(R.id.mbutton4, day(0)));
		System.setProperty("easyhsr.server_IP", "127.0.0.1:1");   // nothing listens there
		r.call_getsms(null);
		idle();
		assertEquals(error, message());
		enterCode(r, "123456");
		// Both the code request and the code check end in the same network-error message.
		assertEquals(error, message());
		// A server that takes the code, then has no restore page for it.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/android_data_restore_pass.php", ex -> {
			// 6 is the byte length of PASSOK.
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("PASSOK".getBytes());
			ex.close();
		});
		s.start();
		try {
			System.setProperty("easyhsr.server_IP", "127.0.0.1:" + s.getAddress().getPort());
			enterCode(r, "123456");
			// Only the pass path exists, so the restore request gets HttpServer's 404, and
			// restoring ends with the network error too.
			assertEquals(error, message());
		} finally {
			// stop(0) closes the server at once, so the port is freed even when the assertion
			// fails.
			s.stop(0);
		}
	}
}

/*
 * Drives a favourite booking end to end against the site and server stubs. It checks the passcode
 * dialog's trip details, the stored record and what the server received, then a wrong code, a
 * train the site refuses, a site that answers without redirecting, and the two refusals that come
 * before any request. Each test starts from AppTest's fresh install, so records and base data are
 * only what the test writes.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;
import stub.HsrSite;

public class BookingTest extends AppTest {
	private static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aFavouriteIsBookedRecordedAndSentToTheServer() {
		Favlist f = favourite(5);
		AlertDialog d = passcode(f);
		String date = new SimpleDateFormat("yyyy/MM/dd").format(day(5).getTime());
		// One ticket at fare 1490, shown as price*count and then the total.
		assertEquals(date + " 台北 左營 603 06:30 08:30 1490*1 1490", text(d, R.id.godate) + " " + text(d, R.id.ff) + " "
				+ text(d, R.id.aa) + " " + text(d, R.id.carno) + " " + text(d, R.id.ft) + " " + text(d, R.id.at) + " "
				+ text(d, R.id.m1) + " " + text(d, R.id.m2));
		book(f);
		String no = HsrSite.lastBookingNo();
		String[] r = record(f);
		// Columns 1 to 11 of the record: date, from, to, count, status, booking code, train, both
		// times, a field stored as eb0, and the fare.
		assertEquals(date + " 台北 左營 1 未付款 " + no + " 603 06:30 08:30 eb0 1490", r[1] + " " + r[2] + " " + r[3] + " "
				+ r[4] + " " + r[5] + " " + r[6] + " " + r[7] + " " + r[8] + " " + r[9] + " " + r[10] + " " + r[11]);
		assertEquals("未付款", HsrSite.status(no));
		// Only this run of underscore-joined fields is checked.
		assertTrue(AppServer.records().toString().contains("_603_1_" + TEL + "_" + SID + "_06:30_08:30_" + no + "_1490_"));
		// The booking stands even though the dialog reports that the calendar step failed.
		assertTrue(text(dialog(), R.id.msg1_501).contains("加入Gmail日曆失敗"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent history = shadowOf(f).getNextStartedActivity();
		assertEquals(History.class.getName(), history.getComponent().getClassName());
		// The site stub's last bookable day is 27 days ahead, and History receives it unchanged.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day(27).getTime()), history.getStringExtra("birdday"));
	}

	@Test
	public void aWrongCodeShowsItsMessageAndANewCaptcha() {
		Favlist f = favourite(5);
		AlertDialog d = passcode(f);
		String code = HsrSite.captcha();
		((EditText) d.findViewById(R.id.passe)).setText(code.equals("0000") ? "1111" : "0000");
		press(d, AlertDialog.BUTTON_NEUTRAL);
		// A new passcode dialog replaces the old one.
		await(() -> dialog() != d && dialog().findViewById(R.id.passe) != null);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg);
		assertEquals("驗證碼輸入錯誤", toast.getText().toString());
		// A rejected code stores nothing.
		assertEquals(null, record(f));
	}

	@Test
	public void aTrainTheSiteRefusesShowsItsMessage() {
		setBase("411111111111", "12", "30");
		new Fav_DB(main).writefav("181225", 1, 8, 0, "1225", "18:30", "20:22");
		int ahead = 1;
		// Moves to the next Wednesday at least one day ahead, the day for which the site stub
		// reports no matching train for 1225.
		while (day(ahead).get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.WEDNESDAY)
			ahead++;
		Favlist f = open(Favlist.class, startScreen(R.id.mbutton2, day(ahead)));
		((LinearLayout) f.findViewById(R.id.flinearLayout1)).getChildAt(0).performClick();
		// Waits for both the message and the closed progress bar, so the dialog checked is the
		// final one.
		await(() -> shadowOf(dialog()).getMessage() != null && !f.progressBar.isShowing());
		assertEquals("去程查無合適車次資料", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aSiteThatAnswersWithoutRedirectingEndsTheBookingWithItsError() {
		Favlist f = favourite(5);
		// No-redirect is on for the captcha fetch, which then fails with the network message. It
		// is switched off to get a captcha and on again for the submit.
		HsrSite.setNoRedirect(true);
		((LinearLayout) f.findViewById(R.id.flinearLayout1)).getChildAt(0).performClick();
		await(() -> !f.progressBar.isShowing());
		assertEquals(NETWORK, shadowOf(dialog()).getMessage().toString());
		HsrSite.setNoRedirect(false);
		AlertDialog d = passcode(f);
		((EditText) d.findViewById(R.id.passe)).setText(HsrSite.captcha());
		HsrSite.setNoRedirect(true);
		press(d, AlertDialog.BUTTON_NEUTRAL);
		await(() -> !f.progressBar.isShowing());
		assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());
		// A booking cut short this way leaves no record.
		assertEquals(null, record(f));
	}

	@Test
	public void pastDatesAndUnsetBaseDataAreRefused() {
		new Fav_DB(main).writefav("18603", 1, 8, 0, "603", "06:30", "08:30");
		// A past day gives a negative dayeff, so Main passes favn 0 and Favlist refuses with a
		// toast before any network step.
		Favlist past = open(Favlist.class, startScreen(R.id.mbutton2, day(-1)));
		((LinearLayout) past.findViewById(R.id.flinearLayout1)).getChildAt(0).performClick();
		assertEquals("最愛車次僅適用可訂位日期", ShadowToast.getTextOfLatestToast());
		// setBase is never called here, so the base data is still what the copied file holds.
		Favlist f = open(Favlist.class, startScreen(R.id.mbutton2, day(5)));
		AlertDialog d = passcode(f);
		((EditText) d.findViewById(R.id.passe)).setText(HsrSite.captcha());
		press(d, AlertDialog.BUTTON_NEUTRAL);
		// The refusal replaces the passcode dialog at once, before any booking request.
		assertNotEquals(d, dialog());
		assertEquals("訂票功能需先設定基本資料", shadowOf(dialog()).getMessage().toString());
	}
}

/*
 * Drives the History screen over a booking of train 603 made from a favourite. Each test books it,
 * opens History from the intent Favlist started, taps the single record and picks an item from its
 * menu. It then checks the list text, the booking status HsrSite keeps and the app's own record
 * row. The item at a given index depends on the record's status, so tests set the site status with
 * HsrSite.setStatus and the local one with Hsrhistory.writepay before choosing. Refund paths go on
 * into Paycancermain and check that it returns to History.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;
import stub.HsrSite;

public class HistoryTest extends AppTest {
	/**
	 * Booking number of the latest booking, set inside booked(); tests compare list text and site
	 * status with it.
	 */
	private String no;

	/** A booked favourite, then History as Favlist's "完成" opens it. */
	private History booked() {
		Favlist f = favourite(5);
		book(f);
		// Read right after book, so it is this booking's number.
		no = HsrSite.lastBookingNo();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// History is built from the intent Favlist really started, so it gets Favlist's extras
		// rather than hand-made ones.
		return open(History.class, shadowOf(f).getNextStartedActivity());
	}

	private static String shown(History h) {
		LinearLayout list = (LinearLayout) h.findViewById(R.id.linearLayout1hh);
		// Child count, then the first row's text: one booked record gives "1:台北 往 左營 ...". Callers
		// need at least one row, since getText is called on child 0.
		return list.getChildCount() + ":" + ((TextView) list.getChildAt(0)).getText();
	}

	/** Taps the record and picks one of the actions its status offers. */
	private static void choose(History h, int item) {
		((LinearLayout) h.findViewById(R.id.linearLayout1hh)).getChildAt(0).performClick();
		// item is a position in the list dialog the tap opened. For an unpaid record, 1 pays on
		// the site and 2 cancels; for a cancelled record, 0 deletes; for a paid one, 0 opens
		// Paycancermain.
		shadowOf(dialog()).clickOnItem(item);
	}

	@Test
	public void aBookedRecordIsListedAndCancelled() {
		History h = booked();
		// The booking-limit text must go on to a year beginning with 20.
		assertTrue(((TextView) h.findViewById(R.id.ebt)).getText().toString().startsWith("可訂位至 20"));
		// shown(h) is also the failure message, so a mismatch prints the whole row.
		assertTrue(shown(h), shown(h).startsWith("1:") && shown(h).contains("台北 往 左營  車次 603\n06:30 - 08:30  1 張  票價 1490\n未付款  訂位代號 " + no));
		choose(h, 2);
		// Cancelling goes through the site, so the row is polled until it shows the cancelled text
		// with the same booking number.
		await(() -> shown(h).contains("高鐵紀錄已取消  訂位代號 " + no));
		assertEquals("取消", HsrSite.status(no));
		// Once the record is cancelled, item 0 removes it: the list empties and record returns
		// null.
		choose(h, 0);
		assertEquals(0, ((LinearLayout) h.findViewById(R.id.linearLayout1hh)).getChildCount());
		assertEquals(null, record(h));
	}

	@Test
	public void cancellingABookingPaidOnTheSiteRefundsIt() {
		History h = booked();
		// Only the site says paid; the app's row is still unpaid, yet cancelling ends in a refund.
		HsrSite.setStatus(no, "已付款");
		choose(h, 2);
		await(() -> shown(h).contains("退刷完成  訂位代號 " + no));
		assertEquals("取消", HsrSite.status(no));
	}

	@Test
	public void aPaidRecordIsRefundedThroughPaycancermain() {
		History h = booked();
		String id = record(h)[0];
		HsrSite.setStatus(no, "已付款");
		// Marks the local row paid as well; onResume rebuilds the list so the tap offers the paid
		// record's items.
		new Hsrhistory(h).writepay(id, "已付款", "網站", 1);
		h.onResume();
		choose(h, 0);
		Intent i = next(h);
		// The three extras are joined so that one assertion checks booking number, SID and record
		// id together.
		assertEquals(no + " " + SID + " " + id, i.getStringExtra("tno") + " " + i.getStringExtra("SID") + " " + i.getStringExtra("id"));
		Paycancermain pc = open(Paycancermain.class, i);
		pc.visago(null);
		// The lookup runs in the background; the test waits until a dialog with a message is up
		// and the progress dialog is gone.
		await(() -> shadowOf(dialog()).getMessage() != null && !pc.progressBar.isShowing());
		// The refund equals the 1490 fare, shown with a thousands separator.
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("退回帳戶金額：1,490"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming cancels on the site, marks the row 取消退刷 with a refund date in column 14,
		// drops the id from AppServer's records and moves on to History.
		assertEquals("取消", HsrSite.status(no));
		assertEquals("取消退刷", record(h)[5]);
		assertTrue(record(h)[14].startsWith("退票日 - "));
		assertTrue(AppServer.records().toString().indexOf(id) < 0);
		assertEquals(History.class.getName(), next(pc).getComponent().getClassName());
	}

	@Test
	public void payOnTheSiteLoadsTheBookingsPage() {
		History h = booked();
		choose(h, 1);
		Intent i = next(h);
		Hsr_pay pay = open(Hsr_pay.class, i);
		String url = shadowOf(pay.wv).getLastLoadedUrl();
		// Hsr_pay loads the site's booking details page in its WebView and sends a JSESSIONID
		// cookie with it.
		assertTrue(url, url.startsWith("https://irs.thsrc.com.tw/IMINT/?wicket:interface=:4:HistoryDetails"));
		assertTrue(shadowOf(pay.wv).getLastAdditionalHttpHeaders().get("Cookie").contains("JSESSIONID="));
		// TestCode is opened with an empty intent and still loads a page of the same site.
		TestCode t = open(TestCode.class, new Intent());
		assertTrue(shadowOf(t.webView).getLastLoadedUrl().startsWith("https://irs.thsrc.com.tw/IMINT/?wicket:interface="));
		// With the site out of reach, both screens close with the error.
		HsrSite.setDown(true);
		// The same intent i is reused, so only the site being down differs from the first open.
		assertTrue(open(Hsr_pay.class, i).isFinishing());
		assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());
		assertTrue(open(TestCode.class, new Intent()).isFinishing());
	}

	/** Taps Paycancermain's button and waits for the refund amount's lookup to end. */
	private static void lookUpRefund(Paycancermain pc) {
		pc.visago(null);
		await(() -> !pc.progressBar.isShowing());
	}

	@Test
	public void aRefundThatCannotGoThroughSaysSoAndCancelsNothing() {
		History h = booked();
		String id = record(h)[0];
		new Hsrhistory(h).writepay(id, "已付款", "網站", 1);
		// Opens Paycancermain directly with the extras History gives, so that each failure can be
		// set up on the site before the lookup.
		Paycancermain pc = open(Paycancermain.class, new Intent().putExtra("pay", "1490").putExtra("tno", no)
				.putExtra("SID", SID).putExtra("id", id));
		HsrSite.setDown(true);
		lookUpRefund(pc);
		assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());
		// After a network failure the progress dialog is still the latest dialog, so no
		// confirmation was shown.
		assertEquals(pc.progressBar, dialog());
		HsrSite.setDown(false);
		HsrSite.setStatus(no, "取消");
		lookUpRefund(pc);
		// A booking the site already holds as cancelled is reported as not found.
		assertEquals("查無此筆記錄", ShadowToast.getTextOfLatestToast());
		assertEquals(pc.progressBar, dialog());
		HsrSite.setStatus(no, "已付款");
		lookUpRefund(pc);
		// The lookup passed while the booking was paid; turning it unpaid before confirming makes
		// the cancel-and-refund step fail. The result is a failure toast, no next screen and a
		// local row still marked paid.
		HsrSite.setStatus(no, "未付款");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("取消訂位及退款失敗", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(pc).getNextStartedActivity());
		assertEquals("已付款", record(h)[5]);
	}
}

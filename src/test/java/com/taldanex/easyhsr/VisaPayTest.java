/*
 * Pays a booked record by card through InputPW and the VisaPay screen it starts for a result, then
 * checks the local record and the site status. payResult carries the result round trip by hand: it
 * builds VisaPay from the started intent, waits for it to finish and hands its result code and
 * intent back to InputPW.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.HsrSite;

public class VisaPayTest extends AppTest {
	/** InputPW for a booked record, opened as History opens it. */
	private InputPW inputPW() {
		Favlist f = favourite(5);
		book(f);
		return open(InputPW.class, new Intent().putExtra("aID", record(f)[0]).putExtra("msg", ""));
	}

	/** Runs the VisaPay that InputPW started and hands its result back. */
	private static void payResult(InputPW p) {
		Intent i = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(VisaPay.class.getName(), i.getComponent().getClassName());
		VisaPay v = open(VisaPay.class, i);
		await(v::isFinishing);
		shadowOf(p).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
	}

	private static void typeCard(InputPW p, String card) {
		// Splits the 16 digits over four fields, so 4111111111111111 gives 4111, 1111, 1111 and
		// 1111; month 12 and year 30 follow.
		type(p, R.id.editText2, card.substring(0, 4));
		type(p, R.id.editText3, card.substring(4, 8));
		type(p, R.id.editText4, card.substring(8, 12));
		type(p, R.id.editText5, card.substring(12));
		type(p, R.id.editText6, "12");
		type(p, R.id.editText1, "30");
	}

	private void assertPaid(InputPW p) {
		String[] r = record(p);
		// Column 5 is the status, 12 the payment way and 14 the payment date, which must be today.
		// The site must hold the booking number from column 6 as paid, and InputPW must move on to
		// History.
		assertEquals("已付款 信用卡 刷卡日 - " + new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
				r[5] + " " + r[12] + " " + r[14]);
		assertEquals("已付款", HsrSite.status(r[6]));
		assertEquals(History.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTypedCardPays() {
		InputPW p = inputPW();
		typeCard(p, "4111111111111111");
		p.sendgo2(null);
		payResult(p);
		assertPaid(p);
	}

	@Test
	public void aRefusedCardShowsTheSitesMessage() {
		InputPW p = inputPW();
		// Only the last digit differs from the card that pays; the site's refusal text shows in
		// resmsg, and the record stays unpaid.
		typeCard(p, "4111111111111112");
		p.sendgo2(null);
		payResult(p);
		assertEquals("信用卡卡號錯誤", ((TextView) p.findViewById(R.id.resmsg)).getText().toString());
		assertEquals("未付款", record(p)[5]);
	}

	@Test
	public void theStoredCardPaysWithItsLastFourDigits() {
		InputPW p = inputPW();
		type(p, R.id.pe, "1111");
		p.sendgo1(null);
		payResult(p);
		assertPaid(p);
	}

	@Test
	public void incompleteCardDataIsRefused() {
		// Uses a record id with no booking, since every case here is refused before VisaPay
		// starts.
		InputPW p = open(InputPW.class, new Intent().putExtra("aID", "1").putExtra("msg", ""));
		// With no base data there is no stored card, so sendgo1 reports incomplete card data.
		p.sendgo1(null);
		assertEquals("信用卡資料不完整", ShadowToast.getTextOfLatestToast());
		setBase("411111111111", "12", "30");
		type(p, R.id.pe, "111");
		p.sendgo1(null);
		// Three digits are too few for the stored card's last four.
		assertEquals("不足4碼", ShadowToast.getTextOfLatestToast());
		type(p, R.id.editText2, "4111");
		p.sendgo2(null);
		// sendgo2 with only the first group typed fails the format check.
		assertEquals("信用卡格式錯誤!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((Activity) p).getNextStartedActivityForResult());
	}
}

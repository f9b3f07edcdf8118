/*
 * Checks Main's first start and the app's database helpers directly, without the screens that use
 * them. The first tests read Main's buttons through startScreen and the extras it puts in their
 * intents. The rest call Base_DB, DB, Hsr_off_DB, Hsrhistory and SPEDATE_DB with fixed inputs and
 * read back what they wrote. A fresh helper is made for most calls, so reads go to the stored
 * tables rather than to one object's state.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class StartTest extends AppTest {
	/**
	 * Same pattern as the allcdate and birdday extras, so a formatted Calendar can be compared
	 * with them as strings.
	 */
	private static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy/MM/dd");

	@Test
	public void firstStartPutsTheDatabasesAndEachButtonOpensItsScreen() {
		for (String n : DATABASES)
			assertTrue(n, main.getDatabasePath(n + ".sqlite").exists());
		// Parallel arrays: buttons[i] must open screens[i]; opening each one also checks that the
		// screen starts from the intent Main made.
		int[] buttons = { R.id.mbutton1, R.id.mbutton3, R.id.mbutton4, R.id.mbutton5, R.id.mButton01 };
		Class<?>[] screens = { Searchcar.class, History.class, restore.class, Basesetup.class, QR.class };
		for (int i = 0; i < buttons.length; i++) {
			Intent intent = startScreen(buttons[i], day(0));
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			open(screens[i].asSubclass(android.app.Activity.class), intent);
		}
		QR qr = open(QR.class, new Intent());
		qr.findViewById(R.id.qrbutton1).performClick();
		Intent view = shadowOf(qr).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// QR's button opens the railway's web site through ACTION_VIEW.
		assertTrue(view.getDataString().contains("thsrc.com.tw"));
	}

	@Test
	public void favlistGetsTheDateAndWhetherItIsBookable() {
		Bundle b = startScreen(R.id.mbutton2, day(3)).getExtras();
		assertEquals(YMD.format(day(3).getTime()), b.getString("allcdate"));
		// Three days ahead gives dayeff 3, a birdday 27 days from today and favn 1; yesterday and
		// 28 days ahead both give favn 0.
		assertEquals(3, b.getInt("dayeff"));
		assertEquals(YMD.format(day(27).getTime()), b.getString("birdday"));
		assertEquals(1, b.getInt("favn"));
		assertTrue(b.getBoolean("SERVER"));
		assertEquals(0, startScreen(R.id.mbutton2, day(-1)).getExtras().getInt("favn"));
		assertEquals(0, startScreen(R.id.mbutton2, day(28)).getExtras().getInt("favn"));
	}

	@Test
	public void baseDataIsSavedAndReadBack() {
		setBase("411111111111", "12", "30");
		Base_DB bdb = new Base_DB(main);
		Cursor c = bdb.getdata();
		c.moveToFirst();
		assertEquals(TEL, c.getString(0));
		assertEquals(SID, c.getString(7));
		assertEquals("1", c.getString(3));
		assertEquals("12/30", c.getString(4));
		// The card number is not stored as typed; getvisa rebuilds it from column 1 with column 6.
		assertNotEquals("411111111111", c.getString(1));
		assertEquals("411111111111", bdb.getvisa(c.getString(1), c.getString(6)));
		c.close();
	}

	@Test
	public void paymentAndRefundScreensOpenWithTheirExtras() {
		Intent pw = new Intent().putExtra("aID", "1").putExtra("msg", "m");
		assertFalse(open(InputPW.class, pw).isFinishing());
		Intent pc = new Intent().putExtra("pay", "1490").putExtra("tno", "1").putExtra("SID", SID).putExtra("id", "1");
		assertFalse(open(Paycancermain.class, pc).isFinishing());
	}

	@Test
	public void timetableQueriesRunOnTheShippedFile() {
		DB db = new DB(main);
		Cursor c = db.getdetil("1", "8", 603, 0);
		c.moveToFirst();
		// Train 603 from station 1 to 8 leaves 06:30 and arrives 08:30.
		assertEquals("06:30-08:30", c.getString(0) + "-" + c.getString(1));
		c.close();
		c = db.getshowallstation("8", "1", 602, 1);
		assertEquals(1, c.getCount());
		c.close();
		c = db.getcarno("3", "6", 0);
		// Seven rows come back for stations 3 to 6.
		assertEquals(7, c.getCount());
		c.close();
		// The letter Z chooses the timetable, the same letter SPEDATE_DB gives below.
		c = db.getdetiltab("8", "1", 602, "Z");
		c.moveToFirst();
		assertEquals("06:00", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void discountTableWritesAndReads() {
		new Hsr_off_DB(main).write_eb("603", 65, "06:30", "08:30");
		// A second write for the same train replaces the first, so 603 then reads 8;06:30;08:31.
		new Hsr_off_DB(main).write_eb("603", 8, "06:30", "08:31");
		// write_eb_2 splits records on @ and fields on _, so this adds two rows and the table
		// holds three.
		new Hsr_off_DB(main).write_eb_2("105_7_07:00_08:44@607_9_07:30_09:30");
		assertEquals("8;06:30;08:31", new Hsr_off_DB(main).get_offstr("603"));
		// An unknown train gives -1.
		assertEquals(-1, new Hsr_off_DB(main).get_off("999"));
		assertEquals(3, new Hsr_off_DB(main).get_eb_data().getCount());
		new Hsr_off_DB(main).write_temp("901", "10:00", "11:00", "n", "n1");
		new Hsr_off_DB(main).write_temp_2("902_09:00_10:00_n_n1");
		// 902 comes back first. write_eb2temp moves 901's departure to 10:05 but leaves n1 in
		// column 4, though x was passed.
		new Hsr_off_DB(main).write_eb2temp("901", "10:05", "11:05", "n", "x");
		Cursor c = new Hsr_off_DB(main).get_newshow_data();
		c.moveToFirst();
		assertEquals("902", c.getString(0));
		c.moveToNext();
		assertEquals("10:05 n1", c.getString(1) + " " + c.getString(4));
		c.close();
		new Hsr_off_DB(main).clear_db();
		assertEquals(0, new Hsr_off_DB(main).get_eb_data().getCount());
		// A bad record saves nothing, and the table stays writable.
		try {
			// A non-numeric field throws NumberFormatException; a record with too few fields
			// throws ArrayIndexOutOfBoundsException.
			new Hsr_off_DB(main).write_eb_2("105_x_07:00_08:44");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			new Hsr_off_DB(main).write_temp_2("901_10:00");
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		new Hsr_off_DB(main).write_eb("603", 65, "06:30", "08:30");
		assertEquals("65;06:30;08:30", new Hsr_off_DB(main).get_offstr("603"));
	}

	@Test
	public void historyWritersPlaceTheirColumns() {
		// Most writers are keyed by record id 1 or 2; write_cancer_visa is keyed by the booking
		// number that writeID gave record 1.
		new Hsrhistory(main).writehsr("1", "2026/12/20", "台北", "左營", 2, "603", "06:30", "08:30");
		new Hsrhistory(main).writehsrmeet("2", "2026/12/21", "台北", "台中", 1, "105", "07:00", "07:53");
		new Hsrhistory(main).writeID("1", "05213478", 1);
		new Hsrhistory(main).writedl("1", "2026/12/17", 1);
		new Hsrhistory(main).writemoney("1", "2980");
		new Hsrhistory(main).writepay("1", "已付款", "信用卡", 1);
		new Hsrhistory(main).write_cancer_visa("2026/12/16", "05213478");
		new Hsrhistory(main).writeres2("2", "700", "05213479", "未付款", "sm", "atm", "dl", "07:01", "07:54");
		new Hsrhistory(main).writeswitch(3, "2", "05213480", 1);
		String[] r = record(main);
		// Columns by index: 0 id, 1 date, 2 and 3 stations, 4 tickets, 5 status, 6 booking number,
		// 7 train, 8 and 9 times, 11 fare, 12 payment way, 14 refund date.
		assertEquals("1 2026/12/20 台北 左營 2 已付款 05213478 603 06:30 08:30 2980 信用卡 退票日 - 2026/12/16 1",
				r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4] + " " + r[5] + " " + r[6] + " " + r[7]
						+ " " + r[8] + " " + r[9] + " " + r[11] + " " + r[12] + " " + r[14] + " " + r[16]);
		assertEquals("05213478", new Hsrhistory(main).gettno("1"));
		assertEquals(0, new Hsrhistory(main).getokzore().getCount());
		Cursor c = new Hsrhistory(main).getdetal("2");
		c.moveToFirst();
		// writeswitch(3, ...) overrides the status and booking number that writeres2 gave record
		// 2.
		assertEquals("訂位取消 05213480 07:01", c.getString(5) + " " + c.getString(6) + " " + c.getString(8));
		c.close();
		// rethavechkid gives 1 for record 2 before deldata and 0 after it.
		assertEquals(1, new Hsrhistory(main).rethavechkid("2"));
		new Hsrhistory(main).deldata("2");
		assertEquals(0, new Hsrhistory(main).rethavechkid("2"));
	}

	@Test
	public void specialDatesPickTheirTimetable() {
		SPEDATE_DB s = new SPEDATE_DB(main);
		Cursor c = s.getspedate();
		c.moveToFirst();
		assertEquals("1/1", c.getString(2));
		c.close();
		// Both days map to timetable Z.
		assertEquals("Z", s.getspedatetab("10/10"));
		assertEquals("Z", s.getspedatetab("12/24"));
		s.close();
	}
}

/*
 * Covers searching trains, from Searchcar through Searchcar_list to Searchcar_casrno's train list
 * and on to Favlist, using the timetable databases that ship with the app. Tests either walk the
 * screens by their buttons and the intents each one starts, or open a later screen straight from
 * searchIntent's extras. Train buttons carry their train number as view id, which train() relies
 * on. Dialogs, toasts and button colours hold the results checked.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

	private static Intent searchIntent(String ff, String aa, String week) {
		// Extras as the screens pass them: start and arrival station codes, the weekday as one
		// Chinese character, and a fixed month/day.
		return new Intent().putExtra("ffs", ff).putExtra("aas", aa).putExtra("week1", week).putExtra("cdate", "12/21");
	}

	private static Button train(Searchcar_casrno s, int no) {
		// Works only because each train button's id is its train number, as findViewById(603)
		// shows.
		return (Button) s.findViewById(no);
	}

	@Test
	public void searchStoresAFavouriteThatFavlistListsAndDeletes() {
		Calendar monday = day(1);
		// Steps forward from tomorrow to the next Monday, so the weekday extra must be 一.
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			monday.add(Calendar.DAY_OF_MONTH, 1);
		Searchcar sc = open(Searchcar.class, startScreen(R.id.mbutton1, day(0)));
		((DatePicker) sc.findViewById(R.id.scdatePicker1)).updateDate(monday.get(Calendar.YEAR),
				monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH));
		sc.findViewById(R.id.scbutton1).performClick();
		Intent toList = next(sc);
		assertEquals("一", toList.getStringExtra("week1"));
		Searchcar_list list = open(Searchcar_list.class, toList);
		list.findViewById(R.id.sclbutton11).performClick();
		Searchcar_casrno s = open(Searchcar_casrno.class, shadowOf(list).getNextStartedActivity());
		LinearLayout trains = (LinearLayout) s.findViewById(R.id.scncarnolinearLayout);
		// Sixteen trains run between these stations. The button text lines up number, departure,
		// arrival and duration: 105 leaves 07:00, arrives 08:44 and takes 01:44.
		assertEquals(16, trains.getChildCount());
		assertTrue(((Button) trains.getChildAt(0)).getText().toString().startsWith("  601   -06:00-       08:00        -02:00-"));
		assertTrue(((Button) trains.getChildAt(2)).getText().toString().startsWith("  105   -07:00-       08:44        -01:44-"));
		assertEquals("  129", ((Button) trains.getChildAt(15)).getText().toString().substring(0, 5));

		train(s, 603).performClick();
		AlertDialog d = dialog();
		String stops = ((TextView) d.findViewById(R.id.carinfo1)).getText().toString();
		// The stop list marks the boarding station with ※ and gives each stop's time; the fare
		// line shows 1490 full fare and 745 for the reduced ticket.
		assertTrue(stops, stops.contains("台北      06:30  ※") && stops.contains("台中      07:31  \n"));
		assertTrue(((TextView) d.findViewById(R.id.carinfo2)).getText().toString().startsWith("對號-全票1490 優惠票745"));
		// The positive button adds the train to the favourites.
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("已加入最愛車次", ShadowToast.getTextOfLatestToast());

		Favlist fav = open(Favlist.class, startScreen(R.id.mbutton2, monday));
		LinearLayout favs = (LinearLayout) fav.findViewById(R.id.flinearLayout1);
		assertEquals(1, favs.getChildCount());
		assertEquals("台北 到  左營\n車次   603     發車 06:30 抵達 08:30", ((Button) favs.getChildAt(0)).getText().toString());
		favs.getChildAt(0).performLongClick();
		// The long click opens a dialog whose negative button deletes. That empties Fav_DB, and
		// with no favourite left Favlist closes with a no-data toast.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, new Fav_DB(main).getdata().getCount());
		assertTrue(fav.isFinishing());
		assertEquals("無車次資料", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDayStillBeingTypedIntoThePickerGivesItsOwnWeekday() {
		Searchcar sc = open(Searchcar.class, startScreen(R.id.mbutton1, day(0)));
		Calendar typed = day(0);
		// Picks a neighbouring day in the same month: the next one up to the 27th, else the
		// previous one, so the 28th gives 27.
		typed.add(Calendar.DAY_OF_MONTH, typed.get(Calendar.DAY_OF_MONTH) < 28 ? 1 : -1);
		Resources android = Resources.getSystem();
		// Reaches the EditText inside the day NumberPicker through the platform's internal ids, to
		// type as a user would.
		EditText input = (EditText) sc.findViewById(R.id.scdatePicker1).findViewById(android.getIdentifier("day", "id", "android"))
				.findViewById(android.getIdentifier("numberpicker_input", "id", "android"));
		input.requestFocus();
		// The text is typed with focus held and never committed, so the search must read the day
		// still being edited.
		input.setText(String.valueOf(typed.get(Calendar.DAY_OF_MONTH)));
		sc.findViewById(R.id.scbutton1).performClick();
		Intent toList = next(sc);
		// Calendar.MONTH counts from 0, so December's 11 becomes 12 in cdate.
		assertEquals((typed.get(Calendar.MONTH) + 1) + "/" + typed.get(Calendar.DAY_OF_MONTH), toList.getStringExtra("cdate"));
		// DAY_OF_WEEK runs from Sunday = 1, so subtracting 1 indexes the string: Monday = 2 gives
		// 一.
		assertEquals(String.valueOf("日一二三四五六".charAt(typed.get(Calendar.DAY_OF_WEEK) - 1)), toList.getStringExtra("week1"));
	}

	@Test
	public void aTrainMissingFromASpecialDatesTableIsReported() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("spedb.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Adds a special-date row for the date that searchIntent passes.
		db.execSQL("insert into SPEDATEDB values(?,?,?);", new Object[] { "7", "Y", "12/21" });
		db.close();
		db = SQLiteDatabase.openDatabase(main.getDatabasePath("hsrcarno.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// where 0 copies ZS's columns but no rows, so YS holds no trains and looking up 603 in it
		// fails.
		db.execSQL("create table YS as select * from ZS where 0;");
		db.close();
		Searchcar_casrno s = open(Searchcar_casrno.class, searchIntent("1", "8", "一"));
		train(s, 603).performClick();
		assertEquals("很抱歉，資料庫無此資料", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trainsNotRunningOnThePickedWeekdayAreRed() {
		Searchcar_casrno s = open(Searchcar_casrno.class, searchIntent("1", "8", "六"));
		// On Saturday 105 is drawn in 0xffb22222, while 1225 and 601 keep 0xff4b0082.
		assertEquals(0xffb22222, train(s, 105).getCurrentTextColor());
		assertEquals(0xff4b0082, train(s, 1225).getCurrentTextColor());
		assertEquals(0xff4b0082, train(s, 601).getCurrentTextColor());
	}

	@Test
	public void showcarByNumberAndItsErrors() {
		Searchcar_casrno s = open(Searchcar_casrno.class, searchIntent("8", "5", "一"));
		s.findViewById(R.id.scnbutcarno).performClick();
		// An empty number field is refused with a toast before any lookup.
		assertEquals("無查詢車次號碼", ShadowToast.getTextOfLatestToast());
		type(s, R.id.scninputcarno, "9999");
		s.findViewById(R.id.scnbutcarno).performClick();
		// An unknown train number gives the missing-data toast.
		assertEquals("很抱歉，資料庫無此資料", ShadowToast.getTextOfLatestToast());
		type(s, R.id.scninputcarno, "110");
		s.findViewById(R.id.scnbutcarno).performClick();
		String msg = shadowOf(dialog()).getMessage().toString();
		// Train 110 runs daily; its dialog lists stops with ※ marks and a 790/395 fare.
		assertTrue(msg, msg.contains("左營      08:00  ※") && msg.contains("台中      08:51  ※") && msg.contains("每天行駛"));
		assertTrue(msg, msg.contains("對號-全票790 優惠票395"));
	}

	@Test
	public void sameStationTwiceAndNoFavouritesAreRefused() {
		Searchcar_list list = open(Searchcar_list.class, searchIntent("3", "3", "一"));
		list.findViewById(R.id.sclbutton11).performClick();
		// The same start and arrival station is refused with a toast asking for another place.
		assertEquals("請變更地點", ShadowToast.getTextOfLatestToast());
		Favlist fav = open(Favlist.class, startScreen(R.id.mbutton2, day(1)));
		// With no favourite stored, Favlist finishes at once.
		assertTrue(fav.isFinishing());
		assertEquals("無車次資料", ShadowToast.getTextOfLatestToast());
	}
}

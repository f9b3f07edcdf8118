/*
 * Serves as the shared base for the app's Robolectric tests. Each test starts on a fresh install
 * with the site and server stubs running and Main created, so copydb has already placed the
 * databases. The helpers drive screens the way a user would. await pumps the main looper while the
 * app's worker threads talk to the stubs, because their results arrive through Handler posts.
 * favourite builds on setBase and startScreen, and book builds on passcode.
 */
package com.taldanex.easyhsr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.AppServer;
import stub.HsrSite;

/** A fresh install: the site's and the app's server stand-ins run, and the start screen has run once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String SID = "B123456780", TEL = "0933123456";
	static final String[] DATABASES = { "base", "fav", "hsrcarno", "hsreb", "hsrhistory", "spedb" };
	static final String SERVER = System.getProperty("easyhsr.server_IP"), NETWORK = "高鐵連結失敗或異常中斷";
	Main main;

	@Before
	public void install() {
		// Sets back the value read when the class loaded. System.setProperty throws on a null
		// value, so the property must be defined when the tests run.
		System.setProperty("easyhsr.server_IP", SERVER);
		// The stub switches are reset before start, so a test that turns them on does not affect
		// the next test.
		HsrSite.setDown(false);
		HsrSite.setNoRedirect(false);
		HsrSite.start();
		AppServer.start();
		// setup drives the activity through create and resume, so copydb has run before any test
		// body.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	static void idle() {
		// Runs every task posted to the main looper, such as Handler posts from the app's threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void await(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 30000;
		try {
			// The limit is 30 seconds of wall-clock time, checked after each pump.
			while (!done.call()) {
				idle();
				if (System.currentTimeMillis() > end)
					fail("timed out");
				// The short sleep gives the worker threads time between checks.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// fail throws an AssertionError, which is an Error and passes through unchanged. Only
			// exceptions from the condition or from sleep are wrapped here.
			throw new AssertionError(e);
		}
		// One more pump after the condition holds, so work posted right after it also runs.
		idle();
	}

	/** The next screen an activity started, waiting for it. */
	static Intent next(final Activity a) {
		// peek leaves the intent queued and get then removes it, so a second call waits for a
		// later start.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static AlertDialog dialog() {
		// Returns the latest dialog shown anywhere, or null if none has been shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog's button; its listener runs through the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static Calendar day(int ahead) {
		Calendar c = Calendar.getInstance();
		// Shifts today by whole days and keeps the time of day. Negative values give past days.
		c.add(Calendar.DAY_OF_MONTH, ahead);
		return c;
	}

	/** Picks the travel date on the start screen and opens Favlist or History through it. */
	Intent startScreen(int button, Calendar date) {
		((DatePicker) main.findViewById(R.id.hsradatePicker1)).updateDate(date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The click runs Main.go, which queries the site stub on a thread, so next waits for the
		// posted startActivity.
		main.findViewById(button).performClick();
		return next(main);
	}

	/** Base data entered on the base-data screen. */
	void setBase(String card12, String mm, String yy) {
		Basesetup b = open(Basesetup.class, new Intent());
		type(b, R.id.bstel, TEL);
		type(b, R.id.sid, SID);
		// card12 is split 4, 4 and the rest across the three fields, and Basesetup joins them
		// back. It needs at least 8 characters.
		type(b, R.id.bsc1, card12.substring(0, 4));
		type(b, R.id.bsc2, card12.substring(4, 8));
		type(b, R.id.bsc3, card12.substring(8));
		type(b, R.id.bsym1, mm);
		type(b, R.id.bsym2, yy);
		// savebase writes on the click itself, so the row is stored by the time this returns.
		b.findViewById(R.id.bsbutton1).performClick();
	}

	/** Taps the first favourite and waits for the passcode dialog that shows the site's captcha. */
	static AlertDialog passcode(Favlist f) {
		// Compared by identity, so a dialog left over from an earlier step does not count.
		final AlertDialog before = dialog();
		((LinearLayout) f.findViewById(R.id.flinearLayout1)).getChildAt(0).performClick();
		await(() -> dialog() != before && dialog().findViewById(R.id.passe) != null);
		return dialog();
	}

	/** Favourite train 603 台北→左營, opened in Favlist for a date some days ahead, base data set. */
	Favlist favourite(int ahead) {
		setBase("411111111111", "12", "30");
		// Written straight into fav so that Favlist lists it as its first child.
		new Fav_DB(main).writefav("18603", 1, 8, 0, "603", "06:30", "08:30");
		return open(Favlist.class, startScreen(R.id.mbutton2, day(ahead)));
	}

	/** Books the favourite with the captcha's code, as a user would, and waits for the booking's dialog. */
	static void book(Favlist f) {
		AlertDialog d = passcode(f);
		((EditText) d.findViewById(R.id.passe)).setText(HsrSite.captcha());
		// The neutral button submits the code.
		press(d, AlertDialog.BUTTON_NEUTRAL);
		await(() -> dialog().findViewById(R.id.msg1_501) != null);
	}

	/** The only record of hsrhistory, as History reads it. */
	static String[] record(Activity a) {
		// Uses getdata(1), as History.listrec does. Returns null when there is no record, and
		// reads only the first row.
		Cursor c = new Hsrhistory(a).getdata(1);
		if (!c.moveToFirst())
			return null;
		String[] r = new String[c.getColumnCount()];
		for (int i = 0; i < r.length; i++)
			r[i] = c.getString(i);
		c.close();
		return r;
	}
}

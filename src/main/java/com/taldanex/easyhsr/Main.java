/*
 * Serves as the entry screen. On first start it copies the bundled databases into place, sets the
 * travel-date picker to today, and offers buttons, bound from the layout, that open the other
 * screens. History and Favlist are opened through go. go works out how many days the picked date
 * lies from today, fetches the site's last bookable date on a worker thread, and passes both to
 * the screen as intent extras.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// 主畫面：首次啟動時放置資料庫，選擇乘車日期，開啟各功能
public class Main extends Activity {
	/**
	 * db_names and db_raws are parallel arrays: index i names a file and its raw resource, so both
	 * must change together.
	 */
	private static final String[] db_names = { "base", "fav", "hsrcarno", "hsreb", "hsrhistory", "spedb" };
	private static final int[] db_raws = { R.raw.base, R.raw.fav, R.raw.hsrcarno, R.raw.hsreb, R.raw.hsrhistory, R.raw.spedb };
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any helper is opened, so the files exist when Base_DB and the other helpers
		// open them.
		copydb();
		setContentView(R.layout.main);
		Calendar today = Calendar.getInstance();
		((DatePicker) findViewById(R.id.hsradatePicker1)).updateDate(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	// Each helper opens NAME.sqlite and creates no tables, so the shipped file is copied once.
	private void copydb() {
		byte[] buf = new byte[8192];
		for (int i = 0; i < db_names.length; i++) {
			File f = getDatabasePath(db_names[i] + ".sqlite");
			// An existing file is never overwritten, so data the user saved survives later starts.
			if (f.exists())
				continue;
			f.getParentFile().mkdirs();
			try {
				InputStream in = getResources().openRawResource(db_raws[i]);
				FileOutputStream out = new FileOutputStream(f);
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				// A failed copy is only logged, and the loop goes on with the next database.
				Log.e("Main", "copy " + db_names[i], e);
			}
		}
	}

	public void call_search(View v) {
		startActivity(new Intent(this, Searchcar.class));
	}

	public void call_restore(View v) {
		startActivity(new Intent(this, restore.class));
	}

	public void call_base(View v) {
		startActivity(new Intent(this, Basesetup.class));
	}

	public void call_qr(View v) {
		startActivity(new Intent(this, QR.class));
	}

	public void call_history(View v) {
		go(History.class);
	}

	public void call_fav(View v) {
		go(Favlist.class);
	}

	/**
	 * Reads the site's last bookable date (and for Favlist whether the app's server answers) off
	 * the UI thread, then opens the screen with the extras it reads.
	 */
	private void go(final Class<?> screen) {
		DatePicker dp = (DatePicker) findViewById(R.id.hsradatePicker1);
		Calendar pick = Calendar.getInstance();
		// Both calendars are set to midnight, but their milliseconds are left as they were, so the
		// difference is rounded below.
		pick.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Rounding absorbs stray milliseconds and a 23- or 25-hour day. For example, a span of
		// 4.96 days rounds to 5, and yesterday gives -1.
		final int dayeff = Math.round((pick.getTimeInMillis() - today.getTimeInMillis()) / 86400000f);
		final String allcdate = new SimpleDateFormat("yyyy/MM/dd").format(pick.getTime());
		// Activities hold a Handler, so these are made here on the UI thread; only their checks run below.
		final InputPW site = new InputPW();
		final Favlist check = new Favlist();
		new Thread() {
			public void run() {
				final String birdday = site.gethsrbirdday();
				// The server check runs only for Favlist, so History always receives false.
				final boolean server = screen == Favlist.class && check.haveInternet();
				handler.post(new Runnable() {
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("birdday", birdday);
						bundle.putString("allcdate", allcdate);
						bundle.putInt("dayeff", dayeff);
						// favn is 1 only for today or later, up to the last bookable date. The
						// zero-padded yyyy/MM/dd strings compare in date order, for example 0309
						// before 0310.
						bundle.putInt("favn", dayeff >= 0 && allcdate.compareTo(birdday) <= 0 ? 1 : 0);
						bundle.putBoolean("SERVER", server);
						Intent intent = new Intent(Main.this, screen);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}.start();
	}
}

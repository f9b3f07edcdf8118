/*
 * Lists the high-speed trains between the departure and arrival stations passed in the launching
 * intent, one button per train. Tapping a train shows its stop times and fares in a dialog, where
 * it can be saved as a favorite. onCreate calls findviews, getffaa, getspedate and runcarno in
 * that order: the text views must exist before getffaa labels them, godate must be read before
 * getspedate looks it up, and tab must be set before runcarno tests it. Fields such as carno and
 * carcolor are scratch state that one method sets and a later one reads. An ad banner sized to the
 * screen width spins once each time an ad arrives.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;
import com.vpon.adon.android.VponDestroy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Searchcar_casrno extends Activity implements View.OnClickListener {

	Thread thread;
	ProgressDialog myDialog = null;
	Bundle bundles = new Bundle();

	private EditText et1;
	private String departStationCode;
	private String arriveStationCode;
	private String weekRule;

	/**
	 * Number of the train being handled; onClick and showcar set it before building the dialog,
	 * and the favorite button and savefav read it afterwards.
	 */
	private String carno;
	private String carfft;
	private String caraat;

	/**
	 * Set by runcarno for each train just before showtext reads it to pick the button's text
	 * color.
	 */
	private int carcolor = 1;
	/**
	 * Timetable table code that getspedate looks up for godate; runcarno compares it with "Z", and
	 * the detail and favorite queries pass it on.
	 */
	private String tab;

	/**
	 * Chooses the weekday-rule wording (0) or the date-specific wording (1) for the note and
	 * detail texts.
	 */
	private int spedatest = 0;
	private String godate = "";

	private TextView aatext;
	private TextView fftext;

	private String carnoteshow = "";

	DB mydb;

	// ADON
	private LinearLayout adonContainerView;
	private AdView adView;
	// ADON KEY
	private String adOnKey = "YOUR_ADON_LICENSE_KEY";

	/**
	 * Station names indexed by station code, 1 to 8 from Taipei south to Zuoying; index 0 is the
	 * label for no station.
	 */
	private String[] station = { "無", "台北", "板橋", "桃園", "新竹", "台中", "嘉義",
			"台南", "左營" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.searchcar_carno_ui);

		bundles.putInt("key", 0);

		findviews();
		getffaa();
		getspedate();

		runcarno();

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// The banner keeps a 20:3 ratio in three sizes: screens up to 320 pixels wide get 320x48,
		// 321 to 480 get 480x72, and wider ones get 720x108. A 400-pixel screen therefore gets
		// 480x72.
		int adwidth = 720;
		int adheight = 108;
		if (dm.widthPixels < 321) {
			adwidth = 320;
			adheight = 48;
		} else if (dm.widthPixels > 320 && dm.widthPixels < 481) {
			adwidth = 480;
			adheight = 72;
		}

		adonContainerView = (LinearLayout) findViewById(R.id.vpon333);

		adView = new AdView(this, adwidth, adheight);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		adonContainerView.addView(adView, rl);
		boolean autoRefreshAd = true;
		// The third argument turns on automatic refresh, so the listener below can be called more
		// than once.
		adView.setLicenseKey(adOnKey, AdOnPlatform.TW, autoRefreshAd);

		AdListener adListener = new AdListener() {

			@Override
			public void onRecevieAd(AdView view) {
				Log.i("AdOn", "OnRecevieAd");

				// Spins the newly received banner from 0 to 360 degrees.
				rotationHoriztion(0, 360, view);

			}

			@Override
			public void onFailedToRecevieAd(AdView view) {
				Log.i("AdOn", "OnFailesToRecevieAd");

			}

		};

		adView.setAdListener(adListener);

	}

	/**
	 * Adds one button per train from the departure station to the arrival station, in cursor
	 * order. dir is the difference of the two codes, so equal codes list nothing. Each row
	 * supplies the number, departure and arrival times, a running note used for matching and a
	 * note used for display.
	 */
	private void runcarno() {

		int dir = Integer.parseInt(departStationCode)
				- Integer.parseInt(arriveStationCode);

		if (dir != 0) {

			Cursor cursor;
			Date datea = null;
			Date datef = null;

			if (tab.equals("Z")) {

				Log.e("TAB", "基本車次");
				spedatest = 0;
			} else {
				Log.e("TAB", "特殊車次");
				spedatest = 1;
			}
			// 特殊日一律用0
			spedatest = 0;

			mydb = new DB(this);

			// The list always reads table "Z", whatever tab holds, while the detail and favorite
			// queries pass tab.
			cursor = mydb.getcartabno(departStationCode, arriveStationCode, "Z");

			int count = cursor.getCount();
			cursor.moveToFirst();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

			for (int i = 0; i < count; i++) {

				carno = cursor.getString(0);
				carfft = cursor.getString(1);
				caraat = cursor.getString(2);
				try {
					datea = sdf.parse(caraat);
					datef = sdf.parse(carfft);

				} catch (ParseException e) {

				}

				// The difference is in milliseconds. Dividing by 60000 gives whole minutes, split
				// into hours and the leftover minutes. For 08:00 to 09:35, tt is 95, which shows as
				// "01:35".
				long ttime = datea.getTime() - datef.getTime();
				long tt = (ttime / 60000);
				long hours = (tt / 60);
				long minutes = (tt % 60);
				final String hourstr = String.format("%02d", hours);
				final String minutestr = String.format("%02d", minutes);
				String carnote = cursor.getString(3);
				carnoteshow = cursor.getString(4);
				String te = "";
				String carnotestr = "";

				// A null note or a single space means no running restriction: the display note is
				// shown unchanged and carcolor is 1.
				if (carnote != null && !carnote.equals(" ")) {

					if (spedatest == 0) {

						// With the weekday rule, a note that does not contain weekRule gives
						// carcolor 0, so that train is drawn in the warning color.
						int temp = carnote.indexOf(weekRule);

						carnotestr = carnoteshow + " 行駛";

						if (temp < 0) {

							carcolor = 0;

						} else {
							carcolor = 1;

						}

					} else {
						// In the date branch, godate is matched against the note instead. A slash
						// after the first character marks a note listing specific dates, which
						// gets a "designated" prefix.
						int temp = carnote.indexOf(godate);

						if (carnote.indexOf("/") > 0) {
							carnotestr = "指定 " + carnoteshow + " 行駛";
						} else {

							carnotestr = carnoteshow + " 行駛";
						}

						if (temp < 0) {

							carcolor = 0;

						} else {
							carcolor = 1;

						}

					}

				} else {
					carnotestr = carnoteshow;
					carcolor = 1;
				}

				String carno1 = carno;
				// Numbers shorter than four characters get two leading spaces so the button texts
				// line up, e.g. "123" becomes "  123".
				if (carno.length() < 4) {
					carno1 = "  " + carno;
				}

				te = carno1 + "   -" + carfft + "-       " + caraat
						+ "        -" + hourstr + ":" + minutestr + "-\n" + "備註:"
						+ carnotestr;
				showtext(te, carno);

				cursor.moveToNext();

			}

			cursor.close();
			mydb.close();
		}

	}

	/**
	 * Adds a left-aligned button to the list layout. Its view id is the train number parsed as an
	 * int, which onClick turns back into the number. The number must therefore be numeric, and
	 * leading zeros are lost on the way.
	 */
	private void showtext(String te, String carno) {

		LinearLayout ld = (LinearLayout) findViewById(R.id.scncarnolinearLayout);

		Button TmpBtn = new Button(this);

		TmpBtn.setText(te);
		int id = Integer.parseInt(carno);
		TmpBtn.setId(id);
		TmpBtn.setGravity(Gravity.LEFT);
		TmpBtn.setTextSize(15);

		// The colors are ARGB values: 0xffb22222 (dark red) for carcolor 0, and 0xff4b0082
		// (indigo) otherwise.
		if (carcolor == 0) {

			TmpBtn.setTextColor(0xffb22222);
		} else {
			TmpBtn.setTextColor(0xff4b0082);
		}

		TmpBtn.setOnClickListener(this);

		ld.addView(TmpBtn);

	}

	private void findviews() {

		et1 = (EditText) findViewById(R.id.scninputcarno);

		aatext = (TextView) findViewById(R.id.scnaatext);
		fftext = (TextView) findViewById(R.id.scnfftext);

	}

	/**
	 * Reads the station codes, the weekday rule and the chosen date from the intent extras. A
	 * departure code of 0 or less shows the no-station labels in both views instead of station
	 * names.
	 */
	private void getffaa() {

		Bundle bundle = this.getIntent().getExtras();
		this.departStationCode = bundle.getString("ffs");
		this.arriveStationCode = bundle.getString("aas");

		this.weekRule = bundle.getString("week1");
		this.godate = bundle.getString("cdate");
		int daystartcode = Integer.parseInt(departStationCode);

		if (daystartcode > 0) {

			fftext.setText(station[Integer.parseInt(departStationCode)] + "出發");
			aatext.setText("抵達" + station[Integer.parseInt(arriveStationCode)]);
		} else {

			fftext.setText("無出發地");
			aatext.setText("無抵達地");

		}

	}

	/**
	 * Opens the detail dialog for the tapped train. s puts a marker at the departure and arrival
	 * indices so those two stations stand out in the stop list; its ten slots cover codes 0 to 9.
	 */
	public void onClick(View v) {

		String[] s = { "", "", "", "", "", "", "", "", "", "" };
		// 標示出發站與抵達站
		s[Integer.parseInt(departStationCode)] = "※";

		s[Integer.parseInt(arriveStationCode)] = "※";

		int id = v.getId();
		et1.setText(Integer.toString(id));
		carno = Integer.toString(id);

		int dir = Integer.parseInt(departStationCode)
				- Integer.parseInt(arriveStationCode);
	

		mydb = new DB(this);
		String pricestr = mydb.getprice(departStationCode, arriveStationCode);
		// Each fare string is split on underscores, and elements 1 and 2 are shown as the full and
		// concession fares for the reserved, non-reserved and business classes.
		String[] price = pricestr.split("_");

		String freepricestr = mydb.getfreeprice(departStationCode,
				arriveStationCode);
		String[] freeprice = freepricestr.split("_");

		String busspricestr = mydb.getbussprice(departStationCode,
				arriveStationCode);
		String[] bussprice = busspricestr.split("_");

		Cursor cursor;

		cursor = mydb.getshowallstationtab(departStationCode,
				arriveStationCode, Integer.parseInt(carno), tab);

		// The list always comes from table "Z", so a special date's table may lack the train.
		if (cursor.getCount() < 1) {
			Toast.makeText(this, "很抱歉，資料庫無此資料", Toast.LENGTH_LONG).show();
			cursor.close();
			mydb.close();
			return;
		}
		cursor.moveToFirst();

		// Column 10 of this query holds the running rule; null or a single space is shown as
		// running every day.
		String weekRule = cursor.getString(10);

		if (spedatest == 0) {
			if (weekRule != null && !weekRule.equals(" ")) {

				weekRule = weekRule + "行駛";

			} else {
				weekRule = "每天行駛";
			}

		} else {

			if (weekRule != null && !weekRule.equals(" ")) {

				if (weekRule.indexOf("/") > 0) {

					weekRule = "指定 " + weekRule + "行駛";

				} else {

					weekRule = "每週" + weekRule + "行駛";
				}

			} else {
				weekRule = "";
			}

		}

		// Columns 2 to 9 hold the eight stop times in travel order, so the same variables label
		// different stations depending on dir.
		String aatime1 = cursor.getString(2);
		String aatime2 = cursor.getString(3);
		String aatime3 = cursor.getString(4);
		String aatime4 = cursor.getString(5);
		String aatime5 = cursor.getString(6);
		String aatime6 = cursor.getString(7);
		String aatime7 = cursor.getString(8);
		String aatime8 = cursor.getString(9);

		String str = null;
		// A negative dir means the departure code is lower than the arrival code. For example, 1
		// to 8 gives -7 and a list that starts at Taipei; otherwise the list starts at Zuoying.
		if (dir < 0) {

			str = "車次      " + carno + "\n\n" + "台北      " + aatime1 + "  "
					+ s[1] + "\n" + "板橋      " + aatime2 + "  " + s[2] + "\n"
					+ "桃園      " + aatime3 + "  " + s[3] + "\n" + "新竹      "
					+ aatime4 + "  " + s[4] + "\n" + "台中      " + aatime5 + "  "
					+ s[5] + "\n" + "嘉義      " + aatime6 + "  " + s[6] + "\n"
					+ "台南      " + aatime7 + "  " + s[7] + "\n" + "左營      "
					+ aatime8 + "  " + s[8] + "\n\n" + "指定行駛  " + weekRule + "\n";

		} else {

			str = "車次      " + carno + "\n\n" + "左營      " + aatime1 + "  "
					+ s[8] + "\n" + "台南      " + aatime2 + "  " + s[7] + "\n"
					+ "嘉義      " + aatime3 + "  " + s[6] + "\n" + "台中      "
					+ aatime4 + "  " + s[5] + "\n" + "新竹      " + aatime5
					+ "  " + s[4] + "\n" + "桃園      " + aatime6 + "  " + s[3]
					+ "\n" + "板橋      " + aatime7 + "  " + s[2] + "\n"
					+ "台北      " + aatime8 + "  " + s[1] + "\n\n" + "指定行駛  "
					+ weekRule + "\n";

		}

		String showprice = "對號-全票" + price[1] + " 優惠票" + price[2] + "\n"
				+ "自由-全票" + freeprice[1] + " 優惠票" + freeprice[2] + "\n"
				+ "商務-全票" + bussprice[1] + " 優惠票" + bussprice[2] + "\n";

		mydb.close();
		cursor.close();

		AlertDialog.Builder cardialog = new AlertDialog.Builder(
				Searchcar_casrno.this);

		LayoutInflater lf = getLayoutInflater();

		View v1 = lf.inflate(R.layout.searchcar_new_ui, null);

		TextView carinfo1 = (TextView) v1.findViewById(R.id.carinfo1);

		TextView carinfo2 = (TextView) v1.findViewById(R.id.carinfo2);

		carinfo1.setText(str);
		carinfo2.setText(showprice);

		cardialog.setNegativeButton("離開", null);

		cardialog.setPositiveButton("加入最愛",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The favorite key joins the two codes and the train number, e.g. codes
						// "1" and "8" with train "123" give "18123".
						String oid = departStationCode + arriveStationCode
								+ carno;

						Log.e("Fav", departStationCode + "_"
								+ arriveStationCode + "_" + carno);
						savefav(oid);

					}

				});

		cardialog.setView(v1);
		cardialog.show();

	}

	/**
	 * Looks up the number typed into et1 rather than a tapped button. It uses
	 * getshowallstationtab1, whose running rule is in column 0, and puts the stops and fares in
	 * one plain message under a title.
	 */
	public void showcar(View v) {

		int dir = Integer.parseInt(departStationCode)
				- Integer.parseInt(arriveStationCode);
		carno = et1.getText().toString();

		// An empty field only shows a toast and runs no query.
		if (carno.equals("")) {

			Toast popup = Toast.makeText(this, "無查詢車次號碼", Toast.LENGTH_LONG);
			popup.show();

		} else {

			mydb = new DB(this);

			String pricestr = mydb.getprice(departStationCode,
					arriveStationCode);
			String[] price = pricestr.split("_");

			String freepricestr = mydb.getfreeprice(departStationCode,
					arriveStationCode);
			String[] freeprice = freepricestr.split("_");

			String busspricestr = mydb.getbussprice(departStationCode,
					arriveStationCode);
			String[] bussprice = busspricestr.split("_");

			Cursor cursor;

			cursor = mydb.getshowallstationtab1(departStationCode,
					arriveStationCode, Integer.parseInt(carno), tab);

			if (cursor.getCount() < 1) {

				Toast.makeText(this, "很抱歉，資料庫無此資料", Toast.LENGTH_LONG).show();
				mydb.close();
				cursor.close();

			} else {

				cursor.moveToFirst();

				String weekRule = cursor.getString(0);

				if (spedatest == 0) {

					if (weekRule != null && !weekRule.equals(" ")) {

						weekRule = "每週 " + weekRule + "行駛";

					} else {
						weekRule = "每天行駛";
					}
				} else {

					if (weekRule != null && !weekRule.equals(" ")) {
						if (weekRule.indexOf("/") > 0) {

							weekRule = "指定 " + weekRule + "行駛";
						} else {

							weekRule = "每週" + weekRule + "行駛";

						}
					} else {
						weekRule = "";
					}

				}

				String aatime1 = cursor.getString(2);
				String aatime2 = cursor.getString(3);
				String aatime3 = cursor.getString(4);
				String aatime4 = cursor.getString(5);
				String aatime5 = cursor.getString(6);
				String aatime6 = cursor.getString(7);
				String aatime7 = cursor.getString(8);
				String aatime8 = cursor.getString(9);

				String[] s = { "", "", "", "", "", "", "", "", "", "" };
				s[Integer.parseInt(departStationCode)] = "※";

				s[Integer.parseInt(arriveStationCode)] = "※";

				String str = null;

				if (dir < 0) {

					str = "車次      " + carno + "\n\n" + "台北      " + aatime1
							+ "  " + s[1] + "\n" + "板橋      " + aatime2 + "  "
							+ s[2] + "\n" + "桃園      " + aatime3 + "  " + s[3]
							+ "\n" + "新竹      " + aatime4 + "  " + s[4] + "\n"
							+ "台中      " + aatime5 + "  " + s[5] + "\n"
							+ "嘉義      " + aatime6 + "  " + s[6] + "\n"
							+ "台南      " + aatime7 + "  " + s[7] + "\n"
							+ "左營      " + aatime8 + "  " + s[8] + "\n\n"
							+ "指定行駛  " + weekRule + "\n" + "對號-全票" + price[1]
							+ " 優惠票" + price[2] + "\n" + "自由-全票" + freeprice[1]
							+ " 優惠票" + freeprice[2] + "\n" + "商務-全票" + bussprice[1]
							+ " 優惠票" + bussprice[2] + "\n";

				} else {

					str = "車次      " + carno + "\n\n" + "左營      " + aatime1
							+ "  " + s[8] + "\n" + "台南      " + aatime2 + "  "
							+ s[7] + "\n" + "嘉義      " + aatime3 + "  " + s[6]
							+ "\n" + "台中      " + aatime4 + "  " + s[5] + "\n"
							+ "新竹      " + aatime5 + "  " + s[4] + "\n"
							+ "桃園      " + aatime6 + "  " + s[3] + "\n"
							+ "板橋      " + aatime7 + "  " + s[2] + "\n"
							+ "台北      " + aatime8 + "  " + s[1] + "\n\n"
							+ "指定行駛  " + weekRule + "\n" + "對號-全票" + price[1]
							+ " 優惠票" + price[2] + "\n" + "自由-全票" + freeprice[1]
							+ " 優惠票" + freeprice[2] + "\n" + "商務-全票" + bussprice[1]
							+ " 優惠票" + bussprice[2] + "\n";

				}

				mydb.close();
				cursor.close();

				AlertDialog.Builder cardialog = new AlertDialog.Builder(
						Searchcar_casrno.this);
				cardialog.setTitle("各停靠站時間");

				cardialog.setNegativeButton("離開", null);

				cardialog.setPositiveButton("加入最愛",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								String oid = departStationCode
										+ arriveStationCode + carno;

								Log.e("Fav", departStationCode + "_"
										+ arriveStationCode + "_" + carno);
								savefav(oid);

							}

						});

				cardialog.setMessage(str);
				cardialog.show();

			}

		}

	}

	/**
	 * Queries the train's row again and reads the departure and arrival times from the columns
	 * named by the station codes themselves. It then writes the key, both codes, the number and
	 * those times to Fav_DB. The result depends on carno still holding the train shown in the
	 * dialog.
	 */
	private void savefav(String oid) {

		Cursor cursor;

		DB mydb = new DB(this);

		cursor = mydb.getshowallstationtab(departStationCode,
				arriveStationCode, Integer.parseInt(carno), tab);
		cursor.moveToFirst();
		String taa = cursor
				.getString(cursor.getColumnIndex(arriveStationCode));
		String tff = cursor.getString(cursor.getColumnIndex(departStationCode));
		cursor.close();
		mydb.close();

		Fav_DB favdb = new Fav_DB(this);

		favdb.writefav(oid, Integer.parseInt(departStationCode),
				Integer.parseInt(arriveStationCode), 0, carno, tff, taa);
		favdb.close();

		Toast.makeText(this, "已加入最愛車次", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Maps godate to a timetable table code through SPEDATE_DB; it must run after getffaa has set
	 * godate.
	 */
	public void getspedate() {

		SPEDATE_DB bdb = new SPEDATE_DB(this);

		tab = bdb.getspedatetab(godate);
		bdb.close();

	}

	@Override
	public void onDestroy() {
		// Passes this activity to VponDestroy.remove before the normal teardown.
		VponDestroy.remove(this);
		super.onDestroy();
	}

	/**
	 * Runs a one-second, accelerating Rotate3dAnimation on the ad view from beganDegree to
	 * endDegree, with the depth set to minus half the view's current height. The listener's
	 * callbacks all do nothing.
	 */
	public void rotationHoriztion(int beganDegree, int endDegree, AdView adview) {

		float zDepth = -0.5f * adview.getHeight();

		Rotate3dAnimation rotation = new Rotate3dAnimation(beganDegree,
				endDegree, 160.0f, 24.0f, zDepth, true);
		rotation.setDuration(1000);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		adview.startAnimation(rotation);
	}
}

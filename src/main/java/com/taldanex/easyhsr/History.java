/*
 * Lists the stored bookings as buttons and carries out the action the user picks for one. listrec
 * rebuilds the list from Hsrhistory on every onResume, so a payment or refund finished on another
 * screen shows up on return. Each button carries its record id, status, booking code and fare as
 * its tag. onClick offers the actions that fit the status. act then starts another screen with
 * those values, cancels the booking on a worker thread, or deletes the record. SID is read once
 * from Base_DB in onCreate.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// 訂位紀錄：列出hsrhistory的紀錄，依狀態提供付款、取消、退款與刪除
public class History extends Activity implements View.OnClickListener {
	private String SID;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyui);
		// getExtras() is null when the intent carries no extras, so this screen must be started
		// with a birdday extra.
		String birdday = getIntent().getExtras().getString("birdday");
		((TextView) findViewById(R.id.ebt)).setText("可訂位至 " + birdday);
		Base_DB bdb = new Base_DB(this);
		Cursor c = bdb.getdata();
		c.moveToFirst();
		SID = c.getString(7);
		c.close();
		bdb.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		listrec();
	}

	// Columns: 0 id, 1 date, 2 ff, 3 aa, 4 ts, 5 st, 6 tno, 7 car, 8 ft, 9 at, 11 money, 14 dl.
	private void listrec() {
		LinearLayout ld = (LinearLayout) findViewById(R.id.linearLayout1hh);
		// This runs on every resume, so the old buttons are removed first; otherwise each return
		// would add a second copy of the list.
		ld.removeAllViews();
		Hsrhistory hh = new Hsrhistory(this);
		Cursor c = hh.getdata(1);
		while (c.moveToNext()) {
			Button b = new Button(this);
			b.setText(c.getString(1) + "  " + c.getString(2) + " 往 " + c.getString(3) + "  車次 " + c.getString(7)
					+ "\n" + c.getString(8) + " - " + c.getString(9) + "  " + c.getString(4) + " 張  票價 " + c.getString(11)
					+ "\n" + c.getString(5) + "  訂位代號 " + c.getString(6) + "\n期限 " + c.getString(14));
			b.setGravity(Gravity.LEFT);
			// The tag order is id, status, booking code, fare, and act reads it by these
			// positions.
			b.setTag(new String[] { c.getString(0), c.getString(5), c.getString(6), c.getString(11) });
			b.setOnClickListener(this);
			ld.addView(b);
		}
		c.close();
		hh.close();
	}

	@Override
	public void onClick(final View v) {
		final String[] rec = (String[]) v.getTag();
		final String[] items;
		// Statuses are matched by exact text. Any status other than these two allows only
		// deletion.
		if (rec[1].equals("未付款"))
			items = new String[] { "信用卡付款", "高鐵網站付款", "取消訂位", "刪除紀錄" };
		else if (rec[1].equals("已付款"))
			items = new String[] { "取消訂位退款", "刪除紀錄" };
		else
			items = new String[] { "刪除紀錄" };
		new AlertDialog.Builder(this).setTitle("訂位代號 " + rec[2])
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen label is passed as text, so act must compare against the same
						// labels. The button's text becomes InputPW's msg extra.
						act(items[which], rec, ((Button) v).getText().toString());
					}
				}).show();
	}

	private void act(String item, final String[] rec, String msg) {
		Intent intent = new Intent();
		if (item.equals("信用卡付款")) {
			intent.setClass(this, InputPW.class);
			intent.putExtra("aID", rec[0]);
			intent.putExtra("msg", msg);
		} else if (item.equals("高鐵網站付款")) {
			intent.setClass(this, Hsr_pay.class);
			intent.putExtra("aID", rec[0]);
		} else if (item.equals("取消訂位退款")) {
			intent.setClass(this, Paycancermain.class);
			intent.putExtra("pay", rec[3]);
			intent.putExtra("tno", rec[2]);
			intent.putExtra("SID", SID);
			intent.putExtra("id", rec[0]);
		} else if (item.equals("取消訂位")) {
			// The site call is network work, so it runs off the UI thread. The result is posted
			// through handler because listrec and Toast touch views.
			new Thread() {
				public void run() {
					final HSR_WEB hw = new HSR_WEB(History.this);
					final boolean ok = hw.del_hsr_rec(SID, rec[2]);
					handler.post(new Runnable() {
						public void run() {
							if (ok) {
								// On success the record is updated through writest with hw's
								// message, then the list is rebuilt.
								new Hsrhistory(History.this).writest(rec[0], hw.get_errstring(), 1);
								listrec();
							} else
								Toast.makeText(History.this, hw.get_errstring(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}.start();
			// Returns early because this branch opens no screen and must skip startActivity.
			return;
		} else {
			// The only label left is the delete label, which removes the record from the local
			// database only.
			new Hsrhistory(this).deldata(rec[0]);
			listrec();
			return;
		}
		startActivity(intent);
	}
}

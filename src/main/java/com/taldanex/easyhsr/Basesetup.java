/*
 * Edits the base data. onCreate fills only the phone and ID fields from Base_DB's row. savebase,
 * bound from the layout, joins the three card fields and the month/year fields, passes them to
 * Base_DB.writedata and closes the screen.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

// 基本資料：手機、身分證字號、信用卡前12碼與有效期限
public class Basesetup extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basesetup_ui);
		Base_DB bdb = new Base_DB(this);
		Cursor c = bdb.getdata();
		c.moveToFirst();
		((EditText) findViewById(R.id.bstel)).setText(c.getString(0));
		((EditText) findViewById(R.id.sid)).setText(c.getString(7));
		c.close();
		bdb.close();
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	public void savebase(View v) {
		// ym is never shorter than "/", so a length above 1 means a month or year was typed. For
		// example, "12" and "30" give "12/30", while two empty fields store an empty expiry.
		String ym = text(R.id.bsym1) + "/" + text(R.id.bsym2);
		Base_DB bdb = new Base_DB(this);
		bdb.writedata(text(R.id.bstel), text(R.id.sid).toUpperCase(),
				text(R.id.bsc1) + text(R.id.bsc2) + text(R.id.bsc3), ym.length() > 1 ? ym : "");
		bdb.close();
		Toast.makeText(this, "基本資料已儲存", Toast.LENGTH_SHORT).show();
		finish();
	}
}

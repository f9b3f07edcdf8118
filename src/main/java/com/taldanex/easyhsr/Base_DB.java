/*
 * Keeps the user's phone, ID and card data in the single-row base table of base.sqlite. The
 * constructor opens one writable handle that getdata and writedata share. writedata shifts each
 * card digit by a random key digit and stores the key beside it, and getvisa undoes that shift.
 * onCreate and onUpgrade create nothing, so the table must already be in the file when it is
 * opened.
 */
package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Random;

// 基本資料庫，名稱base.sqlite：一筆資料
// 0 電話, 1 信用卡前12碼(加密), 3 信用卡旗標("0"無卡), 4 有效期限, 6 卡號金鑰, 7 身分證字號
public class Base_DB extends SQLiteOpenHelper {
	private static final String db_name = "base.sqlite";
	private static final int db_ver = 1;
	private SQLiteDatabase db;

	public Base_DB(Context context) {
		super(context, db_name, null, db_ver);
		// Each instance keeps this handle open until close() is called, so callers close the
		// helper after every use.
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db1) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db1, int oldVersion, int newVersion) {

	}

	public Cursor getdata() {
		return db.rawQuery("select * from base;", null);
	}

	/**
	 * The card's first twelve digits are stored shifted digit by digit by a random key, and
	 * cc12 of any other length clears the card.
	 */
	public void writedata(String tel, String sid, String cc12, String ym) {
		String cc = "", sec = "", st = "0";
		if (cc12.length() == 12) {
			Random r = new Random();
			for (int i = 0; i < 12; i++) {
				int k = r.nextInt(10);
				sec += k;
				cc += (cc12.charAt(i) - '0' + k) % 10;
			}
			st = "1";
		}
		// There is no WHERE clause, so every row is rewritten, which relies on the table holding
		// exactly one row.
		db.execSQL("update base set tel=?,cc=?,ccst=?,ym=?,ckey=?,sid=?;",
				new Object[] { tel, cc, st, ym, sec, sid });
	}

	/**
	 * Subtracts each key digit and adds 10 before the modulo, so each result stays in 0 to 9. For
	 * example, card digit 8 with key 5 is stored as (8+5)%10 = 3, and (3-5+10)%10 gives 8 back.
	 * sec must be at least as long as cc.
	 */
	public String getvisa(String cc, String sec) {
		String ret = "";
		for (int i = 0; i < cc.length(); i++)
			ret += (cc.charAt(i) - sec.charAt(i) + 10) % 10;
		return ret;
	}
}

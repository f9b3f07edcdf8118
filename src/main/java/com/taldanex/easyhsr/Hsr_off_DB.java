/*
 * Stores per-train data in hsreb.sqlite across two tables. eb holds one row per carno with an off
 * value and two notes, and newshow holds departure, arrival and notes for display. Every writer is
 * an upsert: it looks up carno and inserts when no row exists, otherwise it updates. The _2
 * variants do the same for a batch of '@'-separated records inside one transaction. Every write
 * method closes the shared handle, while the readers leave it open and hand back cursors or
 * values.
 */
package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Hsr_off_DB extends SQLiteOpenHelper {

	public static final String PACKAGE_NAME = "com.hsr";
	public static final String DB_PATH = "/data";
	private static final String db_name = "hsreb.sqlite";
	private static final int db_ver = 1;
	private SQLiteDatabase db;

	public Hsr_off_DB(Context context) {
		super(context, db_name, null, db_ver);
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * eb columns run carno, off, note1, note2, then a fifth that insert leaves null; dep goes to
	 * note1 and arr to note2 in both branches.
	 */
	public void write_eb(String carno, int off, String dep, String arr) {
		String quese;
		Cursor cur;

		cur = db.rawQuery("select * from eb where carno=?;", new String[] { carno });
		if (cur.getCount() == 0) {
			quese = "insert into `eb` values(?,?,?,?,null);";
			// off is written as text, and get_off reads it back with getInt, which SQLite converts
			// to a number.
			db.execSQL(quese, new Object[] { carno, String.valueOf(off), dep, arr });
			db.close();
			Log.d("EB", "insert");
		} else {
			quese = "update `eb` set off=?,note1=?,note2=? where carno=?;";
			db.execSQL(quese, new Object[] { String.valueOf(off), dep, arr, carno });
			db.close();
			Log.d("EB", "update");
		}
		cur.close();
		db.close();
	}

	/**
	 * Example: "101_5_08:00_09:30@203_0_10:00_11:00" yields two records, and each one is upserted
	 * into eb the same way write_eb does it.
	 */
	public void write_eb_2(String workline) {

		db.beginTransaction();// 開始一個Transaction
		try {
			String[] work;
			String carno, dep, arr;
			int off;
			work = workline.split("@"); // 分割字串 CARNO_OFF_DEP_ARR
			String quese;
			Cursor cur;
			Log.i("work N", Integer.toString(work.length));
			for (int i = 0; i < work.length; i++) {
				Log.i("work String", work[i]);

				// A record with fewer than four fields, or a non-numeric off, throws here. That
				// skips setTransactionSuccessful, so endTransaction rolls back every record of the
				// batch.
				String[] temp = work[i].split("_");// 分割字串
				carno = temp[0];
				off = Integer.parseInt(temp[1]);
				dep = temp[2];
				arr = temp[3];

				Log.i("working", carno + "^" + temp[1] + "^" + dep + "^" + arr);
				cur = db.rawQuery("select * from eb where carno=?;", new String[] { carno });
				if (cur.getCount() == 0) {
					quese = "insert into `eb` values(?,?,?,?,null);";
					db.execSQL(quese, new Object[] { carno, String.valueOf(off), dep, arr });
					Log.i("EB", "insert");

				} else {
					quese = "update `eb` set off=?,note1=?,note2=? where carno=?;";
					db.execSQL(quese, new Object[] { String.valueOf(off), dep, arr, carno });
					Log.e("EB", "update");
				}
				cur.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();// 必須要有這行才會真的把資料存進資料庫
			db.close();
		}
	}

	/**
	 * On update only dep and arr change, so note and note1 keep the values from the first insert.
	 * newshow columns run carno, dep, arr, note, note1, and three more that are left null.
	 */
	public void write_temp(String carno, String dep, String arr, String note, String note1) {
		String quese;
		Cursor cur;

		cur = db.rawQuery("select * from newshow where carno=?;", new String[] { carno });
		if (cur.getCount() == 0) {
			quese = "insert into `newshow` values(?,?,?,?,?,null,null,null);";
			db.execSQL(quese, new Object[] { carno, dep, arr, note, note1 });
			db.close();
			Log.d("NEWShow", "insert");
		} else {
			quese = "update `newshow` set dep=?,arr=? where carno=?;";
			db.execSQL(quese, new Object[] { dep, arr, carno });
			db.close();
			Log.d("NEWShow", "update");
		}
		cur.close();
		db.close();
	}

	/**
	 * Each record needs five '_' fields. A shorter one throws, and the whole batch is rolled back
	 * because the transaction is never marked successful.
	 */
	public void write_temp_2(String workline) {

		db.beginTransaction();// 開始一個Transaction
		try {
			String[] work;
			String carno, note, arr, dep, note1;
			work = workline.split("@"); // 分割字串 CARNO_dep_arr_note_note1
			String quese;
			Cursor cur;
			Log.i("work N", Integer.toString(work.length));
			for (int i = 0; i < work.length; i++) {
				Log.i("work String", work[i]);

				String[] temp = work[i].split("_");// 分割字串
				carno = temp[0];
				dep = temp[1];
				arr = temp[2];
				note = temp[3];
				note1 = temp[4];

				cur = db.rawQuery("select * from newshow where carno=?;", new String[] { carno });
				if (cur.getCount() == 0) {
					quese = "insert into `newshow` values(?,?,?,?,?,null,null,null);";
					db.execSQL(quese, new Object[] { carno, dep, arr, note, note1 });
					Log.d("NEWShow", "insert");

				} else {
					quese = "update `newshow` set dep=?,arr=? where carno=?;";
					db.execSQL(quese, new Object[] { dep, arr, carno });
					Log.e("NEWShow", "update");
				}
				cur.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();// 必須要有這行才會真的把資料存進資料庫
			db.close();
		}
	}

	/**
	 * Same as write_temp, except that a new row gets note1 replaced with a fixed text marking the
	 * train as not in the phone's database.
	 */
	public void write_eb2temp(String carno, String dep, String arr, String note, String note1) {
		String quese;
		Cursor cur;

		cur = db.rawQuery("select * from newshow where carno=?;", new String[] { carno });
		if (cur.getCount() == 0) {
			note1 = "非手機資料庫內車次";
			quese = "insert into `newshow` values(?,?,?,?,?,null,null,null);";
			db.execSQL(quese, new Object[] { carno, dep, arr, note, note1 });
			db.close();
			Log.d("NEWShow2", "insert");
		} else {
			quese = "update `newshow` set dep=?,arr=? where carno=?;";
			db.execSQL(quese, new Object[] { dep, arr, carno });
			db.close();
			Log.d("NEWShow2", "update");
		}
		cur.close();
		db.close();
	}

	public Cursor get_newshow_data() {
		String quese;
		Cursor cur;

		// dff is the dep time as seconds (julianday times 86400), so rows come back sorted by
		// departure time.
		quese = "select carno,dep,arr,note,note1,julianday(`dep`)*86400 as dff from `newshow` order by dff asc;";
		cur = db.rawQuery(quese, null);

		return cur;
	}

	public Cursor get_eb_data() {
		String quese;
		Cursor cur;

		quese = "select * from 'eb';";
		cur = db.rawQuery(quese, null);

		return cur;
	}

	/**
	 * Returns column 1 (off) of the train's eb row, or -1 when no row exists. Example: a stored
	 * off "5" returns 5.
	 */
	public int get_off(String carno) {
		String quese;
		Cursor cur;
		int n;
		int caroff;
		Log.d("carno", carno);
		quese = "select * from `eb` where carno=?;";
		cur = db.rawQuery(quese, new String[] { carno });

		cur.moveToFirst();
		n = cur.getCount();
		if (n == 0) {
			cur.close();
			caroff = -1;
		} else {
			caroff = cur.getInt(1);
			cur.close();
		}

		return caroff;
	}

	/**
	 * Packs columns 1 to 3 as "off;dep;arr", for example "5;08:00;09:30", or returns "-1;0;0" when
	 * the train has no row; quese is reused to hold that result.
	 */
	public String get_offstr(String carno) {
		String quese;
		Cursor cur;
		int n, caroff;
		String dep, arr;
		Log.d("carno", carno);
		quese = "select * from `eb` where carno=?;";
		cur = db.rawQuery(quese, new String[] { carno });

		cur.moveToFirst();
		n = cur.getCount();
		if (n == 0) {
			cur.close();
			quese = "-1;0;0";
		} else {
			caroff = cur.getInt(1);
			dep = cur.getString(2);
			arr = cur.getString(3);
			cur.close();
			quese = caroff + ";" + dep + ";" + arr;
		}
		Log.e("OFF_DB", quese);
		return quese;
	}

	/**
	 * The two deletes run without a transaction, so if the second one fails, eb is already empty.
	 */
	public void clear_db() {
		String quese;
		quese = "delete FROM eb;";
		db.execSQL(quese);
		quese = "delete FROM newshow;";
		db.execSQL(quese);
		db.close();
		Log.d("EB", "CLEAR");
	}

}

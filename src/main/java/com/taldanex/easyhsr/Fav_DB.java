/*
 * Keeps favourite trips in the fav table of fav.sqlite: writefav inserts one, delfav removes one
 * by id, and getdata returns all rows. Both write methods close the shared handle once their
 * statement has run, so after a write the instance cannot run another query.
 */
package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

public class Fav_DB extends SQLiteOpenHelper {

	public static final String PACKAGE_NAME = "com.hsr";
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/" + PACKAGE_NAME + "/databases";
	private static final String db_name = "fav.sqlite";
	private static final int db_ver = 1;
	private SQLiteDatabase db;

	public Fav_DB(Context context) {
		super(context, db_name, null, db_ver);
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db1) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db1, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Placeholders fill the table by position: ff, aa, ts, car, fft and aat take the first six
	 * columns, the seventh is null and id is the eighth, so the table must have exactly eight
	 * columns.
	 */
	public void writefav(String id,int ff,int aa,int ts,String car,String fft,String aat) {		
		String quese;

		quese = "insert into `fav` values(?,?,?,?,?,?,null,?);";

		Log.d("Q", quese);
		db.execSQL(quese, new Object[] { ff, aa, ts, car, fft, aat, id });
		db.close();
	}
	
	public void delfav(String id) {		
		String quese;

		quese = "delete from `fav` where id=?;";

		Log.d("Q", quese);
		db.execSQL(quese, new Object[] { id });
		db.close();
	}
	
	public Cursor getdata() {
		String quese;
		Cursor cur;
		
		quese = "select * from fav;";		
		cur = db.rawQuery(quese,null);
		
		return cur;
	}
}

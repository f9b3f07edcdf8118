/*
 * Reads lookup data from a SQLite file through SQLiteOpenHelper, opening one writable connection
 * at construction that both queries reuse. Neither onCreate nor onUpgrade builds a schema, so the
 * SPEDATEDB table must already exist in the file.
 */
package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class SPEDATE_DB extends SQLiteOpenHelper {
	private SQLiteDatabase db; 
	public static final String PACKAGE_NAME = "com.hsr";
	public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/databases";
	private static final String db_name = "spedb.sqlite";
	private static final int db_ver = 1;

	public SPEDATE_DB(Context context) {
		super(context, db_name, null, db_ver);
		// Opened once here, so every later query shares this connection.
		this.db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	/**
	 * The cursor is returned open, so the caller owns and must close it.
	 */
	public Cursor getspedate(){
		return db.rawQuery("select * from SPEDATEDB where id='1';", null);
	}
	public String getspedatetab(String godate){
		// Fallback returned when no row has the given date.
		String tabname="Z";
		Cursor ret=db.rawQuery("select * from SPEDATEDB where date=?;", new String[]{godate});
		if(ret.getCount()>0){
			ret.moveToFirst();
			// Index 1 is the second column of select *, so this depends on the table's column
			// order.
			tabname=ret.getString(1);
		}
		ret.close();
		return tabname;
	}
}

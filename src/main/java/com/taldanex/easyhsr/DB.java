/*
 * Reads train timetables and fares from the SQLite file hsrcarno.sqlite through one handle that
 * the constructor opens and every query method shares. Station numbers arrive as numeric strings
 * and are also used as column names. Comparing the two numbers picks the northbound table (suffix
 * N) when the origin number is larger, and the southbound one (suffix S) otherwise. Timetable
 * methods return open cursors that the caller must close. Fare methods read two cells of a square
 * matrix and return them packed as "_first_second_". Because onCreate and onUpgrade do nothing,
 * the tables must already exist in the file.
 */
package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

// 車次資料庫，名稱hsrcarno.sqlite：
// CAR開頭的資料表，包含車次和各站的時間;
// price資料表，放置票價的資料
public class DB extends SQLiteOpenHelper {

	public static final String PACKAGE_NAME = "com.hsr";
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/" + PACKAGE_NAME + "/databases";
	private static final String db_name = "hsrcarno.sqlite";
	/**
	 * Raising this number makes SQLiteOpenHelper call the empty onUpgrade, so only the stored
	 * version changes and no table is touched.
	 */
	private static final int db_ver = 2;
	private SQLiteDatabase db;

	public DB(Context context) {
		super(context, db_name, null, db_ver);
		// The handle opens here once and every method reuses it; a newly created file gets no
		// tables, because onCreate is empty, so queries on it fail.
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db1) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db1, int oldVersion, int newVersion) {

	}
	
	/**
	 * Returns one row of two columns for train no: the time at station ff and the time at station
	 * aa. When st is 0 the query uses the CAR tables, and any other value uses the SPECAR tables.
	 * Example: ff "5", aa "2", st 0 gives dir 3, so the query runs on CARN8.
	 */
	public Cursor getdetil(String ff, String aa, int no,int st) {
		// Equal stations give 0 and fall to the southbound branch, and a non-numeric station
		// string throws NumberFormatException.
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		Cursor ret;
		String idn = Integer.toString(no);

		if (dir > 0){
			if (st == 0)
				ret = db.rawQuery("select `" + ff + "`,`" + aa +"` from CARN8 where carno='" + 
							idn + "';", null);
			else
				ret = db.rawQuery("select `" + ff + "`,`" + aa +"` from SPECARN8 where carno='" + 
						idn + "';", null);
		} else {
			if (st == 0)
				ret = db.rawQuery("select `" + ff + "`,`" + aa +"` from CARS8 where carno='" + 
							idn + "';", null);
			else
				ret = db.rawQuery("select `" + ff + "`,`" + aa +"` from SPECARS8 where carno='" + 
						idn + "';", null);
		}
		
		return ret;
	}
	
	/**
	 * Picks the table the same way as getdetil, but returns every column of the train's row, so
	 * the caller gets its whole stop list.
	 */
	public Cursor getshowallstation(String ff, String aa, int no,int st) {
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		Cursor ret;
		String idn = Integer.toString(no);

		if (dir > 0){
			if (st == 0)
				ret = db.rawQuery("select * from CARN8 where carno='" + 
							idn + "';", null);
			else
				ret = db.rawQuery("select * from SPECARN8 where carno='" + 
						idn + "';", null);
		} else {
			if (st == 0)
				ret = db.rawQuery("select * from CARS8 where carno='" + 
							idn + "';", null);
			else
				ret = db.rawQuery("select * from SPECARS8 where carno='" + 
						idn + "';", null);
		}
		
		return ret;
	}
	
	/**
	 * Lists each train that stops at both stations, where '-' in a station column marks a skipped
	 * stop. Each row holds carno, the two times and cardate, in whatever order SQLite returns
	 * them.
	 */
	public Cursor getcarno(String ff, String aa, int st) {
		Cursor ret;
		
		if(Integer.parseInt(ff)-Integer.parseInt(aa) > 0) {
			if (st == 0)
				ret = db.rawQuery("select carno,`" + ff + "`,`" + aa +
						"`,cardate from CARN8 where `" + ff + "` != '-' and `" + aa + "` != '-';", null);
			else
				ret = db.rawQuery("select carno,`" + ff + "`,`" + aa +
						"`,cardate from SPECARN8 where `" + ff + "` != '-' and `" + aa + "` != '-';", null);
		} else {
			if (st == 0)
				ret = db.rawQuery("select carno,`" + ff + "`,`" + aa +
						"`,cardate from CARS8 where `" + ff + "` != '-' and `" + aa + "` != '-';", null);
			else
				ret = db.rawQuery("select carno,`" + ff + "`,`" + aa +
						"`,cardate from SPECARS8 where `" + ff + "` != '-' and `" + aa + "` != '-';", null);
		}
		return ret;
	}
	
	/**
	 * The price table is a matrix: the row is chosen by the price column matching one station and
	 * the cell by the other station used as a column index. Example: ff "3", aa "7" gives big 7
	 * and small 3, so adt is row '7' column 3 and chd is row '3' column 7.
	 */
	public String getprice(String ff, String aa) {
		String adt, chd, ret = "", sQuery = "";
		int a, b, big, small;
		Cursor cur;
		
		a = Integer.parseInt(ff);
		b = Integer.parseInt(aa);
		
		if (a > b) {
			big = a;
			small = b;
		} else {
			big = b;
			small = a;
		}
		
		sQuery = "select * from price where price='" + big + "';";
		cur = db.rawQuery(sQuery, null);
		// The moveToFirst result is not checked, so a station with no matching row makes getString
		// throw.
		cur.moveToFirst();
		
		adt = cur.getString(small);
		cur.close();
		sQuery = "select * from price where price='" + small + "';";
		cur = db.rawQuery(sQuery, null);
		cur.moveToFirst();
		chd = cur.getString(big);
		cur.close();
		ret = "_" + adt + "_" + chd + "_";
		
		return ret;
	}
		
	/**
	 * Same two-cell lookup as getprice, read from the free table.
	 */
	public String getfreeprice(String ff, String aa) {
		String adt, chd, ret = "", sQuery = "";
		int a, b, big, small;
		Cursor cur;
		
		a = Integer.parseInt(ff);
		b = Integer.parseInt(aa);
		
		if (a > b) {
			big = a;
			small = b;
		} else {
			big = b;
			small = a;
		}
		
		sQuery = "select * from free where price='" + big + "';";
		cur = db.rawQuery(sQuery, null);
		cur.moveToFirst();
		
		adt = cur.getString(small);
		cur.close();
		sQuery = "select * from free where price='" + small + "';";
		cur = db.rawQuery(sQuery, null);
		cur.moveToFirst();
		chd = cur.getString(big);
		cur.close();
		ret = "_" + adt + "_" + chd + "_";
		
		return ret;
	}
	
	/**
	 * Same two-cell lookup as getprice, read from the buss table.
	 */
	public String getbussprice(String ff, String aa) {
		String adt, chd, ret = "", sQuery = "";
		int a, b, big, small;
		Cursor cur;
		
		a = Integer.parseInt(ff);
		b = Integer.parseInt(aa);
		
		if (a > b) {
			big = a;
			small = b;
		} else {
			big = b;
			small = a;
		}
		
		sQuery = "select * from buss where price='" + big + "';";
		cur = db.rawQuery(sQuery, null);
		cur.moveToFirst();
		
		adt = cur.getString(small);
		cur.close();
		sQuery = "select * from buss where price='" + small + "';";
		cur = db.rawQuery(sQuery, null);
		cur.moveToFirst();
		chd = cur.getString(big);
		cur.close();
		ret = "_" + adt + "_" + chd + "_";
		
		return ret;
	}
	
	/**
	 * Builds the table name from the caller's prefix plus N or S, for example prefix "X" with ff
	 * "2" and aa "5" gives "XS". dff is julianday of the ff time times 86400 (seconds), and the
	 * rows are sorted by it, so trains come in order of their time at ff. The '-' filter keeps
	 * rows with no time at either station out of that ordering.
	 */
	public Cursor getcartabno(String ff, String aa, String tab) {
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		String tabname;
		Cursor ret;
		
		if (dir>0)
			tabname = tab + "N";
		else
			tabname = tab + "S";
		Log.e("........", tabname);
		ret = db.rawQuery("select carno,`" + ff + "`,`" + aa + "`,cardate,show,julianday(`" + ff +"`)*86400 as dff"
				+ " from `" + tabname + "` where `" + ff + "` != '-' and `" + aa + "` != '-' order by dff asc;", null);
		
		return ret;
	}
	
	/**
	 * Works like getdetil on the caller's table prefix; SQLite accepts the single-quoted name in
	 * FROM as a table name.
	 */
	public Cursor getdetiltab(String ff, String aa, int no,String tab) {
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		Cursor ret;
		String idn = Integer.toString(no),tabname;

		if (dir > 0){
			tabname = tab + "N";
			ret = db.rawQuery("select `" + ff + "`,`" + aa + "` from '" + tabname + "' where carno='" + 
							idn + "';", null);
		} else {
			tabname = tab + "S";
			ret = db.rawQuery("select `" + ff + "`,`" + aa + "` from '" + tabname + "' where carno='" + 
							idn + "';", null);
		}
		
		return ret;
	}
	
	/**
	 * Returns every column of train no from the prefixed table, with no filter on the two
	 * stations.
	 */
	public Cursor getshowallstationtab(String ff, String aa, int no,String tab) {
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		Cursor ret;
		String idn = Integer.toString(no),tabname;

		if (dir > 0){
			tabname = tab + "N";
			ret = db.rawQuery("select * from '" + tabname + "' where carno='" + 
							idn + "';", null);
		} else {
			tabname = tab + "S";
			ret = db.rawQuery("select * from '" + tabname + "' where carno='" + 
							idn + "';", null);
		}
		
		return ret;
	}
	
	/**
	 * The cursor is empty when the train skips either station, so callers can tell by getCount.
	 */
	public Cursor getshowallstationtab1(String ff, String aa, int no,String tab) {			//排除不行經此兩站之車次
		int dir = Integer.parseInt(ff) - Integer.parseInt(aa);
		Cursor ret;
		String idn = Integer.toString(no),tabname;

		if (dir > 0){
			tabname = tab + "N";
			ret = db.rawQuery("select * from '" + tabname + "' where carno='" + 
							idn + "' and `" + ff + "` != '-' and `" + aa + "` != '-';", null);
		} else {
			tabname = tab + "S";
			ret = db.rawQuery("select * from '" + tabname + "' where carno='" + 
							idn + "' and `" + ff + "` != '-' and `" + aa + "` != '-';", null);
		}
		
		return ret;
	}
}

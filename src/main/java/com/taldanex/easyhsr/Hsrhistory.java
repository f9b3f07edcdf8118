package com.taldanex.easyhsr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

public  class Hsrhistory  extends SQLiteOpenHelper {
	 
	 
	 private static final String db_name = "hsrhistory.sqlite";  
	 public static final String PACKAGE_NAME = "com.hsr";
	 public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/databases";
	 private SQLiteDatabase db;
	 
	  
	 public Hsrhistory(Context context) {  
	  super(context, db_name, null, 2);  
	  db= getWritableDatabase();
	 }
	 
	 public void onCreate(SQLiteDatabase db) {
		 
	 }
	
	 public void onUpgrade(final SQLiteDatabase db,int oldVersion,int newVersion) {
		 //站名「高雄」改為「左營」
		    final String quese="update `hsrh` set ff='左營' where ff='高雄';";
			db.execSQL(quese);
			final String quese2="update `hsrh` set aa='左營' where aa='高雄';";
			db.execSQL(quese2);
	 }
	 
	 public void writehsr(String telid,String date,String ff,String aa,int ts,String car,String fft,String aat){
		 final String st = "處理中";
		 String quese;
		 quese = "insert into `hsrh` values(?,?,?,?,?,?,null,?,?,?,null,null,null,null,'NO',null,'0');";
		 db.execSQL(quese, new Object[]{telid,date,ff,aa,ts,st,car,fft,aat});
		 db.close();
	 }
	 
	 public void new_writehsr(String telid,String date,String ff,String aa,int ts,String car,String fft,String aat,String ID,String infoprice,String infoprice2,String paydl,String atmno,String eb){
		 final String st = "未付款";
		 String quese;	 
		 quese = "insert into `hsrh` values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'-','0');";
		 db.execSQL(quese, new Object[]{telid,date,ff,aa,ts,st,ID,car,fft,aat,eb,infoprice,infoprice2,atmno,paydl});
		 db.close();
	 }
	 
	 public void new_writehsr_restore(String telid,String date,String ff,String aa,int ts,String car,String fft,String aat,String ID,String infoprice,String infoprice2,String paydl,String atmno,String eb){
		 final String st = "紀錄取回";
		 String quese;		 
		 quese = "insert into `hsrh` values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'-','1');";
		 Log.i("RESTORE",quese);
		 db.execSQL(quese, new Object[]{telid,date,ff,aa,ts,st,ID,car,fft,aat,eb,infoprice,infoprice2,atmno,paydl});
		 db.close();
	 }
	 
 
	 
	 public void writedl(String id ,String dl,int ok){
		 String quese;
		 quese = "update `hsrh` set dl=?,ok=? where id=?;";
		 db.execSQL(quese, new Object[]{dl,String.valueOf(ok),id});
		 db.close();
	 }
	 
	 public void writeID(String id ,String tno,int ok){
		 String quese;
		 quese = "update `hsrh` set tno=?,ok=? where id=?;";
		 db.execSQL(quese, new Object[]{tno,String.valueOf(ok),id});
		 db.close();
	 }
	 
	 public void writehsrmeet(String telid,String date,String ff,String aa,int ts,String car,String fft,String aat){
		 final String st = "等待開放";
		 String quese;
		 quese = "insert into `hsrh` values(?,?,?,?,?,?,'-',?,?,?,'eb0',null,null,null,'NO','-','0');";
		 db.execSQL(quese, new Object[]{telid,date,ff,aa,ts,st,car,fft,aat});
		 db.close();
	 }
	 
	 public Cursor getdata(int st){
		 Cursor ret = null;
		 switch (st){
		 case 1: 
			ret = db.rawQuery( "select * from hsrh order by id asc;", null);  
			break;
		 }
	           return ret;
	 }
	 
	 public Cursor getdetal(String id){
		 final String quese = "select * from hsrh where id=?;"; 
		 Cursor ret = null;
		 ret = db.rawQuery(quese, new String[]{id});
		 return ret;
	 }
	 
	 public String gettno(String id){
		 final String quese = "select tno from hsrh where id=?;"; 
		 Cursor r = null;
		 r = db.rawQuery(quese, new String[]{id});
		 final String tno = r.moveToFirst() ? r.getString(0) : null;
		 r.close();
		 return tno;
	 }
	 
	 public void deldata(String id){
		 String quese;
		 quese = "delete from hsrh where id=?;";
		 db.execSQL(quese, new Object[]{id});
		 db.close();
	 }
	 

	 
	 public Cursor getokzore(){
		 final String quese = "select * from hsrh where st='未付款';"; 
		 Cursor ret = null;
		 ret = db.rawQuery(quese, null);
		 return ret;
	 }
 
	 public void write_cancer_visa(String date,String tno){
		 String quese = "";
		 String str = "退票日 - " + date;
		 quese = "update `hsrh` set dl=? where tno=?;";
		 db.execSQL(quese, new Object[]{str,tno});
		 db.close();
	 }
	 
	 public void write_pay_visa(String date,String aid){
		 String quese = "";
		 String str = "刷卡日 - " + date;
		 quese = "update `hsrh` set dl=? where id=?;";
		 db.execSQL(quese, new Object[]{str,aid});
		 db.close();
	 }
		 
 	 public void writest(String id,String st,int ok){
		 String quese;
		 quese = "update `hsrh` set st=?,ok=? where id=?;";
		 db.execSQL(quese, new Object[]{st,String.valueOf(ok),id});
		 db.close();
	 }
 	

	 public void writepay(String id,String st,String paym,int ok){
		 String quese;
		 quese = "update `hsrh` set st=?,paym=?,ok=? where id=?;";
		 db.execSQL(quese, new Object[]{st,paym,String.valueOf(ok),id});
		 db.close();
	 }
	 
	 public void writemoney(String id,String st){
		 String quese;
		 quese = "update `hsrh` set money=? where id=?;";
		 db.execSQL(quese, new Object[]{st,id});
		 db.close();
	 }
	 
	 public void writeswitch(int sw,String id,String st,int ok){
		 String quese = "";
		 Object[] args = new Object[0];
		 
		 switch(sw){
		 case 1: 
			 quese = "update `hsrh` set money=? where id=?;";
			 args = new Object[]{st,id};
			 break;
		 case 2: 
			 quese = "update `hsrh` set money=? where id=?;";
			 args = new Object[]{st,id};
			 break;
		 case 3:
			 quese = "update `hsrh` set tno=?,st='訂位取消',ok=? where id=?;";
			 args = new Object[]{st,String.valueOf(ok),id};
			 break;
		 case 4: 
			 quese = "update `hsrh` set st=?, ok=? where id=?;";
			 args = new Object[]{st,String.valueOf(ok),id};
			 break;
		 }
		 db.execSQL(quese, args);
		 db.close();
	 }
	 
	 public void writeres1(String id,String st1,String tno,String st2,String spem,String atmno,String dl){
		 final String quese = "update `hsrh` set money=?,st=?,tno=?,sm=?,atm=?,dl=? where id=?;";
		 db.execSQL(quese, new Object[]{st1,st2,tno,spem,atmno,dl,id});
		 db.close();
	 }
	 
	 public void writeres2(String id,String st1,String tno,String st2,String spem,String atmno,String dl,String t1,String t2){
		 final String quese = "update `hsrh` set money=?,st=?,tno=?,sm=?,atm=?,dl=?,ft=?,at=? where id=?;";
		 db.execSQL(quese, new Object[]{st1,st2,tno,spem,atmno,dl,t1,t2,id});
		 db.close();
	 }
	 
	 public int rethavechkid(String id){
		 final String quese = "select * from hsrh where id=?;"; 
		 Cursor ret = null;
		 ret = db.rawQuery(quese, new String[]{id});
		 final int co = ret.getCount();
		 ret.close();
		 db.close();
		 return co;
	 }
	 
	 
	 
	 
}

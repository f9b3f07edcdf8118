/*
 * Lists the saved favourite trains as buttons and books a seat on one of them for the date passed
 * in by the caller. A tap starts a worker thread that sends the order through HSR_WEB, and that
 * thread reports back through the Handler using numeric message codes. Success opens a passcode
 * dialog, whose submit runs a second worker. That worker confirms the booking, stores it in local
 * history, may send it to a server, and adds a calendar event. A long press deletes a favourite
 * and rebuilds the list. The cursor, VD and showAD are shared between the UI thread, the workers
 * and the handler.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;
import com.vpon.adon.android.VponDestroy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class Favlist extends Activity implements View.OnClickListener,View.OnLongClickListener {
private AdView adView;
private LinearLayout adonContainerView;
private String adOnKey = "YOUR_ADON_LICENSE_KEY";
/**
 * TN runs the order request (r1) and Tcallpass runs the passcode confirmation (Run_callpass); each
 * is a fresh Thread per attempt, because a Thread cannot be started twice.
 */
Thread t1,TN,Tcallpass;
private String SID,myTEL;
/**
 * Maps a button id, which is the row's cursor position, to the row's column 7 value, the key that
 * favdel_function deletes by.
 */
String[] longid;
Cursor cursor;
CookieStore cook;
public static Context myCnt = null;//for Vpon
HSR_WEB hw;
private String adt;
private String gmailacc ="";
HttpResponse response = null;
private String allcdate="",birdday="-";
AlertDialog.Builder ad=null;
private String passcode="",id="";
Bitmap bitmap=null;
ImageView ebiv=null;
View v1=null;
/**
 * Cursor position of the last tapped or long-pressed button; the worker, the handler and the
 * delete dialog all reread the row through it.
 */
private int VD=0;
int dayeff,favn=0;
/**
 * showAD is set on each tap and cleared when the progress dialog is cancelled, so a late order
 * result does not open the passcode dialog; MYSERVERSTATE decides whether pass_ok sends the
 * booking to the server.
 */
boolean showAD = false,MYSERVERSTATE=false;
MYSETUP my = new MYSETUP();
private String ID;
LinearLayout ld; 
Toast popup;
ProgressDialog progressBar;
Fav_DB favdb;
/**
 * Stored favourites hold 1-based indexes into this table; index 0 is the entry for none. For
 * example "1" shows station[1], but r1 sends it as "0".
 */
private String[] station= {"無","台北","板橋","桃園","新竹","台中","嘉義","台南","左營"};
String ffs,aas, carfft, caraat;
static String calanderURL = "";
static String calanderEventURL = "";
/**
 * Picks the calendar provider URIs once per class load: API level 8 and above use the
 * com.android.calendar authority, older releases the calendar authority.
 */
static 
{
	// 判斷android版本，版本2.2後新增資料夾
	if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
	{
		calanderURL = "content://com.android.calendar/calendars";
		calanderEventURL = "content://com.android.calendar/events";
	}
	else			
	{
		calanderURL = "content://calendar/calendars";
		calanderEventURL = "content://calendar/events";
	}
	
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_ui);
		
		hw = new HSR_WEB (this);
		favdb = new Fav_DB(this);
		
		// Reads the first row of the base settings, taking column 7 as SID and column 0 as the
		// phone number sent with every order; this needs at least one row.
		Base_DB bdb = new Base_DB(this); 
		Cursor cursor = bdb.getdata();
		cursor.moveToFirst();
		SID = cursor.getString(7);
		myTEL = cursor.getString(0);
		cursor.close();
		bdb.close();
		
		progressBar= new ProgressDialog(Favlist.this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading .......資料傳輸中\n網路速度會影響傳輸時間");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
	
		// The launching intent must carry these extras; dayeff, favn, allcdate, birdday and SERVER
		// all come from the caller, and allcdate is the date every order is placed for.
		Bundle bundle = Favlist.this.getIntent().getExtras(); 
		dayeff = bundle.getInt("dayeff");
		favn = bundle.getInt("favn");
		allcdate = bundle.getString("allcdate");
		birdday = bundle.getString("birdday");
		MYSERVERSTATE = bundle.getBoolean("SERVER");
		
		TextView td = (TextView) findViewById(R.id.cdate);
		td.setText(allcdate);
		
		//----廣告
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		windowManager.getDefaultDisplay().getMetrics(dm);
		
		// Banner size follows screen width, all at about a 6.7:1 ratio: up to 320 px gives 320x48,
		// 321 to 480 px gives 480x72, and anything wider keeps 720x108.
		int adwidth=720,adheight=108;//預設為720width
		if(dm.widthPixels<321){adwidth = 320;adheight=48;}
		else if(dm.widthPixels>320&&dm.widthPixels<481){adwidth = 480;adheight=72;}
		
		adonContainerView = (LinearLayout) findViewById(R.id.vpon);
		adView = new AdView(this, adwidth, adheight);
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		adonContainerView.addView(adView, rl);
		
		boolean autoRefreshAd = true;
		adView.setLicenseKey(adOnKey, AdOnPlatform.TW, autoRefreshAd); 
		// Each received ad is spun a full turn by rotationHoriztion; a failure is only logged.
		AdListener adListener = new AdListener(){
			// When ad is received
			
			public void onRecevieAd(AdView adView){
				Log.i("AdOn","OnRecevieAd");
				rotationHoriztion(0, 360,adView);
			}
			
			// When ad is failed to receive
			
			public void onFailedToRecevieAd (AdView adView){
				Log.i("AdOn","OnFailesToRecevieAd");
			}

		};
		adView.setAdListener(adListener);  
		//--廣告
		listbut();		
		
	}

	/**
	 * Rebuilds one button per favourite row, walking the cursor from the last row to the first.
	 * Each button id is the row's cursor position, so onClick, onLongClick and longid can find the
	 * row again after the list is reordered. With no rows the activity finishes and shows a toast
	 * instead. The cursor is kept open in the field and is left on the first row.
	 */
	private void listbut(){
		ld = (LinearLayout) findViewById(R.id.flinearLayout1);
		cursor = favdb.getdata();
		int count = cursor.getCount();
		if(count!=0){
			Log.d("Fav N",Integer.toString(count));
			longid = new String[count];
			cursor.moveToPosition(count-1);
			for(int i=0; i < count; i++){
				Button TmpBtn = new Button(this);
				String ff = cursor.getString(0);
				String aa = cursor.getString(1);
				String id = cursor.getString(3);
				// Train numbers shorter than four characters get two leading spaces so the columns
				// roughly line up in the button text.
				if(id.length() < 4)
					id = "  "+id;
				String ft = cursor.getString(4);
				String at = cursor.getString(5);
				
				longid[cursor.getPosition()] = cursor.getString(7);
				String str = station[Integer.parseInt(ff)]+" 到  "+station[Integer.parseInt(aa)]+"\n"+
				"車次 "+id+"     發車 "+ft+" 抵達 "+at;
				TmpBtn.setText(str);
				TmpBtn.setId(cursor.getPosition());
				TmpBtn.setGravity(Gravity.LEFT);
				TmpBtn.setTextSize(15);
				TmpBtn.setEnabled(true);
				TmpBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.btn_star_big_on, 0);
				TmpBtn.setOnLongClickListener(this);
				TmpBtn.setOnClickListener(this);
				ld.addView(TmpBtn);
				cursor.moveToPrevious();
			}
			cursor.moveToFirst();
		}else{
			Log.d("Fav N","無紀錄");
			Favlist.this.finish();
			Toast.makeText(this, "無車次資料", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onClick(View v) {
		showAD=true;
		if(favn==0)
			Toast.makeText(this, "最愛車次僅適用可訂位日期", Toast.LENGTH_SHORT).show();
		else{
			VD=v.getId();
			TN = new Thread(r1);
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					TN.interrupt();
					showAD=false;
				}
			});
			progressBar.setCancelable(true);
			progressBar.show();			
			cursor.moveToPosition(VD);
			TN.start();
		}
	}
	
	/**
	 * Worker body for an order. The passenger count comes from the checked radio button; "*" means
	 * the count is read from the e1 field, and an empty field becomes "5". The stations are
	 * converted from 1-based to 0-based before the blocking hw.to_order call. The result goes to
	 * the handler as code 8 (success while showAD is still true) or 7 (failure). Nothing is sent
	 * if the thread was interrupted by a cancel.
	 */
	private Runnable r1 = new Runnable(){
		public void run(){	
			RadioGroup rdg = (RadioGroup)findViewById(R.id.radioGroup1);
			int rdselect = rdg.getCheckedRadioButtonId();
			RadioButton b = (RadioButton)findViewById(rdselect);
			adt = b.getText().toString();

			if(adt.equals("*")){
				EditText e1 = (EditText)findViewById(R.id.e1);
				adt = e1.getText().toString();
				if(adt.equals(""))
					adt="5";
			}
			Log.i("adt",adt);
			cursor.moveToPosition(VD);
			ffs=cursor.getString(0);
			aas=cursor.getString(1);
			int f1 = Integer.parseInt(ffs)-1;
			int a1 = Integer.parseInt(aas)-1;
			ffs= Integer.toString(f1);
			aas= Integer.toString(a1);
			id = cursor.getString(3);
			carfft = cursor.getString(4);
			caraat = cursor.getString(5);
			Log.i("Click Fav", id+"-"+ffs+"-"+aas+"-"+allcdate);
			boolean hw_state= hw.to_order(SID, myTEL, allcdate, ffs, aas, id, adt);
			if(!TN.isInterrupted()){
				if(hw_state){
					if(showAD){
						//---showAD
						Message message = new Message();
						message.what = 8;
						handler.sendMessage(message);
						Log.i("R1", "T.T");
					}
				}else{
					//---------------------訂位失敗
					Message message = new Message();
					message.what = 7;
					handler.sendMessage(message);
					Log.i("R1", "T.T");
				}
				Log.i("R1", "!.T");
			}else{
				Log.i("R1", "E.F");
			}
			
		}
	};
	
	
	/**
	 * Sends the typed passcode. On success pass_ok runs right here on the worker thread, and on
	 * failure code 888 lets the handler decide between retrying and showing the error.
	 */
	private Runnable Run_callpass = new Runnable(){
		public void run(){
			boolean hw_state= hw.to_pass(passcode);
			if(hw_state)
				pass_ok();
			else
			{
				Message message = new Message();
				message.what = 888;
				handler.sendMessage(message);	
			}
		}
	};

	/**
	 * Runs on the UI thread and turns worker results into UI. 7 shows the order error, 8 opens the
	 * passcode dialog, 9 deletes the selected favourite, 883 vibrates for 100 ms and reports a bad
	 * ID number, 885 and 886 show the booking summary with calendar success or failure, and 888
	 * handles a failed passcode.
	 */
	private Handler handler = new Handler()
	{
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what){
	    	case 7://----------------------訂位失敗
				progressBar.dismiss();
				showAlertDialog(Favlist.this, "執行錯誤", hw.get_errstring(), true);
	    	break;
	    	case 8:
				progressBar.dismiss();
				show_ad();
				ad.show();
	    	break;
			case 9:
				favdel_function(longid[VD]);
				progressBar.dismiss();
				ld = (LinearLayout) findViewById(R.id.flinearLayout1);
				ld.removeAllViewsInLayout();
				// The old cursor is closed before listbut, because listbut replaces the field with
				// a new query.
				cursor.close();
				listbut();
				msg.what=0;
			break;
			case 883:
				progressBar.dismiss();
				 Vibrator Vbr2 = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
	        	 Vbr2.vibrate(100);
	    		 Toast t1 = Toast.makeText(getApplicationContext(), "身分證字號錯誤", Toast.LENGTH_LONG);
	    		 t1.show();
    		break;
			case 885: //購票完成
				progressBar.dismiss();
				String paydl;
				// A payment deadline of "30min" is turned into the wording for thirty minutes
				// before departure; any other value is shown as given.
				if(hw.get_paydl().equals("30min"))
					paydl="發車前30分鐘";
				else
					paydl=hw.get_paydl();
				showAlertDialog_orderok(Favlist.this, "", "出發日<font color=\"#ff0000\"> "
						+ hw.get_godate() + "</font><br><font color=\"#ff0000\">"
						+ hw.get_webffs() + "</font>(" + hw.get_webfft() + ") 往 <font color=\"#ff0000\">"
						+ hw.get_webaas() + "</font>(" + hw.get_webaat()
						+ ") <br>車次<font color=\"#ff0000\">"
						+ hw.get_webcarno()
						+ "</font><br>訂位代碼  <font color=\"#ff0000\">"
						+ hw.get_HSRID()
						+ "</font> <br>請於 <font color=\"#ff0000\">"
						+ paydl
						+ "</font> 前完成付款，謝謝<p><font color=\"#ff0000\">訂位紀錄已成功加入Gmail日曆</font>\n("+gmailacc+")", true);
			break;
			case 886: //購票完成
				progressBar.dismiss();
				String paydl2;
				if(hw.get_paydl().equals("30min"))
					paydl2="發車前30分鐘";
				else
					paydl2=hw.get_paydl();
				showAlertDialog_orderok(Favlist.this, "", "出發日<font color=\"#ff0000\"> "
						+ hw.get_godate() + "</font><br><font color=\"#ff0000\">"
						+ hw.get_webffs() + "</font>(" + hw.get_webfft() + ") 往 <font color=\"#ff0000\">"
						+ hw.get_webaas() + "</font>(" + hw.get_webaat()
						+ ") <br>車次<font color=\"#ff0000\">"
						+ hw.get_webcarno()
						+ "</font><br>訂位代碼  <font color=\"#ff0000\">"
						+ hw.get_HSRID()
						+ "</font> <br>請於 <font color=\"#ff0000\">"
						+ paydl2
						+ "</font> 前完成付款，謝謝<p><font color=\"#ff0000\">訂位紀錄加入Gmail日曆失敗</font>", true);
			break;
			case 888:	
				progressBar.dismiss();
				// Error code 602 restarts the whole order from r1 with the same row and a fresh
				// thread and cancel listener; every other code only shows the error text.
				if(hw.get_errcode()==602){
					showAD=true;
					hw.show_Errstring_toast();
					TN = new Thread(r1);
					progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							TN.interrupt();
							showAD=false;
						}
					});
					progressBar.setCancelable(true);
					progressBar.show();			
					cursor.moveToPosition(VD);
					TN.start();

				}else
					Toast.makeText(getApplicationContext(), hw.get_errstring(), Toast.LENGTH_LONG).show();
				}
	    	super.handleMessage(msg);
	    }
	};
	

	@Override
	public boolean onLongClick(View v) {
		VD=v.getId();
		AlertDialog.Builder favdel = new AlertDialog.Builder(this);
		favdel.setTitle("刪除最愛車次");
		favdel.setMessage("確定刪除最愛車次!!");
		favdel.setNegativeButton("刪除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			favdel_function(longid[VD]);
			progressBar.dismiss();
			ld = (LinearLayout) findViewById(R.id.flinearLayout1);
			ld.removeAllViewsInLayout();
			cursor.close();
			listbut();
			}});
		
		favdel.show();
		return true;
	}
	
	/**
	 * Runs on the Run_callpass worker after a confirmed booking. It writes the history record with
	 * the seat code prefixed by "eb", then sends it to the server when MYSERVERSTATE is set,
	 * ignoring any error. Last it adds the calendar event. Any exception there, such as a calendar
	 * query with no rows, switches the result message from 885 to 886.
	 */
	private void pass_ok(){
		

		Hsrhistory hh = new Hsrhistory(this);
		String eboff = "eb"+hw.get_eb();
		hh.new_writehsr(hw.get_telid(),hw.get_godate(),hw.get_webffs(),hw.get_webaas(),
				Integer.parseInt(hw.get_adt()),hw.get_webcarno(),hw.get_webfft(),hw.get_webaat(),
				hw.get_HSRID(),hw.get_infoprice(),"-----",hw.get_paydl(),"00000",eboff);
		hh.close();
		try {
			if (MYSERVERSTATE) {
				hw.send_2server();
				Log.i("Send server", "2Server");
			}
		} catch (Exception e) {
		}
		//-----將紀錄寫入google calendar
		try{
			addrectomp(hw.get_telid(),hw.get_godate(),hw.get_webffs(),hw.get_webaas(),
					Integer.parseInt(hw.get_adt()),hw.get_webcarno(),hw.get_webfft(),hw.get_webaat(),
					hw.get_HSRID(),hw.get_infoprice());
			Message msg = new Message();
			msg.what = 885;
			handler.sendMessage(msg);
		}catch(Exception e){
			Message msg = new Message();
			msg.what = 886;
			handler.sendMessage(msg);
		}


	}
	/**
	 * Builds the passcode dialog from the current HSR_WEB results but does not show it; the
	 * handler calls ad.show() afterwards. Placeholder dashes are set first and then overwritten
	 * with the order values. showAD is cleared at the end, so a later cancel has nothing to
	 * suppress.
	 */
	private void show_ad(){
		ad=new AlertDialog.Builder(this);
			v1  = this.getLayoutInflater().inflate(R.layout.passcode, null);
			TextView godate,ffss,aass,carno,ft,at,m1,m2; 
			godate = (TextView)v1.findViewById(R.id.godate);
			ffss = (TextView)v1.findViewById(R.id.ff);
			aass = (TextView)v1.findViewById(R.id.aa);
			carno = (TextView)v1.findViewById(R.id.carno);
			ft = (TextView)v1.findViewById(R.id.ft);
			at = (TextView)v1.findViewById(R.id.at);
			m1 = (TextView)v1.findViewById(R.id.m1);
			m2 = (TextView)v1.findViewById(R.id.m2);
			godate.setText("----/--/--");
			ffss.setText("--");
			aass.setText("--");
			carno.setText("----");
			ft.setText("--:--");
			at.setText("--:--");
			m1.setText("----*-");
			m2.setText("----");		
			
			godate.setText(hw.get_godate());
			ffss.setText(hw.get_webffs());
			aass.setText(hw.get_webaas());
			carno.setText(hw.get_webcarno());
			ft.setText(hw.get_webfft());
			at.setText(hw.get_webaat());
			m1.setText(hw.get_pricemath());
			m2.setText(hw.get_infoprice());
			ImageView ebiv = (ImageView)v1.findViewById(R.id.ebii);
			// Seat code picks the badge image: 7, 8, 9 and 65 each have one, and any other code
			// hides the view with alpha 0.
			switch(hw.get_eb()){
			case 7:
				ebiv.setImageResource(R.drawable.ebb1);
			break;
			case 8:
				ebiv.setImageResource(R.drawable.ebb8);
			break;
			case 9:
				ebiv.setImageResource(R.drawable.ebb2);
			break;
			case 65:
				

				ebiv.setImageResource(R.drawable.ebb65);
				Log.i("eb", "65");

			break;
			default:
				ebiv.setAlpha(0);
			}
			ImageView iv = (ImageView)v1.findViewById(R.id.iv);
			iv.setImageBitmap(hw.bitmap);
			ad.setView(v1);
			
			ad.setNegativeButton("離開", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 try {
					     // Sets the hidden mShowing field of the dialog's superclass through
					     // reflection; if the field is missing, the error is only printed.
					     Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
					     field.setAccessible( true );
					     // 将mShowing变量设为true，使对话框不会关闭
					     field.set( dialog, true );
					 } catch (Exception e) {
					     e.printStackTrace();
					 }
				}});
			ad.setNeutralButton("資料送出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{	
					 try {
					     Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
					     field.setAccessible( true );
					     // 将mShowing变量设为true，使对话框不会关闭
					     field.set( dialog, true );
					 } catch (Exception e) {
					     e.printStackTrace();
					 }
					// A SID equal to this fixed value blocks booking and shows a message asking
					// for the basic data to be set up first.
					if(SID.equals("A123456789")){
						showAlertDialog(Favlist.this, "執行錯誤", "訂票功能需先設定基本資料", true);
					}else{
						EditText passe = (EditText)v1.findViewById(R.id.passe);	
						passcode = passe.getText().toString();
									
						// The spinner is made non-cancelable here, because Tcallpass has no
						// interrupt handling and the booking must finish either way.
						progressBar.setCancelable(false);
						progressBar.show();
						Tcallpass = new Thread(Run_callpass);
						Tcallpass.start();
					}
				}});
			showAD=false;
	}	
	/**
	 * Reports every response as not needing a redirect and gives no target, so an HTTP client
	 * using it would return redirect responses as they are.
	 */
	public class DummyRedirectHandler implements RedirectHandler {
		 public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		  return null;
		 }
		 public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		  return false;
		 }
		}
	
	/**
	 * Uses its own short-lived Fav_DB rather than the favdb field, so the list cursor held by
	 * favdb stays usable until the rebuild.
	 */
	public void favdel_function(String vid){
		Fav_DB favdb1 = new Fav_DB(this);
		favdb1.delfav(vid);
		favdb1.close();
	}
	public void addrectomp(String iid,String godate,String ffname,String aaname,int pop,
			String carnoid,String fftime,String aatime,String tickno,String price) {

		String calId;
		//In order to read/write calendars, simply specify the URI `content://com.android.calendar/calendars`
		Cursor userCursor1 = getContentResolver().query(Uri.parse(calanderURL),
				null, null, null, null);
		try {
			userCursor1.moveToFirst();
			do {
				String temp = userCursor1.getString(userCursor1.getColumnIndex("name"));
				calId = userCursor1.getString(userCursor1.getColumnIndex("_id"));
				if(temp.indexOf("@gmail.com")>0){
					gmailacc=temp;
					break;
				}		
			} while (userCursor1.moveToNext());
		} finally {
			userCursor1.close();
		}
		//-----------------------------------------
		String mytitle ="高鐵- "+ffname+"->"+aaname;
		String mydes ="高鐵("+carnoid+"車次)取票代碼-"+tickno+";行駛時間 "+fftime+"-"+
		aatime+";票價-"+price+";若已完成付款，請儘早取票，避免現場排隊取票耽誤您的行程。EasyHSR 祝您旅途愉快。";
		
		// godate is read as year/month/day; the month is decreased because Calendar months start
		// at 0, so "/05/" becomes 4. Seconds and milliseconds keep the current time's values.
		String[] temp = godate.split("/");
		int mYear = Integer.parseInt(temp[0]);
		int mMonth = Integer.parseInt(temp[1])-1;
		int mDay = Integer.parseInt(temp[2]);
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(mYear,mMonth,mDay);
		
		  // Times are "HH:MM", so "08:30" sets hour 8 and minute 30. The end time reuses the same
		  // day, so an arrival past midnight would come before the start.
		  String[] temp1 = fftime.split(":");
		  int tHH = Integer.parseInt(temp1[0]);
		  int tMM = Integer.parseInt(temp1[1]);

		  mCalendar.set(Calendar.HOUR_OF_DAY, tHH);
		  mCalendar.set(Calendar.MINUTE, tMM);
		  long start = mCalendar.getTime().getTime();  

		  String[] temp2 = aatime.split(":");
		  tHH = Integer.parseInt(temp2[0]);
		  tMM = Integer.parseInt(temp2[1]);

		  mCalendar.set(Calendar.HOUR_OF_DAY, tHH);
		  mCalendar.set(Calendar.MINUTE, tMM);
		  long end = mCalendar.getTime().getTime();
		  
		  ContentValues event = new ContentValues();
		  event.put("title", mytitle);
		  event.put("description", mydes);
		  // 插入帳號的id
		  event.put("calendar_id", Integer.parseInt(calId ));
		  event.put("dtstart", start);
		  event.put("dtend", end);
		  event.put("hasAlarm", 1);
		  // Event time zone is fixed at GMT+8, and hasAlarm 1 asks the provider to flag the event
		  // as having a reminder.
		  event.put("eventTimezone", "GMT+8");
		  getContentResolver().insert(
				  Uri.parse(calanderEventURL), event);
		} 
		
	// --Activity的end函數----
	public void onDestroy(){
		// Closes the list cursor and the favourites database held since onCreate, then releases
		// the ad view's resources.
		cursor.close();
		favdb.close();
		VponDestroy.remove(Favlist.this);
		super.onDestroy();
		Log.i("Fav", "onDestroy");
	}

	public void onPause(){
		super.onPause();
		Log.i("fav", "onPause");
	}
	//check network state//
	public boolean haveInternet(){
		boolean result = false;
		Socket skt = new Socket();		
		SocketAddress sktAdd = new InetSocketAddress(my.get_server_IP(),80);
		
		try {
			skt.connect(sktAdd, my.get_connect_TIME());
			
			if(!skt.isConnected()){
				MYSERVERSTATE=false;
			}else{
				MYSERVERSTATE=true;
				result=true;
			}
			skt.close();
		}catch (IOException e){
			MYSERVERSTATE=false;
		}
		return result;
	}	
	
	public void rotationHoriztion(int beganDegree, int endDegree,
	AdView view) {
	// Depth is half the view height, pushed back; a 48 px banner gives -24, and 160,24 is the
	// pivot.
	float zDepth = (float) (-0.5 * view.getHeight());
	Rotate3dAnimation rotation = new Rotate3dAnimation(beganDegree,
			endDegree, 160.0f, 24.0f,
			zDepth, true);
	
	
	// One second with an accelerating rate, so the spin speeds up until it stops; the listener
	// callbacks do nothing.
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
	view.startAnimation(rotation);
	}	
	
	   /**
	    * Shows a plain message with a power-off icon; the OK handler is empty, so the button just
	    * closes the dialog.
	    */
	   public void showAlertDialog(Context context, String title, String message, Boolean status) {

			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setIcon(R.drawable.poweroff);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
			});
			alertDialog.show();
			}
	
	   /**
	    * Shows the booking summary, where message is HTML so the red font tags are rendered. Its
	    * button opens History with birdday and finishes this activity, so back does not return to
	    * the finished order.
	    */
	   public void showAlertDialog_orderok(Context context, String title, String message, Boolean status) {
		   AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		   View newv  = this.getLayoutInflater().inflate(R.layout.order_ok_501, null);
		   TextView tvmsg1 = (TextView)newv.findViewById(R.id.msg1_501);
		   TextView tvmsg2 = (TextView)newv.findViewById(R.id.msg2_501);
		   TextView tvid = (TextView)newv.findViewById(R.id.id_501);
		   tvid.setText(ID);
		   tvmsg1.setText(Html.fromHtml(message));
		   tvmsg2.setText("此軟體為免付費軟體，如覺的此軟體對您有幫助，煩請點擊廣告，您的小小一個動作，是給我們最大的鼓勵，謝謝。");
		   alertDialog.setView(newv);
		
		   alertDialog.setButton("完成", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   Intent intent = new Intent();
			   Bundle bundle = new Bundle(); 
			   bundle.putString("birdday", birdday);
			   intent.putExtras(bundle);
			   intent.setClass(Favlist.this, History.class);
			   startActivity(intent);
			   Favlist.this.finish();
			   }
		   });
		   alertDialog.show();
		   }
	
}

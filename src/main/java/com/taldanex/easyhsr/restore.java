/*
 * Restores booking-history records from the server after a two-step SMS code check. call_getsms
 * asks the server to text a code. call_pass collects that code and an ID in a dialog, then starts
 * thread T_HW running send_server. send_server verifies the code and, on success, downloads lines,
 * keeps the new ones and writes them into Hsrhistory. The worker never touches views: every
 * outcome goes to handler as a numbered Message, and handler dismisses the spinner and shows the
 * matching dialog. passcode and key_id are set before T_HW starts; workstring and restore_total
 * are filled by the worker and read by handler.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class restore extends Activity {

/**
 * v2 is kept as a field so the submit button's listener can read the EditTexts from the same
 * inflated layout.
 */
AlertDialog.Builder paydialog = null;
View v2 = null;
/**
 * Written on the UI thread in the submit click before T_HW starts, then read by
 * sendPostDataToInternet in mode 1.
 */
String passcode;
String key_id = "";
/**
 * workstring is sized from the count on the server's "TART" line; restore_total counts the filled
 * slots and is reported by message 902.
 */
String[] workstring;
int restore_total = 0;
Thread T_pass,T_HW;
// 執行等待畫面
    ProgressDialog progressBarHW;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.restore_ui);
	progressBarHW = new ProgressDialog(this);
	// 設定等候畫面的狀態
	progressBarHW.setCancelable(true);
	// 設定訊息
	progressBarHW.setMessage("資料傳送中 ...");
	// 設定圈圈圖型
	progressBarHW.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	// Cancelling only sets T_HW's interrupt flag. send_server polls it once per response line and
	// once before writing, so a blocking request is not cut short by it.
	progressBarHW.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	@Override
    	public void onCancel(DialogInterface arg0) {
    	// 取消等待畫面時中斷傳送執行緒
    		T_HW.interrupt();
    	}});
	}
	
	
	
	
	
	/**
	 * Runs on the calling thread. It reads the profile row from Base_DB (column 7 as SID, column 0
	 * as the phone), requests an SMS code and maps the reply to a handler message.
	 */
	public void call_getsms(View v){
		
		Base_DB bdb = new Base_DB(this);
		Cursor cursor ;
		cursor =bdb.getdata();
		cursor.moveToFirst();
		String  SID= cursor.getString(7);
		String  myTEL= cursor.getString(0);
		cursor.close();
		bdb.close();
		// If either stored value equals the fixed literal, an error dialog appears whose OK posts
		// 999 and finishes the activity.
		if(SID.equals("A123456789")||myTEL.equals("0912345678"))
		{	
			showAlertDialog(restore.this, "執行錯誤", "訂票功能需先設定基本資料", true);
		}
 		else
		{ 
			// Mode 2 posts "0_SID_TEL_000000". Replies map as "ED"→905, "RE"→906, "NOANSWER"→901
			// and anything else→907.
			String check_pass =sendPostDataToInternet(2);
			Log.i("pass sms", check_pass);
			if(check_pass.equals("ED"))
			{
				Message msg = new Message();
  	            msg.what = 905;
				handler.sendMessage(msg); 
				// 驗證碼已發送，請檢查簡訊
			}
			else
			if(check_pass.equals("RE"))
			{
				Message msg = new Message();
  	            msg.what = 906;
				handler.sendMessage(msg); 
				// 6小時內僅能發送1次驗證碼
			}
			else
			if(check_pass.equals("NOANSWER"))
			{
				Message msg = new Message();
  	            msg.what = 901;
				handler.sendMessage(msg); 
				// 有可能網路異常 或 無法連結伺服器
			}
			else
			{
				// Any reply not matched above, including unexpected text, is treated as a
				// successful send.
				Message msg = new Message();
  	            msg.what = 907;
				handler.sendMessage(msg); 
				// 已發送驗證碼簡訊至您手機，驗證碼有效時間為20分鐘，每6小時可再重新發送1次，謝謝
			}
		}	
	}
	/**
	 * The dialog's Leave button only dismisses it. Submit reads the code and ID, shows the spinner
	 * and hands the work to a new T_HW thread.
	 */
	public void call_pass(View v)
	{
		
		paydialog = new AlertDialog.Builder(this);  
 		v2 = getLayoutInflater().inflate(R.layout.res_pass, null);
 		 paydialog.setView(v2);  
 		
 		 paydialog.setNegativeButton("離開",new DialogInterface.OnClickListener() {  
		    @Override  
		    public void onClick(DialogInterface dialog, int which) {  
		    }  
		    
		 });
 		
 		paydialog.setNeutralButton("資料送出",new DialogInterface.OnClickListener() {  
	        @Override  
		    public void onClick(DialogInterface dialog, int which) {  
		     	EditText passtext = (EditText)v2.findViewById(R.id.pass);
		    	passcode =  passtext.getText().toString();
		    	EditText idtext = (EditText)v2.findViewById(R.id.meid);
		    	String temp =idtext.getText().toString(); 
		    	// The ID is uppercased before it is sent, e.g. "a12" becomes "A12".
		    	key_id = temp.toUpperCase();
		    	progressBarHW.show();		
				T_HW= new Thread(work);
				T_HW.start();
		    }	              
	          
	    });  
 		
 		 paydialog.show(); 
		
		}
	
	   
	Runnable work = new Runnable() {
	public void run() {
		
		send_server();
	}
    };
     
    /**
     * Runs on T_HW. In mode 1 "TIMEBAD" maps to 903, "PASSERR" to 904 and "NOANSWER" to 901. Any
     * other reply except "PASSOK" sends no message.
     */
    private void send_server()
    {
  	  	String check_pass =sendPostDataToInternet(1);
  		if(!check_pass.equals("PASSOK"))
  		{
  			if(check_pass.equals("TIMEBAD"))
  	 		{
  	  	 		Message msg = new Message();
  	  	        msg.what = 903;
  	 	     	handler.sendMessage(msg);
  	 		}
  	  	 
  	  		if(check_pass.equals("PASSERR"))
  	  	 	{
  	  	 	Message msg = new Message();
  	  	    msg.what = 904;
  	 	 	handler.sendMessage(msg);
  	  	 	}
  	  	 
  	  		if(check_pass.equals("NOANSWER"))
  	  	 	{
  	  	 	Message msg = new Message();
  	  	    msg.what = 901;
  	 	 	handler.sendMessage(msg);
  	  	 	}
  		}
  		else 
  		{	String IP = new MYSETUP().get_server_IP(); 
  			// The counter is reset before each download so a second restore in the same activity
  			// starts from slot 0.
  			restore_total = 0;
			Cursor cursor ;
 			new HSR_WEB(this);
 			Base_DB bdb = new Base_DB(this);
 			cursor =bdb.getdata();
		    cursor.moveToFirst();
 			String  SID= cursor.getString(7);
 	 		String  myTEL= cursor.getString(0);
 	 		cursor.close();
 			bdb.close();
 			// The restore request carries SID and phone joined by "_", e.g. "X1" and "0900" give
 			// "X1_0900".
 			String server_string = SID +"_"+myTEL;
 	 		Log.i("post DATA", server_string);
 				
 			String URLstring = "http://"+ IP+ "/android_data_restore.php";

			HttpPost httpRequest = new HttpPost(URLstring); 
			List <NameValuePair> params = new ArrayList <NameValuePair>(); 
			params.add(new BasicNameValuePair("data", server_string)); 
			HttpResponse httpResponse; 
			DefaultHttpClient client1 = new DefaultHttpClient(); 
				
			 
			 
				try { 
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
					httpResponse = client1.execute(httpRequest); 
					if (httpResponse.getStatusLine().getStatusCode() == 200) { 
					// 讀取回應資料
						BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()),60*1024);
						String line;
		            	while ((line = in.readLine()) != null)
		            	{  
		            	 	// A cancel stops reading here. The write phase below is skipped by the
		            	 	// same flag.
		            	 	if(T_HW.isInterrupted())
		                   	{
		               		break;
		                   	} else
		                if(line.indexOf("TART") > 0)
		                {
		                	// The line with "TART" past index 0 carries the record count as its
		                	// second "_" field: "START_5" has "TART" at index 1 and yields an
		                	// array of 5.
		                	int temp_N = Integer.parseInt(line.split("_")[1]);
		                	workstring = new String[temp_N];
		                  
		                }
		                // This test is separate from the "TART" branch, so every line is also
		                // checked for the phone number after position 0.
		                if(line.indexOf(myTEL) > 0)
						{
							Log.i("handle String",line);
		                	// The second "_" field is the record id. If rethavechkid reports it
		                	// already stored, the line is skipped; otherwise it takes the next
		                	// workstring slot. The slot count must therefore cover every new
		                	// matching line.
		                	String temp_id =line.split("_")[1];
			                Hsrhistory hh = new Hsrhistory(this);
			                if(hh.rethavechkid(temp_id)>0)	
			                {	Log.i("RESTORE", "已有紀錄");
			                	hh.close();
			                }		               	
			                else
			                {
			                	Log.i("RESTORE", "加入紀錄");
			                	hh.close();
					 			workstring[restore_total]=line;
					 			restore_total++;
			                }	
						}
		                              
		            	}
		            	in.close();
		         	
					} 
					else
					{
						// Non-200 status, protocol errors and IO errors all report 901 and return
						// before anything is written. Other exceptions fall through to the write
						// phase with the lines gathered so far.
						Message msg = new Message();
			  	        msg.what = 901;
						handler.sendMessage(msg); 
						return;
					}
				} catch (ClientProtocolException e) {
					Message msg = new Message();
		  	        msg.what = 901;
					handler.sendMessage(msg); 
					return;
				} catch (IOException e) {
					Message msg = new Message();
		  	        msg.what = 901;
					handler.sendMessage(msg); 
					return;
				} catch (Exception e) {
				}
				
				// Each kept line is parsed by HSR_WEB.string_2_rec and written with fixed "-----"
				// and "00000" fields. get_eb() returning 3 becomes "eb3".
				if(!T_HW.isInterrupted())
				{
					 
					 for (int index=0;index<restore_total;index++)
					 {
						
						 Log.i("WorkString", workstring[index])	; 
						 HSR_WEB hw = new HSR_WEB(this);
						 hw.string_2_rec(workstring[index]);
						Hsrhistory hh1 = new Hsrhistory(this);
						String eboff = "eb"+Integer.toString(hw.get_eb());
						hh1.new_writehsr_restore(hw.get_telid() , hw.get_godate() , hw.get_webffs() , 
							hw.get_webaas() , Integer.parseInt(hw.get_adt()), 
							hw.get_webcarno(), hw.get_webfft(), hw.get_webaat(), hw.get_HSRID() , 
							hw.get_infoprice() , "-----" , hw.get_paydl() ,"00000",eboff );
						hh1.close(); 
						 
					
					// 資料庫加入RESTORE紀錄
					 }
					 // 902 is sent even when restore_total is 0, giving a "0 records" message.
					 Message msg = new Message();
		     	     msg.what = 902;
		     	     handler.sendMessage(msg);
				}
  			}
     }
    
    
    
//---------------------------------------------------------------
    	public void showAlertDialog(Context context, String title, String message, Boolean status) {
        	// Pressing OK posts 999, so this dialog always closes the activity after the user
        	// acknowledges it.
        	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        	alertDialog.setTitle(title);
        	alertDialog.setMessage(message);
        	alertDialog.setIcon(R.drawable.poweroff);
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			Message msg = new Message();
  	                msg.what = 999;
  	                handler.sendMessage(msg);
        		
        		}
        		});
        	alertDialog.show(); 
    	}//-------------------------------------------------------------
    	public void showAlertDialog_noclose(Context context, String title, String message, Boolean status) {
        	// OK here only dismisses the dialog, leaving the user on this screen to retry.
        	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        	alertDialog.setTitle(title);
        	alertDialog.setMessage(message);
        	alertDialog.setIcon(R.drawable.poweroff);
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		}
        		});
        	alertDialog.show(); 
    	}
  //--------------------------------------------------------------------------------------
    	private Handler handler = new Handler() {
      	@Override
              public void handleMessage(Message msg) {
                  switch(msg.what) {
                  case 901:
                	  progressBarHW.dismiss();
                	  showAlertDialog(restore.this, "執行錯誤","有可能網路異常 或 無法連結伺服器，建議重新操作或稍後再試。", true);
                      break;
                  case 902:
                	  progressBarHW.dismiss();
                	  // Reads restore_total as left by the worker, which finished its loop before
                	  // sending 902.
                	  showAlertDialog(restore.this, "執行完成","資料寫入完畢\n"+"共寫入 "+restore_total+" 筆資料", true);
    	    		  break;
    	    	  case 903:
    	    		  progressBarHW.dismiss();
                	  showAlertDialog_noclose(restore.this, "執行錯誤","驗證碼時效過期(20分鐘)", true);
                      break;
    	    	  case 904:
    	    		  progressBarHW.dismiss();
                	  showAlertDialog_noclose(restore.this, "執行錯誤","驗證碼錯誤", true);
                      break;
    	    	  case 905:
                	  // 905 uses the closing dialog, so acknowledging it ends the activity.
                	  showAlertDialog(restore.this, "執行錯誤","驗證碼已發送，請檢查簡訊", true);
                      break;
    	    	  case 906:
                	  showAlertDialog_noclose(restore.this, "執行錯誤","6小時內僅能發送1次驗證碼", true);
                      break;
    	    	  case 907:
                	  showAlertDialog_noclose(restore.this, "執行完成","已發送驗證碼簡訊至您手機，驗證碼有效時間為20分鐘，每6小時可再重新發送1次，謝謝。", true);
                      break;
    	    	  case 999:
    	    		  finish();
    	    		  
    	    		  break;
                  default:
                      break;
                  }
                  super.handleMessage(msg);
              } 
          };
     
  //-----------------------------------------------------------------------------------------------------------------------------
     //送出 ID pass 到server
 private String sendPostDataToInternet(int mode) {
  	
  		Cursor cursor ;
 		Base_DB bdb = new Base_DB(this);	
 		cursor =bdb.getdata();
 		cursor.moveToFirst();
 		String  SID= cursor.getString(7);
		String  myTEL= cursor.getString(0);
		cursor.close();
		bdb.close();
		
		MYSETUP my = new MYSETUP(); 
		String IP = my.get_server_IP(); 
		String web = "http://"  + IP +"/android_data_restore_pass.php";
	
		
		HttpPost httpRequest = new HttpPost(web);
		Log.i("PASS WEB", web);
		// Post運作傳送變數必須用NameValuePair儲存
		String strTxt = "";
		switch (mode) {
		case 1:
			// With key_id "A1", phone "0900" and passcode "1234" this gives "1_A1_0900_1234".
			strTxt = "1_"+key_id+"_" + myTEL+"_"+passcode;  // 送出驗證碼
			break;
			
		case 2:
			strTxt = "0_"+SID + "_" + myTEL + "_" +"000000";  // 要求發送SMS驗證碼
			break;
	  	default:
			break;
		}
		
		Log.i("strTxt", "mode " + mode);
		List <NameValuePair> params = new ArrayList <NameValuePair>(); 
		params.add(new BasicNameValuePair("data", strTxt)); 

		// 發出HTTP request
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// 若狀態碼為200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取出迴應字串
				String strResult = EntityUtils.toString(httpResponse.getEntity());				
				
				return strResult;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached on a non-200 status or on any exception, so callers treat "NOANSWER" as a
		// network failure.
		return "NOANSWER";
		
	}
	
	
	}

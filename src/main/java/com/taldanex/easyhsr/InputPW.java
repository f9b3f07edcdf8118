package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class InputPW extends Activity {
	
	ProgressDialog progressBar;
	DefaultHttpClient client = new DefaultHttpClient();
	private String aID;
	Header[] headerstr = null;
	@Override
	public void onCreate(Bundle bundle) {  
	 super.onCreate(bundle);  	 
	 
	 setContentView(R.layout.paypwd);
	 Bundle bundlen=this.getIntent().getExtras();
     String msg =bundlen.getString("msg");
     aID = bundlen.getString("aID");
     
	} 
	
	public void sendgo1(View v) { 
		final Base_DB bdb = new Base_DB(this);
		Cursor ret = bdb.getdata();
		ret.moveToFirst();
        if(ret.getString(3).equals("0")){
        	ret.close();
        	bdb.close();
			Toast popup=Toast.makeText(this,"信用卡資料不完整",Toast.LENGTH_SHORT);
			popup.show(); 
        	
        }else{
        	String cc = ret.getString(1);
        	final String ym = ret.getString(4);
        	final String sec = ret.getString(6);
        	ret.close();
        	cc = bdb.getvisa(cc,sec);
        	bdb.close();
        	EditText pe = (EditText)findViewById(R.id.pe);
        	
        	if (pe.length() == 4) {
        	String pw = pe.getText().toString();
        	
    		Intent intent = new Intent();  
        	Bundle bundle = new Bundle(); 
    		bundle.putString("pw", pw);
    		bundle.putString("cc", cc);
    		bundle.putString("ym", ym);
    		bundle.putString("aID", aID);
    		
    		intent.putExtras(bundle);  		
    		intent.setClass(this,VisaPay.class);
    		startActivityForResult(intent, 0);

        	}else{
        	Toast popup=Toast.makeText(this,"不足4碼",Toast.LENGTH_LONG);
        	popup.show();
        	}
        }
	}
	
	public void sendgo2(View v) { 
    	EditText ecc1 = (EditText)findViewById(R.id.editText2);
    	EditText ecc2 = (EditText)findViewById(R.id.editText3);
    	EditText ecc3 = (EditText)findViewById(R.id.editText4);
    	EditText ecc4 = (EditText)findViewById(R.id.editText5);
    	
    	EditText eccm = (EditText)findViewById(R.id.editText6);
    	EditText eccy = (EditText)findViewById(R.id.editText1);
    	
    	final String inputcc = ecc1.getText().toString() + ecc2.getText().toString() + ecc3.getText().toString();
    	String my = eccm.getText().toString() + "/" + eccy.getText().toString(); 
    	if ((inputcc.length() >= 12) && (ecc4.getText().toString().length() >= 4) && (my.length() >= 4)){
    		Intent intent = new Intent();  
        	Bundle bundle = new Bundle(); 
    		bundle.putString("pw", ecc4.getText().toString());
    		bundle.putString("cc", inputcc);
    		bundle.putString("ym", my);
    		bundle.putString("aID", aID);
    		
    		intent.putExtras(bundle); 
    		intent.setClass(this,VisaPay.class);
    		startActivityForResult(intent, 0);
    	}else{
    		Toast.makeText(this,"信用卡格式錯誤!",Toast.LENGTH_SHORT).show();
    	}
	}
	
	public void sendgo3(View v) { 					
		Intent ie=new Intent(Intent.ACTION_VIEW,Uri.parse("https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History"));  
        startActivity(ie);
	}
	

	public void testcode(){

		
		Intent intent = new Intent();   
		Bundle bundle = new Bundle(); 
        bundle.putString("aID", aID);
        intent.putExtras(bundle);  
		intent.setClass(this,TestCode.class);
		startActivityForResult(intent, 0);
		
	
}
	final static int XMENU0 = 9990011;
	final static int XMENU1 = 9990012;
	 
	public boolean onCreateOptionsMenu(Menu menu) {   
		 
	   menu.add(0,XMENU0, 0,"??測試用??").setIcon(android.R.drawable.ic_menu_rotate);
	   menu.add(0,XMENU1, 1,"離開").setIcon(android.R.drawable.ic_menu_set_as);


	   return super.onCreateOptionsMenu(menu);
	}	 
	public boolean onOptionsItemSelected(MenuItem item) {    
		switch (item.getItemId()) {      
		case XMENU0:
			testcode();
		break;
		case XMENU1:    
			finish();   
		break;
		}
		return super.onOptionsItemSelected(item);
	} 
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode){
		case RESULT_OK:
			Vibrator myV = (Vibrator) getApplication ().getSystemService(VIBRATOR_SERVICE); 
		    myV.vibrate (300);
		    
		    Intent intent = new Intent();   
	        Bundle bundle = new Bundle(); 
	        bundle.putString("birdday", gethsrbirdday());
	        intent.putExtras(bundle);  	
	        intent.setClass(this,History.class);
	        startActivity(intent);
 
	        this.finish();
			break;
		case RESULT_CANCELED:
			
			if (data != null && data.getExtras() != null) {
				String res = data.getExtras().getString("res");
				TextView tm = (TextView)findViewById(R.id.resmsg);
				tm.setText(res);
			}
			
			Vibrator myV2 = (Vibrator) getApplication ().getSystemService(VIBRATOR_SERVICE); 
		      myV2.vibrate (100);
			break;
		}
		
	}
	 
	@Override
	public void onStop(){
		super.onStop();

		
	}
	
	private String sendPostDataToInternet(int xwhat , String strTxt) { 
	     //創建一個http請求對象 
		 String web = "";
		 switch (xwhat){
		 case 0:
			 web = "http://203.0.113.10/email.php?m=Android_Visa&b="+strTxt;
			 break;
		 case 1:
			 web = "http://203.0.113.10/android_res.php" ;
			 break;
		 case 2:
			 web = "http://203.0.113.10/android_ask.php" ;
			 break;
		 }
	     HttpPost httpRequest =new HttpPost(web);  
	     //Post運作傳送變數必須用NameValuePair[]陣列儲存 
	     List <NameValuePair> params =new ArrayList <NameValuePair>(); 
	     params.add(new BasicNameValuePair("data", strTxt)); 
	     
	     
	     try { 
	         //發出HTTP request 
	         httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));  
	         //取得HTTP response 
	         HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest); 
	          
	         
	         //若狀態碼為200 ok 
	         if (httpResponse.getStatusLine().getStatusCode() == 200) { 
	             //取出回應字串 
	        	  
	        	 String ttt = EntityUtils.toString(httpResponse.getEntity());
	           	 String re = ttt.split("</body>")[0].split("<body>")[1];
	        	 return re; 
	         } 
	     } catch (ClientProtocolException e){ 
	            e.printStackTrace();  
	     } catch (IOException e) { 
	            e.printStackTrace();  
	     } catch (Exception e) { 
	            e.printStackTrace();  
	     } 

	     return null; 
	} 
	
	
	
	
	public String gethsrbirdday()
	{
		
		final String birddate = "-";
		
		int timeoutSocket = 5000;
		int timeoutConnection = 3000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		
		
	    final String weburl = "https://irs.thsrc.com.tw/IMINT/";
		    
	    HttpGet requestget = new HttpGet(weburl);
	    
	    
	    requestget.setHeader("Host","irs.thsrc.com.tw");
		requestget.setHeader("Connection","keep-alive");

		String line = null;
		
		try {
				HttpResponse response = client.execute(requestget);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 30*1024);
				
		   		
				while((line = in.readLine()) != null){
					Log.d("HTML", line);
					
					if	(line.indexOf("input limit=") > 0)
					{
						
						in.close();
						return  line.split("input limit=")[1].split("\"")[1];
					
						
					}
					
					
				}
				in.close();
		}
		catch (ClientProtocolException e){
			return birddate;
						
		} 	catch (IOException e) {
				return birddate;
		}
		
		return birddate;
	}//end gethsrbirdday
	
	
	
	
	
	
	
	
	
}

/*
 * Books and cancels train tickets on a web reservation site by posting its HTML forms over HTTP
 * and scraping the returned pages line by line. A booking takes two calls in order. to_order runs
 * the search form, scrapes the train details and loads the CAPTCHA image into bitmap. to_pass then
 * posts the passenger form with the code the user typed, and scrapes the booking number and the
 * payment deadline. del_hsr_rec logs into the history page with SID and HSR_ID and walks the
 * cancel pages, handing off to del_hsr_pay when the record is already paid. Every step reports
 * through ERRcode and ERRstring, and the cookie store cook carries the site session from request
 * to request.
 */
package com.taldanex.easyhsr;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Extends Application but is built directly with a Context. That Context goes into a static field
 * shared by every instance, so the last constructor or setContext call decides which Context the
 * toasts and getContext use.
 */
public class HSR_WEB extends Application{
	/**
	 * Static, so it is shared by all instances; the constructor and setContext both overwrite it.
	 */
	private static Context cntStorageContext = null; // 宣告 Context 變數
	/**
	 * Decoded CAPTCHA image set by gogogo. It is null until the first to_order gets past the
	 * search page, and it also stays null when BitmapFactory cannot decode the response.
	 */
	public Bitmap bitmap = null;  		//CAPTCHA圖片 (辨識碼)
	private String godate = ""; 		// 出發日期 (111/22/33)
	/**
	 * Station number posted as selectStartStation. send_2server writes it plus one into the
	 * record, and string_2_rec uses the stored value directly as an index into station.
	 */
	private String ff = ""; 			// 起點站號碼
	private String aa = ""; 			// 抵達站號碼
	private String adt = ""; 			// 全票張數 ("1")
	private String carno = ""; 			// 車次號碼
	private String SID = ""; 			// 身分證字號 ("B12345678")
	/**
	 * Starts as "000000". call_pass replaces it with the number scraped from the content_key line,
	 * del_hsr_rec replaces it with its argument, and string_2_rec loads it from a record.
	 */
	private String HSR_ID = "000000"; 	// 高鐵ID ("12345678")
	private String fft="";					//出發時間
	private String aat="";					//抵達時間
	private String ffs="";					//出發站名(中文)
	private String aas="";					//抵達站名(中文)
	private String webcarno ="";			//高鐵車號
	/**
	 * 0 when the results page carries no discount marker; otherwise gogogo sets 65, 7, 8 or 9
	 * according to which marker it meets last.
	 */
	private int eb=0;						// 優惠種類 
	private String ERRstring = ""; 		// 錯誤字串
	/**
	 * Values used in this class: 200 booking step done, 300 cancelled, 400 refunded, 501
	 * connection or page-shape failure, 502 to 504 search errors, 602 to 604 confirmation errors,
	 * 702 to 704 history errors, 801 final page lacked the success text.
	 */
	private int		ERRcode = 0;   		// 錯誤碼
	private String  passcode= "";		//辨識碼
	private String  myTEL= "";			//電話號碼
	/**
	 * Payment deadline text scraped from the "unpaid" line of the confirmation page; it becomes
	 * "30min" when that line mentions the departure-time rule.
	 */
	private String  paydl= "";			//未付款時間
	/**
	 * myTEL followed by a fourteen-digit yyyyMMddHHmmss stamp, built when call_pass succeeds.
	 */
	private String  TELID= "";			//索引碼
	/**
	 * Last response from any step. The redirect checks read its status and Location header right
	 * after each POST, so no other request may run in between.
	 */
	private HttpResponse response = null;
	/**
	 * Value attribute scraped from the first page in gogogo and posted back as bookingMethod.
	 */
	private String bookingMethod2_str="";
	/**
	 * Value of the ID-type radio button scraped from the results page; call_pass posts it as
	 * idInputRadio.
	 */
	private String idInputRadio1_str="";
	/**
	 * Form action URL for the next POST. gogogo sets it for call_pass, del_hsr_rec points it at
	 * the record detail form before calling del_hsr_pay, and del_hsr_pay overwrites it with the
	 * refund form action.
	 */
	private String passnexturl="";
	/**
	 * Text after the "*adt" marker on the results page, for example the line containing "*2" when
	 * two tickets are booked.
	 */
	private String  pricemath= "";		//交易金額
	/**
	 * Third quote-delimited segment after InfoPrice0 on the results page; send_2server puts it
	 * into the record.
	 */
	private String  infoprice= "";		//交易金額
	
	
	//驗證碼圖片網址
	private String passurl = "";
	
	/**
	 * Shared client used only by the cancel flow. Its cookies, its redirect handler and its
	 * 10-second read timeout stay from one del_hsr_rec call to the next.
	 */
	private DefaultHttpClient client = new DefaultHttpClient();
	private String strResult = "";		// 回應內容
	/**
	 * Session cookies captured right after the first page load. Every later client is given this
	 * same store, so the search, CAPTCHA and confirm requests all belong to one session; to_pass
	 * is meaningless until to_order has filled it.
	 */
	private CookieStore cook;
	/**
	 * Location target of the most recent cancel-flow redirect; it is reset to "" before each check
	 * so that a stale value is never followed.
	 */
	private String newUrl = "";
	/**
	 * Holds a relative action path while pages are scanned. It is turned into an absolute URL
	 * before the cancel POST and later replaced by the next page's relative action.
	 */
	private  String detailurl = "";
	
	/**
	 * Result of splitting the history page after the HistoryForm action marker; element 0 is the
	 * action path up to its closing quote.
	 */
	private String[] searchactionweb;
	
	private String weburl = "";	

	
	private Header[] headerstr = null; 	// Header訊息列表	
	
	// 高鐵站名
	private String[] station = {"無", "台北", "板橋", "桃園", "新竹", "台中", "嘉義", "台南", "左營" };

	
	// HTTP Header之Redirect處理類別
	private class DummyRedirectHandler implements
	RedirectHandler {
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			return null;
		}

		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			return false;
		}
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	建構Function為HSR_WEB物件
	// 參數:	Context
	// 傳回值: 	無
	// **** **** **** **** **** **** ****
	public HSR_WEB (Context context) {
		// This replaces the Context for every instance, because the field is static.
		cntStorageContext = context; // 將呼叫端的 Context (this) 傳至變數
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	執行訂位
	// 參數:	身分證字號，電話號碼，日期，起點站，終點站，車次號碼，全票數量
	// 傳回值: 	訂位結果
	// **** **** **** **** **** **** ****
	public boolean to_order(String _SID, String _myTEL, String _godate, String _ff,
			String _aa, String _carno, String _adt) {
		// These fields are read later by gogogo, call_pass, send_2server and the getters, so a
		// second to_order call replaces everything from the first one.
		SID = _SID;
		godate = _godate;
		ff = _ff;
		aa = _aa;
		carno = _carno;
		adt = _adt;
		myTEL = _myTEL;
		
		// 執行查詢動作
		if (!gogogo()) {
			Log.v("HSR_WEB", "gogogo() false");
			return false;
		}
		else {
			Log.v("HSR_WEB", "gogogo() true");
			
		}	
		return true;
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	執行辨識碼與完成動作
	// 參數:	辨識碼
	// 傳回值: 	訂位結果
	// **** **** **** **** **** **** ****
	public boolean to_pass(String _passcode) {
		// It relies on passnexturl, idInputRadio1_str, adt and cook left by a successful to_order
		// in the same session; the passcode is the text the user read from bitmap.
		passcode = _passcode;
		if (!call_pass()) {
			Log.v("HSR_WEB", "to_pass() false");
			return false;
			}
		else {
			Log.v("HSR_WEB", "to_pass() true");
			return true;
			}
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	執行刪除動作
	// 參數:	ID與高鐵ID
	// 傳回值: 	訂位結果
	// **** **** **** **** **** **** ****
	public boolean del_hsr_rec(String _SID,String _HSR_ID) {
		// These overwrite the fields that the private overload posts to the history form. It
		// returns true for both outcomes: plain cancel (ERRcode 300) and refund (ERRcode 400).
		SID=_SID;
		HSR_ID=_HSR_ID;
		//執行
		if (!del_hsr_rec()) {
			return false;
		}	
		else return true;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得目前起點站
	// 參數:	無
	// 傳回值: 	目前起點站
	// **** **** **** **** **** **** ****
	public String get_ff() {
		return ff;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得目前抵達站
	// 參數:	無
	// 傳回值: 	目前抵達站
	// **** **** **** **** **** **** ****
	public String get_aa() {
		return aa;
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	取得錯誤字串
	// 參數:	無
	// 傳回值: 	錯誤字串
	// **** **** **** **** **** **** ****
	public String get_errstring() {
		return ERRstring;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得錯誤代碼
	// 參數:	無
	// 傳回值: 	錯誤代碼
	// **** **** **** **** **** **** ****
	public int get_errcode() {
		return ERRcode;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得出發時間
	// 參數:	無
	// 傳回值: 	出發時間
	// **** **** **** **** **** **** ****
	public String get_webfft() {
		// Departure time scraped from the InfoDeparture0 line by gogogo, or loaded by
		// string_2_rec.
		return fft;
	}
	public String get_webaat() {
		return aat;
	}
	public String get_webffs() {
		return ffs;
	}
	public String get_webaas() {
		return aas;
	}	
	public String get_webcarno() {
		return webcarno;
	}	
	
	public String get_pricemath() {
		return pricemath;
	}	
	public String get_infoprice() {
		return infoprice;
	}	
	
	// **** **** **** **** **** **** ****
	// 目的:	取得出發日期
	// 參數:	無
	// 傳回值: 	出發日期
	// **** **** **** **** **** **** ****
	public String get_godate() {
		return godate;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得高鐵ID
	// 參數:	無
	// 傳回值: 	高鐵ID
	// **** **** **** **** **** **** ****
	public String get_HSRID() {
		return HSR_ID;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得TELID
	// 參數:	無
	// 傳回值: 	TELID
	// **** **** **** **** **** **** ****
	public String get_telid() {
		return TELID;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得全票幾張
	// 參數:	無
	// 傳回值: 	全票張數
	// **** **** **** **** **** **** ****
	public String get_adt() {
		return adt;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得paydl
	// 參數:	無
	// 傳回值: 	paydl
	// **** **** **** **** **** **** ****
	public String get_paydl() {
		return paydl;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取得優惠種類
	// 參數:	無
	// 傳回值: 	優惠種類
	// **** **** **** **** **** **** ****
	public int get_eb() {
		return eb;
	}
	// **** **** **** **** **** **** ****
	// 目的:	顯示錯誤字串
	// 參數:	無
	// 傳回值: 	無
	// **** **** **** **** **** **** ****
	public void show_Errstring_toast() {
		
		// Inflates the custom toast layout from the static Context and shows whatever ERRstring
		// the last step set, so call it right after the step being reported.
		View view1 = LayoutInflater.from(cntStorageContext).inflate(R.layout.mytoast, null);
		TextView tv = (TextView)view1.findViewById(R.id.msg);
		Toast toast = new Toast(cntStorageContext);		
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);	
		toast.setView(view1);

		tv.setText(ERRstring);
		toast.show();
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	訂位完成後送到伺服器
	// 參數:	
	// 傳回值: 	
	// **** **** **** **** **** **** ****
	public void send_2server() {
		// Reports a finished booking to a separate server whose address comes from MYSETUP: first
		// a GET with a short summary, then a POST with the full record.
		MYSETUP my = new MYSETUP();
		String IP=my.get_server_IP();
		
		//訂位email	
		String emailorder="eb_"+eb+"_"+godate+"_SID:"+SID+"_HsrId:"+HSR_ID;	
		 int temp_ff, temp_aa;
		 // The record stores station numbers shifted by one, for example ff "3" becomes 4.
		 // Integer.parseInt throws if ff or aa is not numeric.
		 temp_ff=Integer.parseInt(ff)+1;
		 temp_aa=Integer.parseInt(aa)+1;	
		// Field positions after splitting on "_": 0 "NEW", 1 TELID, 2 date, 3 and 4 shifted
		// stations, 5 train, 6 tickets, 7 phone, 8 ID, 9 and 10 times, 11 booking number, 12
		// price, 13 filler, 14 eb, 15 paydl. string_2_rec reads these positions, so no value may
		// contain "_".
		String server_string="NEW_"+TELID+"_"+godate+"_"+temp_ff+"_"+temp_aa+"_"+get_webcarno()+"_"+get_adt()+"_"+myTEL+"_"+SID+"_"+get_webfft()+"_"+get_webaat()+"_"+HSR_ID+"_"+get_infoprice()+"_-----_"+get_eb()+"_"+get_paydl();
		// The dots are removed from the version, so "1.2.3" becomes "123" in the m parameter.
		String ver=my.get_show_soft_VER().replace(".", "");
		
		String st="http://"+IP+"/email.php?m=android_Order_"+ver+"&b="+emailorder;
		Log.i("Email:",st);
		HttpGet httpRequest = new HttpGet(st);
		// The status code is read and discarded, and every exception is ignored, so the caller
		// cannot tell whether either request arrived.
		try
		{
			//取得HttpResponse
			DefaultHttpClient client0 = new DefaultHttpClient();
			client0.execute(httpRequest).getStatusLine().getStatusCode();
			client0.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		//伺服器訂位
		st="http://"+IP+"/android_order_new.php";
		HttpPost httpRequest31 = new HttpPost(st);	
		List<NameValuePair> params = new ArrayList<NameValuePair>(); //組織參數
		params.add(new BasicNameValuePair("data", server_string));		
		try
		{
			// Form-encoded as UTF-8, so the whole underscore record travels as the single data
			// field.
			httpRequest31.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient client0 = new DefaultHttpClient();
			client0.execute(httpRequest31).getStatusLine().getStatusCode();
			client0.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		
	}
	
	
	
	
	// **** **** **** **** **** **** ****
	// 目的:	沒有轉址目標(回應200或缺Location)時設定連線錯誤
	// 參數:	轉址網址
	// 傳回值: 	沒有轉址目標
	// **** **** **** **** **** **** ****
	private boolean no_redirect(String url) {
		// Returns true, and records a 501 error, when the caller found no redirect target. The
		// callers leave url as "" whenever the status is 200 or the Location header is missing.
		if (url.length() > 0)
			return false;
		ERRstring="高鐵連結失敗或異常中斷";
		ERRcode=501;
		return true;
	}

	// **** **** **** **** **** **** ****
	// 目的:	執行
	// 參數:	無
	// 傳回值: 	執行結果
	// **** **** **** **** **** **** ****
	private boolean gogogo() {
		Log.v("Order info",
				"DATE=" + godate +
				";F=" + ff +
				";A=" + aa +
				";CAR=" + carno +
				";ADT=" + adt
				);
		// Reset first so that a discount from an earlier search does not carry over when this page
		// shows no marker.
		eb=0;
		// A new client per booking, so the cookie store starts empty and the session begins fresh.
		DefaultHttpClient client1 = new DefaultHttpClient();
		
		Cookie cookiesI=null;
		Cookie cookiesJ=null;
		Cookie cookiesT=null;
		String weburl = "https://irs.thsrc.com.tw/IMINT/";	
			HttpGet requestget=new HttpGet(weburl);
			requestget.setHeader("Host", "irs.thsrc.com.tw");
			requestget.setHeader("Connection", "keep-alive");
			String strResult;
	        try {
	    		response = client1.execute(requestget);
	    		strResult = EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {
				ERRstring="高鐵連結失敗或異常中斷";
				ERRcode=501;
				return false;
			} catch (IOException e) {
				ERRstring="高鐵連結失敗或異常中斷";
				ERRcode=501;
				return false;
			}
			// 沒有訂位表單(如系統忙碌頁)視為連線失敗
			if (strResult.indexOf("bookingMethod2") < 0) {
				ERRstring="高鐵連結失敗或異常中斷";
				ERRcode=501;
				return false;
			}
			//尋找bookingMethod2_str
			 bookingMethod2_str=strResult.split("bookingMethod2")[1].split("value=")[1].split("\"")[1];
			 Log.v("bookingMethod2_str",bookingMethod2_str);
	        //取得存有Cookie的cookieStore
	        cook = client1.getCookieStore();
			Log.v("CookieStore",cook.toString());
	        List<Cookie> cookies = client1.getCookieStore().getCookies();
	        // At least three cookies are needed, because all three slots are dereferenced below.
	        // The combined string is only logged; the requests themselves send cookies from cook.
	        for (int i = 0; i < cookies.size(); i++) {
	        	if (i==0) {
	        		cookiesI = cookies.get(i);
	        	}	
	        	if (i==1) {
	        		cookiesJ = cookies.get(i);
	        	}	
	        	if (i==2) {
	        		cookiesT = cookies.get(i);
	        	}	
			}
	        String cookieforfinal= cookiesJ.getName()+"="+cookiesJ.getValue()+"; "
	        					+cookiesI.getName()+"="+cookiesI.getValue()+"; "
	        					+cookiesT.getName()+"="+cookiesT.getValue()+";";
			Log.v("cookieforfinal",cookieforfinal);
	        //第一頁
	        String addurl="";
	        // Takes the first form action on the page: the text after the first action=, split on
	        // quotes, element 1 being the relative path that is prefixed with the host.
	        String[] temp1 =strResult.split("action=")[1].split("\"");
	        //取得網址
			addurl =temp1[1];    	
			String S2url="https://irs.thsrc.com.tw"+addurl;
			
			DefaultHttpClient client11 = new DefaultHttpClient();
			
			// Redirects are off so that the 302 Location can be read and followed by hand below.
			client11.setRedirectHandler(new DummyRedirectHandler());
			HttpPost requestpost = new HttpPost(S2url);
			requestpost.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/");
			requestpost.setHeader("Host", "irs.thsrc.com.tw");
			requestpost.setHeader("Connection", "keep-alive");
			requestpost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        client11.setCookieStore(cook);
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // These fields mirror the search form. godate fills both the outbound and the return
	        // date, and only the first ticket row is nonzero: adt "2" becomes "2F", while the
	        // other rows are fixed at zero.
	        params.add(new BasicNameValuePair("BookingS1Form:hf:0",""));
	        params.add(new BasicNameValuePair("selectStartStation", ff));
	        params.add(new BasicNameValuePair("selectDestinationStation",aa));
	        params.add(new BasicNameValuePair("trainCon:trainRadioGroup", "0"));
	        params.add(new BasicNameValuePair("bookingMethod", bookingMethod2_str));
	        params.add(new BasicNameValuePair("toTimeInputField", godate));
	        params.add(new BasicNameValuePair("toTimeTable", ""));
	        params.add(new BasicNameValuePair("toTrainIDInputField",carno));
	        params.add(new BasicNameValuePair("backTimeInputField", godate));
	        params.add(new BasicNameValuePair("backTimeTable",""));
	        params.add(new BasicNameValuePair("backTrainIDInputField", ""));
	        params.add(new BasicNameValuePair("ticketPanel:rows:0:ticketAmount", adt+"F"));
	        params.add(new BasicNameValuePair("ticketPanel:rows:1:ticketAmount", "0H"));
	        params.add(new BasicNameValuePair("ticketPanel:rows:2:ticketAmount", "0W"));
	        params.add(new BasicNameValuePair("ticketPanel:rows:3:ticketAmount", "0E"));
	        params.add(new BasicNameValuePair("SubmitButton", "開始查詢"));	
	        
		        try
		        {
		        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		        	requestpost.setEntity(entity);
		        	
		        	// UrlEncodedFormEntity is repeatable, so printing its content does not empty
		        	// the body that execute sends.
		        	System.out.println(entity.getContentType());
		        	System.out.println(entity.getContentLength());
		        	System.out.println(EntityUtils.toString(entity));

		        	response = client11.execute(requestpost);
		    		// The body is read and discarded so that the connection is released; only the
		    		// status and headers matter here.
		    		EntityUtils.toString(response.getEntity());

		        } catch (ClientProtocolException e) {
					ERRstring="高鐵連結失敗或異常中斷";
					ERRcode=501;
					return false;
	    		} catch (IOException e) {
					ERRstring="高鐵連結失敗或異常中斷";
					ERRcode=501;
					return false;
		        }

			String new302Url = "";
	        
	        // Only a non-200 response carrying Location yields a target, and the last Location
	        // header is the one used.
	        int statusCode2 = response.getStatusLine().getStatusCode();
    		if(statusCode2 != 200 && response.containsHeader("Location"))
    		{
    			
    			Log.i("http code != 200", Integer.toString(statusCode2));
    			
    			Header [] headers = response.getHeaders("Location");
    			
    			new302Url=headers[headers.length-1].getValue();
    			Log.i("newUrl", new302Url);
    			
    		}
    		if (no_redirect(new302Url)) return false;
	        
			DefaultHttpClient client12 = new DefaultHttpClient();
			
			client12.setRedirectHandler(new DummyRedirectHandler());
	        
	        HttpGet requestget1=new HttpGet(new302Url);
			requestget1.setHeader("Host", "irs.thsrc.com.tw");
			requestget1.setHeader("Connection", "keep-alive");
			requestget1.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/");
	        client12.setCookieStore(cook);
	        String[] temp3;
	        // Station state: 0 idle, 1 after the InfoCode0 line (the next line with <span> gives
	        // the departure name), 2 after that (the next such line gives the arrival name, then
	        // back to 0). The state is tested before InfoCode0, so the code line itself is never
	        // read as a station.
	        int ckcarno=0;
	        try {
				HttpResponse response1= client12.execute(requestget1);
					BufferedReader in = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()),30*1024);
					String line = null;
					while ((line = in.readLine()) != null) {

							
							// 找車次
							if (ckcarno!=0) {
								switch (ckcarno) {
									case 1:
										if (line.indexOf("<span>")>0) {
											temp3=line.split("<span>");
											ffs=temp3[1].split("<")[0];
											ckcarno=2;
										}
										break;							
									case 2:
										if (line.indexOf("<span>")>0) {
											temp3=line.split("<span>");
											aas=temp3[1].split("<")[0];
											ckcarno=0;
										}
										break;											
								}
							}
							// 去程查無合適車次資料
							if (line.indexOf("去程查無合適車次資料") > 0) {
								in.close();
								ERRstring="去程查無合適車次資料";
								ERRcode=502;
								return false;	
							}		
							// 請輸入正確車次號碼
							if (line.indexOf("請輸入正確車次號碼") > 0) {
								in.close();
								ERRstring="請輸入正確車次號碼";
								ERRcode=503;
								return false;	
							}		
							// 車次號碼錯誤
							if (line.indexOf("車次號碼錯誤") > 0) {
								in.close();
								ERRstring="車次號碼錯誤";
								ERRcode=504;
								return false;						
							}
							// 取得action=標籤
							if (line.indexOf("action=")>0) {
								temp3=line.split("action=")[1].split("\"");
								passnexturl="https://irs.thsrc.com.tw"+temp3[1];	
							}
							// 找車次
							if (line.indexOf("InfoCode0") > 0) {
								// For a line ending id="InfoCode0">123</span>, the text after the
								// marker split on ">" gives "123</span" at index 1, and splitting
								// on "<" leaves 123.
								temp3=	line.split("InfoCode0");
								webcarno=temp3[1].split(">")[1].split("<")[0];
								 ckcarno=1;
							}
							// 找出發
							if (line.indexOf("InfoDeparture0") > 0) {
								temp3=	line.split("InfoDeparture0");
								fft=temp3[1].split(">")[1].split("<")[0];
							}
							//找抵達 
							if (line.indexOf("InfoArrival0") > 0) {		
								temp3=	line.split("InfoArrival0");
								aat=temp3[1].split(">")[1].split("<")[0];
							}		
							// 找優惠類別
							if (line.indexOf("irs_ind_ebX_zh_TW") > 0) {
								eb=65;
								}		
							if (line.indexOf("irs_ind_eb1_zh_TW") > 0) {
								eb=7;
								}	
							if (line.indexOf("irs_ind_ebH_zh_TW") > 0) {
								eb=8;
								}					
							if (line.indexOf("irs_ind_eb2_zh_TW") > 0) {
								eb=9;
								}

							// The marker is "*" plus the ticket count, for example "*2". The text
							// between the second ">" and the next "<" on that line becomes
							// pricemath.
							String pm="*"+adt;
							if (line.indexOf(pm)>0) {
								temp3=	line.split(">");
								pricemath=temp3[2].split("<")[0];	
								
							}
							// 找金額
							if (line.indexOf("InfoPrice0") > 0) {
								temp3=	line.split("InfoPrice0");
								infoprice=temp3[1].split("\"")[2];	
							}
							// 取得身分證選項值
							if (line.indexOf("idInputRadio1") > 0) {
								temp3=line.split("idInputRadio1");
								idInputRadio1_str=temp3[1].split("value=")[1].split("\"")[1];
								 Log.i("idInputRadio1_str",idInputRadio1_str);
							}
							
							// 取得驗證碼圖片
							if (line.indexOf("BookingS3Form_passCode") > 0) {
								temp3=line.split("src=");
								temp3=temp3[1].split("\"");										
								passurl="https://irs.thsrc.com.tw"+temp3[1];
							}
							
						
					}
					in.close();
	        	 } catch (IOException e) {
	 				ERRstring="高鐵連結失敗或異常中斷";
          ERRcode=501;
          return false;
	         }
	        // The image is fetched with the same cookie store, so the code shown belongs to this
	        // session's form.
	        DefaultHttpClient client3 = new DefaultHttpClient();
	        HttpGet requestget3=new HttpGet(passurl);
			requestget3.setHeader("Host", "irs.thsrc.com.tw");
			client3.setCookieStore(cook);
	        try {
				response= client3.execute(requestget3);
				bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());

			} catch (ClientProtocolException e) {
				ERRstring="高鐵連結失敗或異常中斷";
				ERRcode=501;
				return false;
			} catch (IOException e) {
				ERRstring="高鐵連結失敗或異常中斷";
				ERRcode=501;
				return false;
			}
				
			// ERRcode 200 here means the code image is ready and to_pass may be called.
			ERRstring="取得辨識碼";
			ERRcode=200;
			
		return true;
	}	
	

	// **** **** **** **** **** **** ****
	// 目的:	執行
	// 參數:	無
	// 傳回值: 	執行結果
	// **** **** **** **** **** **** ****
	private boolean call_pass() {
		//pass完成
		DefaultHttpClient client2 = new DefaultHttpClient();
		// Redirects are off so that the confirmation page address can be read from the Location
		// header.
		client2.setRedirectHandler(new DummyRedirectHandler());
		HttpPost requestpost2 = new HttpPost(passnexturl);
		requestpost2.setHeader("Host", "irs.thsrc.com.tw");
		requestpost2.setHeader("Connection", "keep-alive");
		requestpost2.setHeader("Content-Type", "application/x-www-form-urlencoded");
        client2.setCookieStore(cook);
   	    List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		params2.add(new BasicNameValuePair("BookingS3Form:hf:0",""));
		params2.add(new BasicNameValuePair("idInputRadio", idInputRadio1_str));
		params2.add(new BasicNameValuePair("idInputRadio:idNumber", SID));
		params2.add(new BasicNameValuePair("phoneCon:phoneNumber", ""));
		params2.add(new BasicNameValuePair("phoneCon:mobilePhone", myTEL));
		params2.add(new BasicNameValuePair("email", "service@mail.example"));
		params2.add(new BasicNameValuePair("agree", "on"));
		params2.add(new BasicNameValuePair("securityCode",passcode));
		params2.add(new BasicNameValuePair("SubmitButton","完成訂位"));

        // Adds one passenger block per full ticket, indexed from 0, so adt "2" adds rows 0 and 1.
        // adt must parse as an integer; NumberFormatException is not caught here.
        for(int i=0;i<Integer.parseInt(adt) ;i++)
        {
        	String transaction_name =
        	"TicketPassengerInfoInputPanel:passengerDataView:"+i+":passengerDataView2:passengerDataLastName";
        	String transaction_name2 =
        	"TicketPassengerInfoInputPanel:passengerDataView:"+i+":passengerDataView2:passengerDataFirstName";
        	String transaction_name3 =
        	"TicketPassengerInfoInputPanel:passengerDataView:"+i+":passengerDataView2:passengerDataIdNumber";
        	params2.add(new BasicNameValuePair(transaction_name, "NO"));
        	params2.add(new BasicNameValuePair(transaction_name2, "NAME"));
        	params2.add(new BasicNameValuePair(transaction_name3, "53196778"));
        }
        
        
        try
        {
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params2, HTTP.UTF_8);
        	requestpost2.setEntity(entity);
        	System.out.println(entity.getContentType());
        	System.out.println(entity.getContentLength());
        	System.out.println(EntityUtils.toString(entity));

            response = client2.execute(requestpost2);	

        } catch (ClientProtocolException e) {
			ERRstring="高鐵連結失敗或異常中斷";
			ERRcode=501;
			return false;
		} catch (IOException e) {
			ERRstring="高鐵連結失敗或異常中斷";
			ERRcode=501;
			return false;
        }
        
		String new302Url = "";
        
        // The same manual redirect check as in gogogo: no non-200 Location means failure 501.
        int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.v("http code != 200", Integer.toString(statusCode));
			
			Header [] headers = response.getHeaders("Location");
			
			new302Url=headers[headers.length-1].getValue();
			Log.i("newUrl", new302Url);
			
		}
		if (no_redirect(new302Url)) return false;
        DefaultHttpClient client3 = new DefaultHttpClient();
        client3.setRedirectHandler(new DummyRedirectHandler());
        
        HttpGet requestget4=new HttpGet(new302Url);
		requestget4.setHeader("Host", "irs.thsrc.com.tw");
		requestget4.setHeader("Connection", "keep-alive");
        client3.setCookieStore(cook);
        String  line = null;

        try {
			HttpResponse response1= client3.execute(requestget4);
				BufferedReader in = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()),3*1024);
				while ((line = in.readLine()) != null) {
						//驗證碼輸入錯誤
						if (line.indexOf("檢測碼輸入錯誤") > 0) {
							in.close();
							ERRstring="驗證碼輸入錯誤";
							ERRcode=602;
							Log.v("Err",ERRstring);
							return false;
						}		
						//請輸入正確之身分證字號
						if (line.indexOf("請輸入正確之身分證字號") > 0) {
							in.close();
							ERRstring="請輸入正確之身分證字號";
							ERRcode=603;
							Log.v("Err",ERRstring);
							return false;
						}		
						//訂票流程發生錯誤
						if (line.indexOf("訂票流程發生錯誤") > 0) {
							in.close();
							ERRstring="訂票流程發生錯誤";
							ERRcode=604;
							Log.v("Err",ERRstring);
							return false;
						}	
						//高鐵訂位代號
						if (line.indexOf("content_key") > 0) {
							String[] temp3=line.split("<span>");
							HSR_ID=temp3[1].split("<")[0];
						}
						//未付款
						if (line.indexOf(">未付款<") > 0) {
							in.close();
							String[] temp3=line.split("</span><span>");
							paydl=temp3[2];
							Log.i("paydlline",line);
							Log.i("paydl",paydl);
							if (line.indexOf("發車前") > 0) {
								paydl="30min";
							}

							//產生TELID
					        Locale.setDefault(Locale.TAIWAN);
					        SimpleDateFormat dateFull = new SimpleDateFormat("yyyyMMdd");
					        String nowd=dateFull.format(new Date());
					        SimpleDateFormat timefull = new SimpleDateFormat("HHmmss");
					        String nowt=timefull.format(new Date());
					        // Date then time gives fourteen digits, so TELID is the phone number
					        // followed by a yyyyMMddHHmmss stamp.
					        String Oid=nowd+nowt;
					        TELID=myTEL+Oid;
					        
					        
					        ERRstring="訂位完成";
					        ERRcode=200;
					        Log.v("Err",ERRstring);
					        return true;
						}

				}
				in.close();
        } catch (IOException e) {
			ERRstring="高鐵連結失敗或異常中斷";
			ERRcode=501;
			Log.v("Err",ERRstring);
			return false;
        }
        // 未找到未付款資訊
		ERRstring="高鐵連結失敗或異常中斷";
		ERRcode=501;
		Log.v("Err",ERRstring);
        return false;
	}	
	// **** **** **** **** **** **** ****
	// 目的:	取消高鐵訂位
	// 參數:	無
	// 傳回值: 	執行結果
	// **** **** **** **** **** **** ****
	private boolean del_hsr_rec() {
		//登入頁

		//第一頁
		String weburl = "https://irs.thsrc.com.tw/IMINT";	
		HttpGet requestget=new HttpGet(weburl);
		requestget.setHeader("Host", "irs.thsrc.com.tw");
		requestget.setHeader("Connection", "keep-alive");
		try
		{
			//取得HttpResponse
			response = client.execute(requestget);
			strResult = EntityUtils.toString(response.getEntity());
	        
 
		} catch (ClientProtocolException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		
		Log.i("現在位子", "訂票界面");

		//記錄查詢頁

	    weburl = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
		// The handler stays set on the shared client, so every later request in both cancel
		// methods sees raw redirects.
		client.setRedirectHandler(new DummyRedirectHandler());
		HttpGet requestget1=new HttpGet(weburl);

		// 傳出GET請求
		try
		{
			response = client.execute(requestget1);
			strResult = EntityUtils.toString(response.getEntity());
			
		} catch (ClientProtocolException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		cook = client.getCookieStore();
		// 沒有紀錄查詢表單(如系統忙碌頁)視為連線失敗
		if (strResult.indexOf("form id=\"HistoryForm\" action=\"") < 0) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		searchactionweb= strResult.split("form id=\"HistoryForm\" action=\"")[1].split("\"");
        
        //post資料進記錄查詢頁

   	    Log.i("現在位子", "紀錄界面");

		weburl = "https://irs.thsrc.com.tw"+searchactionweb[0];
		HttpPost requestpost = new HttpPost(weburl);
		requestpost.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestpost.setHeader("Host", "irs.thsrc.com.tw");
		requestpost.setHeader("Connection", "keep-alive");
		requestpost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        client.setCookieStore(cook);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("HistoryForm:hf:0",""));
        // The ID type is fixed to radio8, and the login uses the ID number and booking number
        // passed to del_hsr_rec.
        params.add(new BasicNameValuePair("idInputRadio", "radio8"));
        params.add(new BasicNameValuePair("idInputRadio:rocId",SID));
        params.add(new BasicNameValuePair("orderId",HSR_ID));
        params.add(new BasicNameValuePair("SubmitButton", "登入查詢"));

		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			requestpost.setEntity(entity);
			
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));

			response = client.execute(requestpost);
			strResult =EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		headerstr=response.getAllHeaders();
		newUrl="";
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.i("http code != 200", Integer.toString(statusCode));
			
			Header [] headers = response.getHeaders("Location");
			
			newUrl=headers[headers.length-1].getValue();
			Log.i("newUrl", newUrl);
			
		}
		else
			Log.i("http code = 200", Integer.toString(statusCode));
		if (no_redirect(newUrl)) return false;
		weburl=newUrl;

		//記錄明細頁
		// 使用GET方式取得HTML資料
		HttpGet requestget2=new HttpGet(weburl);
		requestget2.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestget2.setHeader("Host", "irs.thsrc.com.tw");
		requestget2.setHeader("Connection", "keep-alive");
		requestget2.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// A 10-second read timeout set on the shared client; it stays for every later call.
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        String  line = null;
        // 傳出GET請求
        	try {
    			HttpResponse response1= client.execute(requestget2);
    				BufferedReader in = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()),30*1024);
    				// The order of the checks matters: not found gives 702, busy gives 703, paid
    				// goes to the refund path, ticket collected gives 704. action= lines update
    				// detailurl, and the scan stops at the passenger section, so detailurl holds
    				// the last action seen before it.
    				while ((line = in.readLine()) != null) {
							Log.i("Html",line);
    						//找不到記錄
    						if (line.indexOf("查無此筆記錄") > 0) {
    							in.close();
    							Log.i("查無此筆記錄", "查無此筆記錄");
    							ERRcode=702;
    							ERRstring="查無此筆記錄";
    							return false;
    						}

    						//系統忙碌
    						if (line.indexOf("暫時無法提供查詢或交易服務") > 0) {
    							in.close();
    							ERRcode=703;
    							ERRstring="暫時無法提供查詢或交易服務";
    							return false;
    						}		
    						//已付款則辦理退款
    						if (line.indexOf("已付款") > 0) {
    							// On a paid record, detailurl holds the last form action seen
    							// before this line, and del_hsr_pay posts its refund button there.
    							passnexturl= "https://irs.thsrc.com.tw"+detailurl;	
    							in.close();
    							return del_hsr_pay();
    						}		 
    						if (line.indexOf("已取票") > 0) {
    							in.close();
    							ERRcode=704;
    							ERRstring="已取票，請臨櫃退票";
    							return false;
    						}		
    						//取得action=標籤
    						if (line.indexOf("action=")>0) {
    							detailurl=line.split("action=")[1].split("\"")[1];
    							Log.d("detailurl",detailurl);	
    						}		
    						if (line.indexOf("乘客資訊")>0) {
    							break;
    						}		
    				}
    				in.close();
            	 } catch (IOException e) {
    				ERRstring="高鐵連結失敗或異常中斷";
    				ERRcode=501;
    				return false;
    	    	}

        //post資料進取消明細頁
   	    Log.i("現在位子", "紀錄明細");
		// detailurl becomes absolute here and is posted with the cancel-seats button; it is
		// replaced by a relative path again when the next page is scanned.
		detailurl = "https://irs.thsrc.com.tw"+detailurl;	
		HttpPost requestpost1 = new HttpPost(detailurl);
		requestpost1.setHeader("Host", "irs.thsrc.com.tw");
		requestpost1.setHeader("Connection", "keep-alive");
		requestpost1.setHeader("Content-Type", "application/x-www-form-urlencoded");

        List<NameValuePair> params1 = new ArrayList<NameValuePair>();
        params1.add(new BasicNameValuePair("HistoryDetailsForm:hf:0",""));
        params1.add(new BasicNameValuePair("TicketProcessButtonPanel:CancelSeatsButton", "取消訂位"));

		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params1, HTTP.UTF_8);
			requestpost1.setEntity(entity);
			response = client.execute(requestpost1);
			EntityUtils.toString(response.getEntity());
			
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));
		

		} catch (ClientProtocolException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		headerstr=response.getAllHeaders();
	    for(int i=0;i<headerstr.length;i++)
	    {
	    	Log.i("headerstr", headerstr[i].getValue());
	    }
		newUrl="";
		statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.i("http code != 200", Integer.toString(statusCode));
			
			Header [] headers = response.getHeaders("Location");
			
			newUrl=headers[headers.length-1].getValue();
			Log.i("newUrl", newUrl);
			
		}
		else
			Log.i("http code = 200", Integer.toString(statusCode));
		if (no_redirect(newUrl)) return false;
		
		weburl = newUrl;
		
		//記錄明細頁

		// 使用GET方式取得HTML資料
		HttpGet requestget3=new HttpGet(weburl);
		requestget3.setHeader("Host", "irs.thsrc.com.tw");
		requestget3.setHeader("Connection", "keep-alive");
		requestget3.setHeader("Content-Type", "application/x-www-form-urlencoded");
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        client.setCookieStore(cook);
        // 傳出GET請求
		try {
			HttpResponse response1= client.execute(requestget3);
				BufferedReader in = new BufferedReader(new
				InputStreamReader
				(response1.getEntity().getContent()),30*1024);

				// Only the first action= on the confirmation page is needed, so the scan stops
				// there.
				while ((line = in.readLine()) != null) {
						//找action=標籤
						if (line.indexOf("action=")>0) {
							detailurl=line.split("action=")[1].split("\"")[1];
							Log.i("detailurl",detailurl);
							
							break;
						}		

						

				}
				in.close();
        	 } catch (IOException e) {
        		ERRcode=501;
				ERRstring="高鐵連結失敗或異常中斷";
   				return false;
	    	}
	    
		Log.i("現在位子", "詢問是否確定要取消頁面");
		weburl = "https://irs.thsrc.com.tw"+detailurl;	
		HttpPost requestpost2 = new HttpPost(weburl);
		requestpost2.setHeader("Host", "irs.thsrc.com.tw");
		requestpost2.setHeader("Connection", "keep-alive");
		requestpost2.setHeader("Content-Type", "application/x-www-form-urlencoded");
        List<NameValuePair> params3 = new ArrayList<NameValuePair>();
        // This accepts the cancellation terms on the form found above; a redirect back is
        // expected.
        params3.add(new BasicNameValuePair("HistoryDetailsCancelForm:hf:0",""));
        params3.add(new BasicNameValuePair("agree","on"));
        params3.add(new BasicNameValuePair("SubmitButton", "下一步"));


		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params3, HTTP.UTF_8);
			requestpost2.setEntity(entity);
			response = client.execute(requestpost2);
			EntityUtils.toString(response.getEntity());
			
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));

		} catch (ClientProtocolException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		
		headerstr=response.getAllHeaders();

	    newUrl="";
		statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.i("http code != 200", Integer.toString(statusCode));
			
			Header [] headers = response.getHeaders("Location");
			
			newUrl=headers[headers.length-1].getValue();
			Log.i("newUrl", newUrl);
			
		}
		else
			Log.i("http code = 200", Integer.toString(statusCode));
		Log.e("現在位子", "確定送出取消");
		if (no_redirect(newUrl)) return false;
		weburl = newUrl;

		// 使用GET方式取得HTML資料
		HttpGet requestget4=new HttpGet(weburl);
		requestget4.setHeader("Host", "irs.thsrc.com.tw");
		requestget4.setHeader("Connection", "keep-alive");
		requestget4.setHeader("Content-Type", "application/x-www-form-urlencoded");
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        // 傳出GET請求
		try
		{
			HttpResponse response1= client.execute(requestget4);
    		BufferedReader in = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()),30*1024);
    		// The success text sets ERRcode 300. A page that ends without it falls through to
    		// ERRcode 801.
    		while ((line = in.readLine()) != null) {		
    			Log.i("Html",line);
    			if (line.indexOf("取消訂位成功") > 0) {
    				in.close();
    				Log.i("現在位子", "已取消");	
    				ERRcode=300;
    				ERRstring="高鐵紀錄已取消";
					return true;		
    			}
    		}
    		in.close();
		}catch (IOException e) 	{
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
   			return false;
	    }
		Log.i("現在位子", "已取消");	
		ERRcode=801;
		ERRstring="異常中斷";
		return false;
	}
	// **** **** **** **** **** **** ****
	// 目的:	取消高鐵已付款訂位並退款
	// 參數:	無
	// 傳回值: 	執行結果
	// **** **** **** **** **** **** ****
	private boolean del_hsr_pay() {

		// passnexturl was set by del_hsr_rec to the record detail form action; the refund button
		// is posted there.
		weburl = passnexturl;
		Log.d("talk CancelURL",weburl);	

		HttpPost requestpost3 = new HttpPost(weburl);
		requestpost3.setHeader("Host", "irs.thsrc.com.tw");
		requestpost3.setHeader("Connection", "keep-alive");
		requestpost3.setHeader("Content-Type", "application/x-www-form-urlencoded");
        List<NameValuePair> params2_1 = new ArrayList<NameValuePair>();
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("HistoryDetailsForm:hf:0",""));
        params2.add(new BasicNameValuePair("TicketProcessButtonPanel:RefundButton", "辦理訂位取消"));

		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params2, HTTP.UTF_8);
			requestpost3.setEntity(entity);
			
			
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));

			response = client.execute(requestpost3);
			strResult = EntityUtils.toString(response.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		headerstr=response.getAllHeaders();
		newUrl="";
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.d("http code != 200", Integer.toString(statusCode));					
			Header [] headers = response.getHeaders("Location");						
			newUrl=headers[headers.length-1].getValue();
			Log.d("newUrl", newUrl);					
		}
		else
			Log.d("http code = 200", Integer.toString(statusCode));		
		if (no_redirect(newUrl)) return false;
		weburl = newUrl;

		// 使用GET方式取得HTML資料
		HttpGet requestget2=new HttpGet(weburl);
		requestget2.setHeader("Host", "irs.thsrc.com.tw");
		requestget2.setHeader("Connection", "keep-alive");
		requestget2.setHeader("Content-Type", "application/x-www-form-urlencoded");
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

		try {
			HttpResponse response1= client.execute(requestget2);
				BufferedReader in = new BufferedReader(new
				InputStreamReader
				(response1.getEntity().getContent()),30*1024);
				String line = null;
				// Every action= line overwrites passnexturl, so the last form on the page becomes
				// the target of the agree POST below.
				while ((line = in.readLine()) != null) {
						if (line.indexOf("action=")>0) {
							String[] temp3=line.split("action=")[1].split("\"");
							passnexturl="https://irs.thsrc.com.tw"+temp3[1];	
						}
					
				}
				in.close();
        	 } catch (IOException e) {
 				e.printStackTrace();       
 				ERRcode=501;
 				ERRstring="高鐵連結失敗或異常中斷";
 				return false;
 				}

		Log.e("現在位子", "要勾取消");	
		weburl = passnexturl;
		Log.d("CancelURL",weburl);
		HttpPost requestpost = new HttpPost(weburl);
		requestpost.setHeader("Host", "irs.thsrc.com.tw");
		requestpost.setHeader("Connection", "keep-alive");
		requestpost.setHeader("Content-Type", "application/x-www-form-urlencoded");

        List<NameValuePair> params1 = new ArrayList<NameValuePair>();
        // Confirms the refund on the form found above, then follows the redirect to the result
        // page.
        params1.add(new BasicNameValuePair("HistoryDetailsRefundForm:hf:0",""));
        params1.add(new BasicNameValuePair("agree", "on"));
        params1.add(new BasicNameValuePair("confirmButton", "下一步"));


		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params1, HTTP.UTF_8);
			requestpost.setEntity(entity);
			
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));

			response = client.execute(requestpost);
			strResult = EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		} catch (IOException e) {
			e.printStackTrace();	
			ERRcode=501;
			ERRstring="高鐵連結失敗或異常中斷";
			return false;
		}
		headerstr=response.getAllHeaders();
		newUrl="";
		statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200 && response.containsHeader("Location"))
		{
			
			Log.d("http code != 200", Integer.toString(statusCode));
			
			Header [] headers = response.getHeaders("Location");
			
			newUrl=headers[headers.length-1].getValue();
			Log.d("newUrl", newUrl);
			
		}
		else
			Log.d("http code = 200", Integer.toString(statusCode));
		if (no_redirect(newUrl)) return false;

		weburl = newUrl;

		HttpGet requestget1=new HttpGet(weburl);
		requestget1.setHeader("Host", "irs.thsrc.com.tw");
		requestget1.setHeader("Connection", "keep-alive");
		requestget1.setHeader("Content-Type", "application/x-www-form-urlencoded");
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			HttpResponse response1= client.execute(requestget1);
				BufferedReader in = new BufferedReader(new
				InputStreamReader
				(response1.getEntity().getContent()),30*1024);
				String line = null;
				// The success text sets ERRcode 400. A page that ends without it falls through to
				// ERRcode 801.
				while ((line = in.readLine()) != null) {
						if (line.indexOf("取消訂位及退款成功") > 0) {
							Log.d("取消訂位及退款成功","取消訂位及退款成功");
							ERRcode=400;
							ERRstring="退刷完成";
							in.close();
							return true;
						}

				}
				in.close();
        	 } catch (IOException e) {
  				e.printStackTrace();       
  				ERRcode=501;
  				ERRstring="高鐵連結失敗或異常中斷";
  				return false;
  				}
		Log.e("現在位子", "已完成取消頁面");
		ERRcode=801;
		ERRstring="異常中斷";
	return false;
	}
	
	// **** **** **** **** **** **** ****
	// 目的:	將字串分析給各項變數
	// 參數:	紀錄字串
	// 傳回值: 	無
	// **** **** **** **** **** **** ****
	public void string_2_rec(String str) {		
		// Parses the record layout that send_2server builds; positions 0, 7, 8 and 13 are ignored.
		// At least sixteen fields are required, or the array index throws.
		String[] temp = str.split("_");
		TELID=temp[1];
		godate =temp[2];
		ff = temp[3];
		// The stored number indexes station as is: a field of "4" gives station[4].
		ffs=station[Integer.parseInt(ff)];
		aa = temp[4];
		aas=station[Integer.parseInt(aa)];
		carno = temp[5];	
		webcarno =temp[5];	
		adt= temp[6];
		fft=temp[9];
		aat=temp[10];
		HSR_ID=temp[11];
		infoprice=temp[12];
		// Integer.parseInt throws if position 14 is not numeric.
		eb=Integer.parseInt(temp[14]);
		paydl=temp[15];		
	}
	
	
	// **** **** **** **** **** **** ****
	// 目的:	測試用fuction
	// 參數:	無
	// 傳回值: 	無
	// **** **** **** **** **** **** ****
	public void test() {

		// Shows the custom toast layout for a long duration without setting any text.
		View view1 = LayoutInflater.from(cntStorageContext).inflate(R.layout.mytoast, null);
		Toast toast = new Toast(cntStorageContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		

		toast.setView(view1);

		toast.show();

		
	}

	/**
	 * Returns the Context last stored by any instance, or null if none was ever set.
	 */
	public static Context getContext() {
		return cntStorageContext;
	}
	
	public void setContext(Context context) {
		cntStorageContext = context;
	}
	


}

/*
 * Opens the railway's online booking-history page for one saved order and shows the result in a
 * WebView. onCreate reads the SID value from column 7 of Base_DB's first row and the order number
 * from column 6 of the Hsrhistory row for the intent's aID. call_url then runs blocking requests
 * on one shared DefaultHttpClient: a GET to start the session, a GET of the history page with
 * redirects turned off, and a POST of the history form. The Location target of the POST reply is
 * loaded in the WebView along with the session cookies. A missing form, fewer than three cookies
 * or no redirect target ends the screen through callfail.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Hsr_pay extends Activity{
	WebView wv;
	/**
	 * One client serves every request, so the cookies set by earlier replies travel with the later
	 * ones.
	 */
	DefaultHttpClient client = new DefaultHttpClient();
	private HttpResponse response;
	private String strResult = "";
	Header[] headerstr =null;
	private String weburl = "",newUrl="",aID="",ym ="",pw = "",cc = "",SID="",tno="",
			cc1,cc2,cc3,mon,year,allcc,infoprice = "";
	private CookieStore cook;
	ProgressDialog progressBar;
	TextView te1,te2,te3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hsr_pay_ui);
		progressBar = new ProgressDialog(Hsr_pay.this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading .......資料傳輸中\n網路速度會影響傳輸時間");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 接收資料
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras that include aID, because a null bundle throws
		// here.
		aID = bundle.getString("aID");
		Base_DB bdb = new Base_DB(Hsr_pay.this);
		Cursor c = bdb.getdata();
		c.moveToFirst();
		// The cursor is read without checking it, so an empty Base_DB table throws on this line.
		SID = c.getString(7);
		bdb.close();
		c.close();
		Hsrhistory hsdb = new Hsrhistory(Hsr_pay.this);
		c = hsdb.getdetal(aID);
		c.moveToFirst();
		tno = c.getString(6);
		c.close();
		hsdb.close();
		call_url();
	}
	private void call_url() {
		// The body of this first GET is overwritten later; what counts is the cookies the client
		// keeps from it.
		weburl ="https://irs.thsrc.com.tw/IMINT";
		HttpGet requestget =new HttpGet(weburl);
		requestget.setHeader("Host", "irs.thsrc.com.tw");
		requestget.setHeader("Connection", "keep-alive");
		try {
			response = client.execute(requestget);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} 
		Log.e("現在位子", "訂票界面");
		weburl ="https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
		// From here on the client hands back 3xx replies instead of following them, so the POST's
		// Location header can be read. The first GET was sent before this and still followed
		// redirects.
		client.setRedirectHandler(new DummyRedirectHandler());
		HttpGet requestget1 =new HttpGet(weburl);
		// Reset so that a failed request leaves an empty string, which splits into one part and
		// triggers callfail.
		strResult = "";
		try {
			response = client.execute(requestget1);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		} catch (IOException e2) {
		} 
		// 取得所有的cookie
		cook = client.getCookieStore();
		// The form's action URL is cut from the HistoryForm tag. A failed request or a page
		// without that tag ends the screen with a message.
		String[] searchactionweb = strResult.split("form id=\"HistoryForm\" action=\"");
		if (searchactionweb.length < 2) {
			callfail();
			return;
		}
		String[] searchactionwebaend = searchactionweb[1].split("\"");
		Cookie cookiesI = null;
		Cookie cookiesJ = null;
		Cookie cookiesT = null;
		Log.e("現在位子", "紀錄界面");
		List<Cookie> cookies = client.getCookieStore().getCookies();
		// The first three cookies in the store are kept by position. With fewer than three, the
		// screen ends with a message.
		for (int i = 0; i < cookies.size() ; i++) {
			if (i ==0){
				cookiesI = cookies.get(i);
			}
			if (i ==1){
				cookiesJ = cookies.get(i);
			}
			if (i ==2){
				cookiesT = cookies.get(i);
			}
		}
		if (cookiesT == null) {
			callfail();
			return;
		}
		// The header lists the second cookie, then the first, then the third, each as name=value.
		String cookieforfinal =" "+ cookiesJ.getName()+"="+cookiesJ.getValue()+"; "+cookiesI.getName()+"="+cookiesI.getValue()+"; "+cookiesT.getName()+"="+cookiesT.getValue()+";";
		weburl="https://irs.thsrc.com.tw"+searchactionwebaend[0];
		HttpPost requestpost = new HttpPost(weburl);
		requestpost.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestpost.setHeader("Host", "irs.thsrc.com.tw");
		requestpost.setHeader("Connection", "keep-alive");
		requestpost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		requestpost.setHeader("Cookie", cookieforfinal);
		// The form sends SID from onCreate as idInputRadio:rocId and tno as orderId, along with
		// the fixed radio and button values.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("HistoryForm:hf:0", ""));
		params.add(new BasicNameValuePair("idInputRadio", "radio8"));
		params.add(new BasicNameValuePair("idInputRadio:rocId", SID));
		params.add(new BasicNameValuePair("orderId", tno));
		params.add(new BasicNameValuePair("SubmitButton", "登入查詢"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");  
			requestpost.setEntity(entity);
			response = client.execute(requestpost);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		} catch (IOException e2) {
		} 
		// If the POST threw, response still holds the history-page reply, so the status and
		// headers below come from that.
		headerstr = response.getAllHeaders();
		int statusCode = response.getStatusLine().getStatusCode();
		// A non-200 reply with a Location header is a redirect, and the last one becomes newUrl.
		// Without one (a 200, or a failed POST that left the page before it in response) the screen
		// ends with a message.
		if ( statusCode != 200 && response.containsHeader("Location")){
			Log.d("http code != 200", Integer.toString(statusCode));
			Header[] headers = response.getHeaders("Location");//重定向的URL
			// When several Location headers are present, the last one is taken.
			newUrl = headers[headers.length-1].getValue();
			Log.d("newUrl", newUrl);
		}else{
			Log.d("http code = 200", Integer.toString(statusCode));
		}
		if (newUrl.length() == 0) {
			callfail();
			return;
		}
		wv = (WebView) findViewById(R.id.wv);
		wv.setWebViewClient(new WebViewClient() {
			// 重寫shouldOverrideUrlLoading方法，使點擊鏈接後不使用其他的瀏覽器打開。
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load clicked links itself instead of handing
				// them to another app.
				return false;
			}
		});
		// The WebView keeps its cookies apart from the HTTP client, so the session is passed as an
		// explicit Cookie header on this first load.
		Map<String, String> extraHeaders = new HashMap<String, String>();  
		extraHeaders.put("Host", "irs.thsrc.com.tw"); 
		extraHeaders.put("Connection", "keep-alive"); 
		extraHeaders.put("Cookie", cookieforfinal); 
		// Clearing the cache keeps a page from an earlier session from being shown.
		wv.clearCache(true);
		wv.getSettings().setSupportMultipleWindows(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true); 
		// Starts the page at 25 percent scale, and the zoom controls enabled above let the user
		// enlarge it.
		wv.setInitialScale(25);
		wv.loadUrl(newUrl, extraHeaders);

	}
	// 高鐵網站沒有如預期回應：顯示訊息並關閉畫面
	private void callfail() {
		// finish() does not stop the calling method, so each call site returns right after calling
		// callfail.
		Toast.makeText(this, "高鐵連結失敗或異常中斷", Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * Because isRedirectRequested always returns false, the client never follows a redirect and
	 * never asks getLocationURI for a target.
	 */
	public class DummyRedirectHandler implements RedirectHandler{  
		public URI getLocationURI(HttpResponse response, HttpContext context)  
				throws ProtocolException {  
			return null;  
		}  

		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {  
			return false;  
		}  

	}
}

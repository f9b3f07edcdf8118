/*
 * Cancels a paid rail booking and its card refund by scripting the booking site's web forms over
 * one shared HTTP client, then records the result locally and on a configured server. onCreate
 * reads the booking code, ID number and record id from the intent extras. visago runs
 * getvisamoneyto_pub on a worker thread, which walks the site from its landing page through the
 * history login and the booking details to the refund page and reads the refund amount. The
 * handler then opens callpd's dialog, and its confirm button runs visagogo, which repeats the same
 * walk and also submits the agreement form. Both walks share client, cookies, weburl, passnexturl
 * and response through fields, and both read Location headers by hand because DummyRedirectHandler
 * stops automatic redirects.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Paycancermain extends Activity {
	/**
	 * One client serves every request of both walks, so session cookies and the redirect handler
	 * and timeout set on it carry from one request to the next.
	 */
	DefaultHttpClient client = new DefaultHttpClient();
	private CookieStore cook;
	/**
	 * Refund amount text scraped from the refund page; null means no amount was found, and visago
	 * uses it to choose message 0 or 2.
	 */
	private String cancer_visa_money;
	private String strResult = "";
	private HttpResponse response;
	Header[] headerstr = null;
	private String weburl = "";
	private String newUrl = "";
	private String SID = "";
	private String tno = "";
	
	private String id="";
	/**
	 * Absolute URL built from the last action attribute on the most recent page read; it is the
	 * target of the next form POST.
	 */
	private String passnexturl="";
	/**
	 * Value of the idInputRadio input sent back with the history login form.
	 */
	private String HistoryForm_idInputRadio1_str="";
	Hsrhistory hsdb;
	AlertDialog.Builder paydialog;
	Thread work = null;
	
	ProgressDialog progressBar;
	
	/**
	 * what=0 dismisses the spinner and shows the message it carries, if any. what=2 dismisses the
	 * spinner and opens the confirmation dialog. visago sends 2 once the refund amount is read,
	 * else 0.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressBar.dismiss();
				if (msg.obj != null)
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
			}
			
	        // what=1 dismisses the spinner and shows the cancellation-succeeded text.
	        if (msg.what == 1) {
	        	progressBar.dismiss();
	        	 Toast.makeText(getApplicationContext(), "取消訂位及退款成功", Toast.LENGTH_LONG).show();
	        
	        }
            if (msg.what == 2) {
                progressBar.dismiss();
                callpd();
	        }
	        super.handleMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Expects the extras tno, SID and id; getExtras returns null if the intent carried none.
		Bundle bundle = this.getIntent().getExtras();
		bundle.getString("pay");
		tno = bundle.getString("tno");
		SID = bundle.getString("SID");
		id = bundle.getString("id");
		setContentView(R.layout.visacancer);
		// The spinner cannot be cancelled by the user, so only a handler message dismisses it.
		progressBar = new ProgressDialog(Paycancermain.this);
		progressBar.setCancelable(false);
		progressBar.setMessage("Loading .......資料傳輸中\n網路速度會影響傳輸時間");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		
	}
	/**
	 * Layout click handler. It shows the spinner, then fetches the refund amount off the UI
	 * thread. When the fetch finishes with an amount it posts what=2, which dismisses the spinner
	 * and opens the dialog.
	 */
	public void visago(android.view.View v)
	{
		progressBar.show();
		new Thread() {
			public void run() {
				getvisamoneyto_pub();
				Message msg = new Message();
	    		// getvisamoneyto_pub may already have posted a what=0 message with text; this
	    		// what=0 carries no obj, so the handler only dismisses again and shows no second
	    		// toast.
	    		msg.what = cancer_visa_money == null ? 0 : 2;
	    		handler.sendMessage(msg);
	    		}
	    		}.start();		
	}
	/**
	 * Builds the confirm dialog showing the scraped amount and the booking code. Its positive
	 * button runs visagogo from the click listener, that is on the UI thread; the neutral button
	 * only closes the dialog.
	 */
	public void callpd()
	{
		paydialog = new AlertDialog.Builder(this);
    	String msg1="此動作將刪除高鐵訂位紀錄\n請再次確認。\n\n退回帳戶金額："+cancer_visa_money;
		paydialog.setPositiveButton("確定刪除",  new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton){
          		visagogo();
	        }
	      });
		paydialog.setNeutralButton("離開",  new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton){
	        }
	      });
		paydialog.setMessage(msg1);
		paydialog.setTitle("刪除訂位確認  (信用卡退刷)\n訂位代碼  "+tno);
		paydialog.show();
	}
	/**
	 * Performs the actual cancellation: it logs in to the history page again, opens the booking,
	 * presses the refund button, ticks the agreement and then reads the result page. Each step
	 * takes its URL from the previous response's Location header or form action, so the steps must
	 * run in this order. Failures before the result page go through callfail or a toast; on
	 * success it updates local and server records and opens History.
	 */
	public void visagogo(){
		{
			// Sets the default locale for the whole process, not only for the formatter below.
			Locale.setDefault(Locale.TAIWAN);
			Calendar mCalendar = Calendar.getInstance();
			int mYear = mCalendar.get(Calendar.YEAR);
			int mMonth = mCalendar.get(Calendar.MONTH);
			int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
			SimpleDateFormat dateFull = new SimpleDateFormat("yyyy/MM/dd");
			// The deprecated Date constructor counts years from 1900 and months from zero,
			// matching Calendar.MONTH, so this is today at midnight, formatted as yyyy/MM/dd.
			Date ifd = new Date(mYear - 1900, mMonth, mDay);
			String youdate = dateFull.format(ifd);
			hsdb = new Hsrhistory(this);
			// The date and booking code are written before any request is sent, so the row exists
			// even when a later step fails.
			hsdb.write_cancer_visa(youdate,tno);
			hsdb.close();
			weburl = "https://irs.thsrc.com.tw/IMINT";
			HttpGet requestget = new HttpGet(weburl);
			requestget.setHeader("Host", "irs.thsrc.com.tw");
			requestget.setHeader("Connection", "keep-alive");

			try {
				// First GET only opens a session on the landing page; its body is not inspected.
				response = client.execute(requestget);
				strResult = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}
			Log.e("paycancelmain:現在位子", "訂票界面");
			weburl = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";

			// From here on the client hands 3xx answers back instead of following them, so the
			// code can read Location.
			client.setRedirectHandler(new DummyRedirectHandler());
			requestget = new HttpGet(weburl);
			strResult = "";
			try {

				response = client.execute(requestget);

				strResult = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// A failed request or a page without the form ends the flow with its message.
			if (strResult.indexOf("rocId.disabled=false;passportId.disabled=true") < 0) {
				callfail();
				return;
			}
			// The cookie store held by the client after the two GETs is set back on the client
			// before the login POST.
			cook = client.getCookieStore(); // 取得cookie
			// Three splits pull the idInputRadio value out of the page. The text after the marker
			// is cut at "value=", then at the first quote, and the quoted value sits at index 1.
			String[] temp1 = strResult.split("rocId.disabled=false;passportId.disabled=true");
			temp1 = temp1[1].split("value=");
			temp1 = temp1[1].split("\"");
			HistoryForm_idInputRadio1_str = temp1[1];
			Log.e("paycancelmain:HistoryForm_idInputRadio1_str", HistoryForm_idInputRadio1_str);
			
			
			
			// The text after the HistoryForm marker, up to its next quote, is the form's action
			// path. Example: form id="HistoryForm" action="/IMINT/?x" gives "/IMINT/?x", which is
			// appended to the site origin.
			String[] searchactionweb = strResult
					.split("form id=\"HistoryForm\" action=\"");
			searchactionweb = searchactionweb[1].split("\"");
			Log.e("paycancelmain:現在位子", "紀錄界面");
			this.weburl = "https://irs.thsrc.com.tw" + searchactionweb[0];

			// 登入歷史紀錄
			HttpPost requestpost = new HttpPost(this.weburl);
			requestpost
					.setHeader("Referer",
							"https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
			requestpost.setHeader("Host", "irs.thsrc.com.tw");
			requestpost.setHeader("Connection", "keep-alive");
			requestpost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			client.setCookieStore(cook);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Login fields: the empty hidden field, the radio value read above, the ID number in
			// SID and the booking code in tno.
			params.add(new BasicNameValuePair("HistoryForm:hf:0", ""));
			params.add(new BasicNameValuePair("idInputRadio",
			HistoryForm_idInputRadio1_str));
			params.add(new BasicNameValuePair("idInputRadio:rocId", SID));
		    params.add(new BasicNameValuePair("orderId", tno));
		    params.add(new BasicNameValuePair("SubmitButton", "登入查詢"));
			
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				requestpost.setEntity(entity);
				response = client.execute(requestpost);
				strResult = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			// If the POST threw, response still holds the previous GET's answer, which then goes
			// through the same Location check.
			headerstr = response.getAllHeaders();
			newUrl = "";
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK && response.containsHeader("Location")) {
				Log.d("http code != 200", Integer.toString(statusCode));
				Header[] all = response.getHeaders("Location");
				// When several Location headers are present the last one wins; with one header,
				// length is 1 and last is 0.
				int last = all.length - 1; // 至 0 到 last 共有 last+1 個
				newUrl = all[last].getValue();
				Log.d("paycancelmain:newUrl", newUrl);
			} else {
				Log.d("paycancelmain:http code = 200",
						Integer.toString(statusCode));

			}
			// No redirect (a 200, or a failed POST that left the page before it in response) ends
			// the flow.
			if (newUrl.length() == 0) {
				callfail();
				return;
			}
			weburl = newUrl;
			String refweb = weburl;
			requestget = new HttpGet(weburl);
			requestget
					.setHeader("Referer",
							"https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
			requestget.setHeader("Host", "irs.thsrc.com.tw");
			requestget.setHeader("Connection", "keep-alive");
			requestget.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// 10000 ms read timeout, set on the shared client so it stays in force for later
			// requests too.
			client.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 10000);
			try {
				// executes it
				response = client.execute(requestget);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								response.getEntity().getContent()), 30 * 1024);
				String line = "";

				while ((line = in.readLine()) != null) {
					// indexOf > 0 skips a marker at the very start of a line. Each matching line
					// overwrites passnexturl, so the last action on the page is kept. Example:
					// <form action="/p" method=post> splits at action= into "/p" method=post>, and
					// splitting that at quotes gives ["", "/p", " method=post>"], so index 1 is
					// the path.
					if (line.indexOf("action=") > 0) {
						String[] temp3 = line.split("action=");
						temp3 = temp3[1].split("\"");
						passnexturl = "https://irs.thsrc.com.tw" + temp3[1];
					}
					// The no-such-record text ends the flow with a toast, shown directly because
					// this method is reached from the dialog click.
					if (line.indexOf("查無此筆記錄") > 0) {
						Log.d("paycancelmain:查無此筆記錄", "查無此筆記錄");
						in.close();
						Toast.makeText(this, "查無此筆記錄", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// The paid marker is only logged and does not change the flow.
					if (line.indexOf("已付款") > 0) {
						Log.d("paycancelmain:已付款", "已付款");
					}
					// A ticket already collected cannot be refunded here, so the flow stops and
					// asks for a counter refund.
					if (line.indexOf("已取票") > 0) {
						Log.d("paycancelmain:已取票", "已取票");
						in.close();
						Toast.makeText(this, "已取票，請臨櫃退票!!",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("paycancelmain:現在位子", "紀錄明細");
			weburl = passnexturl;
			Log.d("talk CancelURL", weburl);

			// Posts the booking-details form with the refund button pressed; refweb still holds
			// the details page URL as Referer.
			HttpPost requestpost1 = new HttpPost(weburl);
			requestpost1.setHeader("Referer", refweb);
			requestpost1.setHeader("Host", "irs.thsrc.com.tw");
			requestpost1.setHeader("Connection", "keep-alive");
			requestpost1.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			refweb = weburl;
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("HistoryDetailsForm:hf:0", ""));
			params.add(new BasicNameValuePair(
					"TicketProcessButtonPanel:RefundButton", "辦理訂位取消"));

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				requestpost1.setEntity(entity);
				// Prints the form's content type, length and encoded body to standard output
				// before sending.
				System.out.println(entity.getContentType());
				System.out.println(entity.getContentLength());
				System.out.println(EntityUtils.toString(entity));
				response = client.execute(requestpost1);
				strResult = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

			headerstr = response.getAllHeaders();
			newUrl = "";
			statusCode = response.getStatusLine().getStatusCode();
			// The same test as the login step written the other way round: a 200 or a missing
			// Location leaves newUrl empty and ends the flow.
			if (statusCode == HttpStatus.SC_OK || !response.containsHeader("Location")) {
				Log.d("http code = 200", Integer.toString(statusCode));
			} else {
				Log.d("http code != 200", Integer.toString(statusCode));
				Header[] all = response.getHeaders("Location");
				int last_1 = all.length - 1;
				newUrl = all[last_1].getValue();
				Log.d("newUrl", newUrl);
			}
			if (newUrl.length() == 0) {
				callfail();
				return;
			}
			weburl = newUrl;
			requestget = new HttpGet(weburl);
			requestget
					.setHeader("Referer",
							refweb);
			requestget.setHeader("Host", "irs.thsrc.com.tw");
			requestget.setHeader("Connection", "keep-alive");
			requestget.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			refweb = weburl;

			client.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 10000);
			try {
				// executes it
				response = client.execute(requestget);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								response.getEntity().getContent()), 30 * 1024);
				String line = "";

				// Only the action URL is taken from the refund page here; the amount was read by
				// getvisamoneyto_pub.
				while ((line = in.readLine()) != null) {
					if (line.indexOf("action=") > 0) {
						String[] temp3 = line.split("action=");
						temp3 = temp3[1].split("\"");
						passnexturl = "https://irs.thsrc.com.tw" + temp3[1];
					}
				}
				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("現在位子", "要勾取消");
			weburl = passnexturl;
			Log.d("CancelURL", weburl);

			HttpPost requestpost2 = new HttpPost(weburl);
			requestpost2.setHeader("Referer", refweb);
			requestpost2.setHeader("Host", "irs.thsrc.com.tw");
			requestpost2.setHeader("Connection", "keep-alive");
			requestpost2.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			refweb = weburl;
			params = new ArrayList<NameValuePair>();
			// Agreement form: agree=on ticks the consent box and confirmButton submits it.
			params.add(new BasicNameValuePair("HistoryDetailsRefundForm:hf:0",
					""));
			params.add(new BasicNameValuePair("agree", "on"));
			params.add(new BasicNameValuePair("confirmButton", "下一步"));

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				requestpost2.setEntity(entity);
				System.out.println(entity.getContentType());
				System.out.println(entity.getContentLength());
				System.out.println(EntityUtils.toString(entity));
				response = client.execute(requestpost2);
				strResult = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

			headerstr = response.getAllHeaders();
			newUrl = "";
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK || !response.containsHeader("Location")) {
				Log.d("http code = 200", Integer.toString(statusCode));
			} else {
				Log.d("http code != 200", Integer.toString(statusCode));
				Header[] all = response.getHeaders("Location");
				int last_1 = all.length - 1;
				newUrl = all[last_1].getValue();
				Log.d("newUrl", newUrl);
			}
			if (newUrl.length() == 0) {
				callfail();
				return;
			}
			weburl = newUrl;
			requestget = new HttpGet(weburl);
			requestget
					.setHeader("Referer",
							refweb);
			requestget.setHeader("Host", "irs.thsrc.com.tw");
			requestget.setHeader("Connection", "keep-alive");
			requestget.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			refweb = weburl;
			// Stays empty unless the success text is found on the result page, and decides between
			// the failure message and the move to History.
			String isgohis = "";														
			client.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 10000);
			try {
				// executes it
				response = client.execute(requestget);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								response.getEntity().getContent()), 30 * 1024);
				String line = "";

				while ((line = in.readLine()) != null) {
					// On success the local record is marked with the refund status, and the server
					// is asked to delete the record; the phone vibrates for 100 ms only if the
					// server answered 200.
					if (line.indexOf("取消訂位及退款成功") > 0) {
						Log.d("取消訂位及退款成功", "取消訂位及退款成功");
						isgohis = "取消退刷";
						hsdb = new Hsrhistory(this);
						hsdb.writest(id, isgohis, 1);
						String st = sendPostDataToInternetfordel(id);
						if ("OK".equals(st)) {
							Vibrator myVibrator = (Vibrator) getApplication()
									.getSystemService(
											Service.VIBRATOR_SERVICE);
							myVibrator.vibrate(100);
						}
						hsdb.close();
						// only the first success line is handled
						break;
					}
				}

				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("現在位子", "已完成取消葉面");
			// The failure text goes through the handler as a what=0 message.
			if (isgohis.length() == 0) {
				handler.obtainMessage(0, "取消訂位及退款失敗").sendToTarget();
				return;
			}
	    		// These lines run only when the success text was found.
	    		String birdday=gethsrbirdday();
	    		Toast.makeText(getApplicationContext(), "取消訂位及退款成功", Toast.LENGTH_LONG).show();
    			Intent intent = new Intent();
    			Bundle bundle = new Bundle();  
    			bundle.putString("birdday", birdday);
    			intent.putExtras(bundle);
    			intent.setClass(Paycancermain.this, History.class);
    			startActivity(intent);
    			this.finish();
		
		}
	}
	/**
	 * Follows the same path as visagogo up to the refund page but stops before the agreement form,
	 * so nothing is cancelled. It clears cancer_visa_money first, so an amount from an earlier tap
	 * cannot open the dialog after a failed run. It runs on visago's worker thread, so every
	 * failure is reported through handler messages.
	 */
	public void getvisamoneyto_pub(){
		cancer_visa_money = null;
		weburl = "https://irs.thsrc.com.tw/IMINT";
		HttpGet requestget = new HttpGet(weburl);
		requestget.setHeader("Host", "irs.thsrc.com.tw");
		requestget.setHeader("Connection", "keep-alive");

		try {
			response = client.execute(requestget);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		Log.e("Paycancermail:現在位子", "訂票界面");
		weburl = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";

		client.setRedirectHandler(new DummyRedirectHandler());
		requestget = new HttpGet(weburl);
		strResult = "";
		try {

			response = client.execute(requestget);

			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		if (strResult.indexOf("rocId.disabled=false;passportId.disabled=true") < 0) {
			callfail();
			return;
		}
		cook = client.getCookieStore(); // 取得cookie
		String[] temp1 = strResult
				.split("rocId.disabled=false;passportId.disabled=true");
		temp1 = temp1[1].split("value=");
		temp1 = temp1[1].split("\"");
		HistoryForm_idInputRadio1_str = temp1[1];
		Log.e("paycancelmain:HistoryForm_idInputRadio1_str",
				HistoryForm_idInputRadio1_str);
		String[] searchactionweb = strResult
				.split("form id=\"HistoryForm\" action=\"");
		searchactionweb = searchactionweb[1].split("\"");
		Log.e("Paycancermail:現在位子", "紀錄界面");
		this.weburl = "https://irs.thsrc.com.tw" + searchactionweb[0];

		// 登入歷史紀錄
		HttpPost requestpost = new HttpPost(this.weburl);
		requestpost
				.setHeader("Referer",
						"https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestpost.setHeader("Host", "irs.thsrc.com.tw");
		requestpost.setHeader("Connection", "keep-alive");
		requestpost.setHeader("Content-Type",
				"application/x-www-form-urlencoded");
		client.setCookieStore(cook);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("HistoryForm:hf:0", ""));
		params.add(new BasicNameValuePair("idInputRadio",
		HistoryForm_idInputRadio1_str));
		params.add(new BasicNameValuePair("idInputRadio:rocId", SID));
		params.add(new BasicNameValuePair("orderId", tno));
		params.add(new BasicNameValuePair("SubmitButton", "登入查詢"));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			requestpost.setEntity(entity);
			response = client.execute(requestpost);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		// A POST that threw leaves the GET's 200 response here, which sets no newUrl and leads to
		// callfail.
		headerstr = response.getAllHeaders();
		newUrl = "";
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK && response.containsHeader("Location")) {
			Log.d("http code != 200", Integer.toString(statusCode));
			Header[] all = response.getHeaders("Location");
			int last = all.length - 1;
			newUrl = all[last].getValue();
			Log.d("newUrl", newUrl);
		} else {
			Log.d("http code = 200", Integer.toString(statusCode));

		}
		if (newUrl.length() == 0) {
			callfail();
			return;
		}
		weburl = newUrl;
		String refweb = weburl;
		requestget = new HttpGet(weburl);
		requestget
				.setHeader("Referer",
						"https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestget.setHeader("Host", "irs.thsrc.com.tw");
		requestget.setHeader("Connection", "keep-alive");
		requestget.setHeader("Content-Type",
				"application/x-www-form-urlencoded");
		client.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			response = client.execute(requestget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							response.getEntity().getContent()), 30 * 1024);
			String line = "";

			while ((line = in.readLine()) != null) {
				if (line.indexOf("action=") > 0) {
					String[] temp3 = line.split("action=");
					temp3 = temp3[1].split("\"");
					passnexturl = "https://irs.thsrc.com.tw" + temp3[1];
				}
				// indexOf > 0 means text at the very start of a line is not matched.
				if (line.indexOf("查無此筆記錄") > 0) {
					Log.d("查無此筆記錄", "查無此筆記錄");
					in.close();
					// This runs on visago's thread, so the handler shows the message.
					handler.obtainMessage(0, "查無此筆記錄").sendToTarget();
					return;
				}
				if (line.indexOf("已付款") > 0) {
					Log.d("已付款", "已付款");
				}
				if (line.indexOf("已取票") > 0) {
					Log.d("已取票", "已取票");
					in.close();
					handler.obtainMessage(0, "已取票，請臨櫃退票!!").sendToTarget();
					return;
				}
			}
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("現在位子", "紀錄明細");
		weburl = passnexturl;
		Log.d("talk CancelURL", weburl);

		HttpPost requestpost1 = new HttpPost(weburl);
		requestpost1.setHeader("Referer", refweb);
		requestpost1.setHeader("Host", "irs.thsrc.com.tw");
		requestpost1.setHeader("Connection", "keep-alive");
		requestpost1.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		refweb = weburl;
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("HistoryDetailsForm:hf:0", ""));
		params.add(new BasicNameValuePair(
				"TicketProcessButtonPanel:RefundButton", "辦理訂位取消"));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			requestpost1.setEntity(entity);
			System.out.println(entity.getContentType());
			System.out.println(entity.getContentLength());
			System.out.println(EntityUtils.toString(entity));
			response = client.execute(requestpost1);
			strResult = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}


		headerstr = response.getAllHeaders();
		newUrl = "";
		statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK || !response.containsHeader("Location")) {
			Log.d("http code = 200", Integer.toString(statusCode));
		} else {
			Log.d("http code != 200", Integer.toString(statusCode));
			Header[] all = response.getHeaders("Location");
			int last_1 = all.length - 1;
			newUrl = all[last_1].getValue();
			Log.d("newUrl", newUrl);
		}
		if (newUrl.length() == 0) {
			callfail();
			return;
		}
		// The Location from the refund-button POST leads to the refund page that lists the amount.
		weburl = newUrl;
		requestget = new HttpGet(weburl);
		requestget.setHeader("Referer", refweb);
		requestget.setHeader("Host", "irs.thsrc.com.tw");
		requestget.setHeader("Connection", "keep-alive");
		requestget.setHeader("Content-Type",
				"application/x-www-form-urlencoded");
		refweb = weburl;
		client.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			// executes it
			response = client.execute(requestget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							response.getEntity().getContent()), 30 * 1024);
			String line = "";
			while ((line = in.readLine()) != null) {
				// The last action on the refund page is kept in passnexturl, though this method
				// posts no further form.
				if (line.indexOf("action=") > 0) {
					String[] temp3 = line.split("action=");
					temp3 = temp3[1].split("\"");
					passnexturl = "https://irs.thsrc.com.tw" + temp3[1];
				} 
				if (line.indexOf("退回帳戶金額") > 0) {
					// The amount is the text between the full-width colon after the label and the
					// next "<". Example: 退回帳戶金額：1,490</td> yields "1,490". If no line matches,
					// cancer_visa_money stays null and no dialog opens.
					String[] Mto1 = line.split("退回帳戶金額：");
					Mto1 =Mto1[1].split("<");
					cancer_visa_money=Mto1[0];
					}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// callfail posts the failure text; visago's own what=0 message that follows carries no
		// text.
		if (cancer_visa_money == null)
			callfail();
		Log.e("現在位子", "要勾取消");
	}
	/**
	 * Ends a flow that the site did not answer as expected: the handler dismisses the spinner and
	 * shows the message, so it may be called from visago's thread too.
	 */
	private void callfail() {
		handler.obtainMessage(0, "高鐵連結失敗或異常中斷").sendToTarget();
	}
	/**
	 * Asks the configured server to delete the record for id, which is URL-encoded into the query
	 * string. The form body holds only an empty data field. It returns "OK" on a 200 answer and
	 * null on any other status. It also returns null after any exception, and in that case it
	 * first shows a toast, so it expects to run on a thread that can show toasts.
	 */
	private String sendPostDataToInternetfordel(String id) {

		// 連接伺服器
		String web = "http://" + new MYSETUP().get_server_IP() + "/android_del_visa.php?id=" + Uri.encode(id);

		// 使用POST傳值
		HttpPost httpRequest = new HttpPost(web);
		// 將要傳的值放入List中
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", ""));
		// 發出要求 取得回傳物件
		try {
			// 設定編碼
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return "OK";
			}
		} catch (ClientProtocolException e) {
			Toast.makeText(this, "網路連線異常，操作失敗!(301)", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, "網路連線異常，操作失敗!(301)", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "網路連線異常，操作失敗!(301)", Toast.LENGTH_SHORT).show();
		}
		return null;
	}
	/**
	 * Loads the landing page with its own short-timeout client and returns the quoted value that
	 * follows the first "input limit=" marker. Example: <input limit="10" ...> splits into ["",
	 * "10", ...], giving "10". When no line matches or the request fails, it returns "-".
	 */
	public String gethsrbirdday() {
		final String web = "https://irs.thsrc.com.tw/IMINT/";
		String birddate = "-";
		int timeoutSocket = 5000;
		  int timeoutConnection = 3000;
		  HttpParams httpParameters = new BasicHttpParams();
		  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		  DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		  String weburl = web;
        	HttpGet requestget = new HttpGet(weburl);
      		requestget.setHeader("Host", "irs.thsrc.com.tw");
      		requestget.setHeader("Connection", "keep-alive");
      		try {
      			HttpResponse response = client.execute(requestget);
      		
      		// executes it
      		BufferedReader in = new BufferedReader(
      				new InputStreamReader(response.getEntity().getContent()), 30 * 1024);
        		String line = "";
        		while ((line = in.readLine()) != null)
    			{
    				// Each line of the page is written to the debug log while it is scanned.
    				Log.d("HTML",line);
    				if(line.indexOf("input limit=") > 0)
    				{
    					String[] erbird = line.split("input limit=");
    					erbird = erbird[1].split("\"");
    					birddate=erbird[1];
    					in.close();
    					return birddate;
    				}
    					
    				}
        		in.close();

      	}catch (ClientProtocolException e) {
      	} catch (IOException e) {
      	}
      		return birddate;

        }

	/**
	 * Stops the shared client from following redirects. With isRedirectRequested false, HttpClient
	 * returns the 3xx response as is and never asks for getLocationURI. The walks rely on this to
	 * read each Location header and build the next request with their own Referer.
	 */
	public class DummyRedirectHandler implements RedirectHandler {
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			return false; // never redirect
		}

		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			return null;
		}
	}
}

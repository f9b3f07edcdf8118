/*
 * Pays an unpaid booking by card on the booking site. onCreate reads the card digits and expiry
 * from the extras, and the ID and booking code from the databases. pay then walks the site's pages
 * on a worker thread, and done records the outcome on the UI thread. page, post and action share
 * one client with automatic redirects off, so page follows Location headers itself while the
 * client's cookies keep the session across steps. The outcome returns to the caller through
 * setResult.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// 信用卡付款：登入高鐵訂位紀錄，進入付款頁，送出卡號與有效期限
public class VisaPay extends Activity {
	private static final String HOST = "https://irs.thsrc.com.tw";
	private DefaultHttpClient client = new DefaultHttpClient();
	private Handler handler = new Handler();
	private String aID, SID, tno;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visapay);
		Bundle bundle = getIntent().getExtras();
		// The card number sent is cc followed by pw, joined in that order.
		final String card = bundle.getString("cc") + bundle.getString("pw");
		final String ym = bundle.getString("ym");
		aID = bundle.getString("aID");
		Base_DB bdb = new Base_DB(this);
		Cursor c = bdb.getdata();
		c.moveToFirst();
		SID = c.getString(7);
		c.close();
		bdb.close();
		Hsrhistory hh = new Hsrhistory(this);
		// aID selects the booking. Column 6 is the booking code and column 11 the fare, the same
		// positions History reads.
		c = hh.getdetal(aID);
		c.moveToFirst();
		tno = c.getString(6);
		((TextView) findViewById(R.id.tno)).setText("訂位代號 " + tno);
		((TextView) findViewById(R.id.infoprice)).setText("票價 " + c.getString(11));
		((TextView) findViewById(R.id.state)).setText("付款處理中 ...");
		c.close();
		hh.close();
		// Set before the thread starts, so every request in pay leaves redirects to page.
		client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		new Thread() {
			public void run() {
				final String res = pay(card, ym);
				handler.post(new Runnable() {
					public void run() {
						done(res);
					}
				});
			}
		}.start();
	}

	// res is null when the site took the payment, else the site's message.
	private void done(String res) {
		if (res == null) {
			// Two writes, each through its own helper: first the paid status and card method, then
			// today's date as yyyy/MM/dd.
			new Hsrhistory(this).writepay(aID, "已付款", "信用卡", 1);
			new Hsrhistory(this).write_pay_visa(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), aID);
			setResult(RESULT_OK);
		} else {
			Intent data = new Intent();
			data.putExtra("res", res);
			// The caller gets the site's message or the network message in the res extra.
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	private String pay(String card, String ym) {
		try {
			// This GET only opens a session, and its body is dropped.
			page(new HttpGet(HOST + "/IMINT/"));
			String html = page(new HttpGet(HOST + "/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History"));
			// The relative path is the text after the HistoryForm action marker, up to the next
			// quote. For example, action="/p?q" gives /p?q. A page without the marker throws, and
			// the catch turns that into the network message.
			html = page(post(HOST + html.split("form id=\"HistoryForm\" action=\"")[1].split("\"")[0],
					"HistoryForm:hf:0", "", "idInputRadio", "radio8", "idInputRadio:rocId", SID,
					"orderId", tno, "SubmitButton", "登入查詢"));
			if (html.indexOf("查無此筆記錄") > 0)
				return "查無此筆記錄";
			// Each step posts to the last form action of the page before it: first the details
			// page's pay button, then the card form.
			html = page(post(action(html), "HistoryDetailsForm:hf:0", "", "TicketProcessButtonPanel:PayButton", "線上付款"));
			html = page(post(action(html), "creditCardNo", card, "expiry", ym));
			// Success is judged only by the text 付款成功. Any other page must hold an error_msg
			// element, whose text up to the next tag is returned; otherwise the split throws.
			if (html.indexOf("付款成功") > 0)
				return null;
			return html.split("class=\"error_msg\">")[1].split("<")[0];
		} catch (Exception e) {
			return "高鐵連結失敗或異常中斷";
		}
	}

	// The last form action on the page, with the host in front.
	private String action(String html) {
		// Keeping the piece after the last action=" picks the final form. For example, action="/a"
		// followed by action="/b" gives HOST + "/b".
		String[] t = html.split("action=\"");
		return HOST + t[t.length - 1].split("\"")[0];
	}

	private HttpPost post(String url, String... nv) throws IOException {
		HttpPost p = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// nv alternates names and values. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < nv.length; i += 2)
			params.add(new BasicNameValuePair(nv[i], nv[i + 1]));
		// The Chinese labels are sent percent-encoded as UTF-8 bytes.
		p.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return p;
	}

	// Fetches a page, following the site's redirects by hand.
	private String page(HttpUriRequest req) throws IOException {
		HttpResponse r = client.execute(req);
		// The body is read before any redirect is followed, which frees the connection for the
		// next request on this client.
		String body = EntityUtils.toString(r.getEntity());
		Header loc = r.getFirstHeader("Location");
		// Recurses once per Location header until a reply has none, and returns that last body.
		return loc == null ? body : page(new HttpGet(loc.getValue()));
	}
}

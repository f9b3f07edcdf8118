/*
 * Looks up a booking on the site's history page and shows the result. onCreate calls
 * openHistoryQuery, which makes three requests in order over one cookie store. The first GET
 * collects session cookies. The second GET uses a new client that shares those cookies and does
 * not follow redirects, and fetches the history page. A POST then submits that page's form with
 * the fixed SID and orderNo. The POST's redirect target is loaded in a WebView, with the first
 * cookies sent as a header. Any step that yields nothing usable ends the screen through callfail.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

/**
 * Opens a booking-site session to collect cookies, loads the history page, scrapes its HistoryForm
 * action, posts a history query and keeps the redirect Location.
 */
public class TestCode extends Activity{
    WebView webView ;
    /**
     * This client is replaced before the history page is fetched, and only its cookie store
     * carries over.
     */
    DefaultHttpClient client = new DefaultHttpClient();
    private CookieStore cook;
    private HttpResponse response;
    private String strResult="";
    Header[] headerstr = null;
    private String weburl="";
    /**
     * Stays empty unless the POST answers with a Location header, and its length decides whether
     * the WebView step runs.
     */
    private String newUrl = "";
    /**
     * Sent in the history form as idInputRadio:rocId and orderId.
     */
    private String SID="A123456789";
    private String orderNo="12345678";
    private String id="";
    private String passnexturl = "";
    String aID="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testcode_ui);
        openHistoryQuery();
    }
	private void openHistoryQuery()
	{
		weburl="https://irs.thsrc.com.tw/IMINT";
		// The first client follows redirects by default, and only the cookies it ends up holding
		// are used.
		HttpGet requestget = new HttpGet(weburl);
		requestget.setHeader("Host", "irs.thsrc.com.tw");
        requestget.setHeader("Connection", "keep-alive");
		try{
			response = client.execute(requestget);
			// On an exception, response stays null and strResult stays empty. With no cookies set,
			// the check further down then ends the screen.
			strResult=EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		Log.e("現在位子","訂票界面");
		// This store is kept so the second client can reuse it and continue the same session.
		cook = client.getCookieStore();
		Cookie cookiesI=null;
		Cookie cookiesJ=null;
		Cookie cookiesT=null;
		// This local shadows the field from here on, so the history page body below is written to
		// the local and not to the field.
		String strResult="";
		List<Cookie> cookies = client.getCookieStore().getCookies();   
		// Cookies are picked by position only. The header string needs at least three of them and
		// orders them second, first, third. For example, [a=1, b=2, c=3] gives " b=2; a=1; c=3;".
		// With fewer (a failed first request sets none) the screen ends with a message.
		for(int i = 0; i < cookies.size();i++) {
			if(i==0){
				cookiesI = cookies.get(i);
			}
			if(i==1){
				cookiesJ = cookies.get(i);
			}
			if(i==2){
				cookiesT = cookies.get(i);
			}
		}
		// cookiesT is set only when there are at least three cookies, so this single test also
		// guarantees cookiesI and cookiesJ for the header.
		if (cookiesT == null) {
			callfail();
			return;
		}
		String cookieforfinal =" "+cookiesJ.getName()+"="+cookiesJ.getValue()+"; "+cookiesI.getName()+"="+cookiesI.getValue()+"; "+cookiesT.getName()+"="+cookiesT.getValue()+";";
		Log.d("cookieforfinal", cookieforfinal);
		// The new client shares the first cookie store. With automatic redirects turned off, a 3xx
		// reply and its Location header reach this code.
		client = new DefaultHttpClient();
		weburl="https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
		client.setRedirectHandler(new DummyRedirectHandler());
		requestget.setHeader("Host", "irs.thsrc.com.tw");
        requestget.setHeader("Connection", "keep-alive");
		// Because the same store object is shared, cookies that the history page sets are added to
		// cook, and the POST sends them too.
		client.setCookieStore(cook);
		HttpGet requestget1 = new HttpGet(weburl);
		try{
			response = client.execute(requestget1);
			strResult=EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		// The page must contain this marker, or the screen ends with a message. Element [1] starts
		// with the action path, and splitting on the quote leaves only the path in [0]. For example,
		// action="/p?q" yields "/p?q".
		String[] searchactionweb=strResult.split("form id=\"HistoryForm\" action=\"");
		if (searchactionweb.length < 2) {
			callfail();
			return;
		}
		searchactionweb=searchactionweb[1].split("\"");
		Log.e("現在位子","紀錄界面");
		// The action path is relative, so the host is put in front of it.
		weburl="https://irs.thsrc.com.tw"+searchactionweb[0];
		HttpPost requestpost = new HttpPost(weburl);
		requestpost.setHeader("Referer", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		requestpost.setHeader("Host", "irs.thsrc.com.tw");
		requestpost.setHeader("Connection", "keep-alive");
		requestpost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		client.setCookieStore(cook);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The fields go in the form's order: an empty hidden field, the radio choice radio8, the
		// ID, the booking number and the submit label.
		params.add(new BasicNameValuePair("HistoryForm:hf:0",""));
		params.add(new BasicNameValuePair("idInputRadio","radio8")); 
		params.add(new BasicNameValuePair("idInputRadio:rocId",SID));  
		params.add(new BasicNameValuePair("orderId",orderNo));  
		params.add(new BasicNameValuePair("SubmitButton","登入查詢"));  
		try {  
		    // Form fields are URL-encoded as UTF-8, and the submit button's label is sent as a
		    // field value.
		    final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");  
		    requestpost.setEntity(entity);  
		    response = client.execute(requestpost);
		    // The body is read only to consume it. The code below uses only the status and
		    // headers.
		    EntityUtils.toString(response.getEntity());  
		} catch (ClientProtocolException e) {  
		    e.printStackTrace();  
		} catch (IOException e) {  
		    e.printStackTrace();  
		}
		headerstr=response.getAllHeaders();
		int statusCode = response.getStatusLine().getStatusCode();
		// With redirects off, a non-200 reply is read for its last Location header. Without one (a
		// 200, or a failed POST that left the page before it in response) the screen ends with a
		// message.
		if(statusCode != 200 && response.containsHeader("Location")){
			Log.d("http code != 200", Integer.toString(statusCode));
			Header[] h = response.getHeaders("Location");
			// When there are several Location headers the last one is used. For example, /a then
			// /b gives /b.
			newUrl = h[h.length-1].getValue();
			Log.d("newUrl", newUrl);
		}
		else{
			Log.d("http code = 200", Integer.toString(statusCode));
		}
		if (newUrl.length() == 0) {
			callfail();
			return;
		}
	    weburl=newUrl;
	    // A WebView keeps its own cookies apart from this client, so the session goes in as an
	    // explicit Cookie header.
	    webView = (WebView) findViewById(R.id.testwv);
		// Returning true stops the WebView from following links itself.
		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            return true;
	        }
	    });
		Map<String, String> extraHeaders = new HashMap<String, String>();   
		extraHeaders.put("Host", "irs.thsrc.com.tw");
		extraHeaders.put("Connection", "keep-alive");
		extraHeaders.put("Referer", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		// cookieforfinal holds only the three cookies from the first request. Cookies set later by
		// the history page are not in it.
		extraHeaders.put("Cookie", cookieforfinal);
		final WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        // Starts at 25 percent so the whole page fits, and the zoom controls let the user enlarge
        // it.
        webView.setInitialScale(25);
        // The extra headers apply to this one load only.
        webView.loadUrl(weburl, extraHeaders);
	}
	// 高鐵網站沒有如預期回應：顯示訊息並關閉畫面
	private void callfail() {
		Toast.makeText(this, "高鐵連結失敗或異常中斷", Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * Never follows redirects. Because isRedirectRequested returns false, getLocationURI is never
	 * consulted.
	 */
	public class DummyRedirectHandler implements RedirectHandler {
		  @Override
		  public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		    return null;
		  }
		  @Override
		  public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		    return false;
		  }
		}
}

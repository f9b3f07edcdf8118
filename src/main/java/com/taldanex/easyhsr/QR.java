package com.taldanex.easyhsr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class QR extends Activity {
	@Override
	public void  onCreate (Bundle  savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchcar_carno);
}
	
	public void callhsrweb(View v){								//高鐵網站連結
		 Intent ie=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.thsrc.com.tw/tc/ticket/tic_how_note.asp"));   
	     startActivity(ie);
 	}
}

/*
 * Lets the user choose a departure and an arrival station from two groups of eight radio buttons,
 * then passes the choice to Searchcar_casrno. On start, the station codes in the intent extras
 * "ffs" and "aas" decide which buttons are checked. Checking a button triggers the shared listener
 * flcheck, which stores a code from 1 to 8 in the matching field. tosearch reads those fields,
 * passes "week1" and "cdate" along unchanged, starts the next screen and closes this one.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Searchcar_list extends Activity {
	/**
	 * Both stay 0 until flcheck runs for their group, and tosearch treats 0 as "not chosen".
	 */
	private int departStationCode,arriveStationCode;
	private String cdate="";
	private String weekRule;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchcar_list_ui);
		RadioGroup ff = (RadioGroup)findViewById(R.id.sclradioGroup1);
        ff.setOnCheckedChangeListener(flcheck);
        RadioGroup aa = (RadioGroup)findViewById(R.id.sclradioGroup2);
        aa.setOnCheckedChangeListener(flcheck);
        checkrg();
	}
	/**
	 * The outer switch tells the two groups apart by group id, and the inner switch turns the
	 * checked button into its code. Any other id, such as -1 when a group loses its check, falls
	 * to the default code 1.
	 */
	private RadioGroup.OnCheckedChangeListener flcheck = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	switch (group.getId()){
        	case R.id.sclradioGroup1:
	        	switch (checkedId){
		        	case R.id.sclradioA1:
		        		departStationCode=1;
		        		break;
		        	case R.id.sclradioA2:
		        		departStationCode=2;
		        		break;
		        	case R.id.sclradioA3:
		        		departStationCode=3;
		        		break;
		        	case R.id.sclradioA4:
		        		departStationCode=4;
		        		break;
		        	case R.id.sclradioA5:
		        		departStationCode=5;
		        		break;
		        	case R.id.sclradioA6:
		        		departStationCode=6;
		        		break;
		        	case R.id.sclradioA7:
		        		departStationCode=7;
		        		break;
		        	case R.id.sclradioA8:
		        		departStationCode=8;
		        		break;
		        	default:
		        		departStationCode=1;
		        		break;
	        	}
	        	break;
	        case R.id.sclradioGroup2:
	        	switch (checkedId){
		        	case R.id.sclradioB1:
		        		arriveStationCode=1;
		        		break;
		        	case R.id.sclradioB2:
		        		arriveStationCode=2;
		        		break;
		        	case R.id.sclradioB3:
		        		arriveStationCode=3;
		        		break;
		        	case R.id.sclradioB4:
		        		arriveStationCode=4;
		        		break;
		        	case R.id.sclradioB5:
		        		arriveStationCode=5;
		        		break;
		        	case R.id.sclradioB6:
		        		arriveStationCode=6;
		        		break;
		        	case R.id.sclradioB7:
		        		arriveStationCode=7;
		        		break;
		        	case R.id.sclradioB8:
		        		arriveStationCode=8;
		        		break;
		        	default:
		        		arriveStationCode=1;
		        		break;
	        	}
	        	break;
        	}
        }
	};
	/**
	 * The listener is attached before the check calls below, so each check fires flcheck and fills
	 * the code fields without a user tap.
	 */
	private void checkrg(){
		RadioGroup ff = (RadioGroup)findViewById(R.id.sclradioGroup1);
        ff.setOnCheckedChangeListener(flcheck);
        RadioGroup aa = (RadioGroup)findViewById(R.id.sclradioGroup2);
        aa.setOnCheckedChangeListener(flcheck);
        Bundle bundle = this.getIntent().getExtras();  
		// Both extras must be numeric strings, because Integer.parseInt throws on anything else.
		String departStr = bundle.getString("ffs");
		String arriveStr = bundle.getString("aas");
		weekRule=bundle.getString("week1");
		cdate=bundle.getString("cdate");
		if (Integer.parseInt(departStr)==0||Integer.parseInt(arriveStr)==0){//起點站或終點站為0時，改為預設的起點1與終點8
			departStr="1";
			arriveStr="8";
		}
		// A value outside 1 to 8 matches no case, so no button is checked and the field keeps its
		// previous value, 0 when nothing was checked earlier.
		switch (Integer.parseInt(departStr)){
    	case 1:
    		ff.check(R.id.sclradioA1);
    		break;
    	case 2:
    		ff.check(R.id.sclradioA2);
    		break;
    	case 3:
    		ff.check(R.id.sclradioA3);
    		break;
    	case 4:
    		ff.check(R.id.sclradioA4);
    		break;
    	case 5:
    		ff.check(R.id.sclradioA5);
    		break;
    	case 6:
    		ff.check(R.id.sclradioA6);
    		break;
    	case 7:
    		ff.check(R.id.sclradioA7);
    		break;
    	case 8:
    		ff.check(R.id.sclradioA8);
    		break;
    	}
    	switch (Integer.parseInt(arriveStr)){
    	case 1:
    		aa.check(R.id.sclradioB1);
    		break;
    	case 2:
    		aa.check(R.id.sclradioB2);
    		break;
    	case 3:
    		aa.check(R.id.sclradioB3);
    		break;
    	case 4:
    		aa.check(R.id.sclradioB4);
    		break;
    	case 5:
    		aa.check(R.id.sclradioB5);
    		break;
    	case 6:
    		aa.check(R.id.sclradioB6);
    		break;
    	case 7:
    		aa.check(R.id.sclradioB7);
    		break;
    	case 8:
    		aa.check(R.id.sclradioB8);
    		break;
    	}
	}
	public void tosearch(View v) {
		// The sign of dir is never used; only the zero test matters. If both codes are still 0,
		// dir is also 0, so the warning toast appears.
		int dir=departStationCode-arriveStationCode;
		if(dir==0){
			Toast popup = Toast.makeText(Searchcar_list.this, "請變更地點", Toast.LENGTH_LONG);
			popup.show();
		}
		else{
			((TextView) findViewById(R.id.sclbutton11)).setText("資料載入中...");
			Intent intent = new Intent();
			intent.setClass(Searchcar_list.this, Searchcar_casrno.class);
			Bundle bundle = new Bundle();  
	        // A lone unset code becomes 1 at this point. For example, departure 3 with arrival 0
	        // passes the test because dir is 3, and it is sent as "3" to "1".
	        if(departStationCode==0){
	        	departStationCode=1;
	        }
	        if(arriveStationCode==0){
	        	arriveStationCode=1;
	        }
	        bundle.putString("ffs",Integer.toString(departStationCode));
	        bundle.putString("aas",Integer.toString(arriveStationCode));  
	        bundle.putString("week1", weekRule);
	        bundle.putString("cdate", cdate);
	        intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			// This screen is closed right after the launch, so pressing back skips it.
			finish();   
		}
	}
}

/*
 * Lets the user pick a date and passes it to Searchcar_list. The DatePicker starts at today, and
 * each change rewrites a label with the full date and weekday. call_station later reads the
 * weekday back out of that label and the month and day from the picker. It bundles them as strings
 * together with two counters.
 */
package com.taldanex.easyhsr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Searchcar extends Activity
{
	ProgressDialog myDialog = null;
	private Calendar mCalendar;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int sMonth,sDay;
	/**
	 * Both counters stay 0 in this class and are sent as strings.
	 */
	private int ffs=0;
	private int aas=0;
	private String cdate="";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.searchcar_ui);
	    // The default locale is set before any SimpleDateFormat is built, so month and weekday
	    // names come out in Taiwanese Chinese; call_station relies on this when it searches the
	    // label for 周 or 週.
	    Locale.setDefault(Locale.TAIWAN);
        mCalendar = Calendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        sMonth = mMonth;
        sDay = mDay;
        cdate=String.format("-%d/%d-", sMonth+1,sDay);
    	TextView t1=(TextView)findViewById(R.id.sctextView2);
    	SimpleDateFormat dateFull=new SimpleDateFormat("yyyy/MMMM/d-E");
    	// Date takes years since 1900 and a zero-based month, so 2024 and January become 124 and
    	// 0.
    	Date ifd=new Date(mYear-1900,mMonth,mDay);
    	String now=dateFull.format(ifd);
    	t1.setText(now);
	    DatePicker dpicker = (DatePicker)findViewById(R.id.scdatePicker1);
	    dpicker.init(mYear, mMonth, mDay, datelisten);
	    
		//廣告聽群
		AdView adview = (AdView)this.findViewById(R.id.adView);
        AdRequest re=new AdRequest();
        re.setTesting(false);     
        re.setGender(AdRequest.Gender.FEMALE);
        adview.loadAd(re);
	}
	
    /**
     * Keeps the fields and the label in step with the picker; the day here is zero-padded, unlike
     * the d pattern in onCreate.
     */
    private DatePicker.OnDateChangedListener datelisten = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
        	TextView t1=(TextView)findViewById(R.id.sctextView2);
        	SimpleDateFormat dateFull=new SimpleDateFormat("yyyy/MMMM/dd-E");
        	Date ifd=new Date(mYear-1900,mMonth,mDay);
        	String youdate=dateFull.format(ifd);
        	t1.setText(youdate); 
        }
    };
    
    public void call_station(View v)
    {
    	DatePicker dp = (DatePicker) findViewById(R.id.scdatePicker1);
    	// Clearing focus commits any value still being typed into the picker, and so updates the
    	// weekday label, before either is read.
    	dp.clearFocus();
    	TextView t1=(TextView)findViewById(R.id.sctextView2);
    	String str=t1.getText().toString();
    	int ind1=str.indexOf("周");
    	int ind2=str.indexOf("週");
    	String w="";
    	// The label starts with the year, so a match is never at index 0. A label ending in 週五
    	// splits into the date part and 五, which becomes w. If neither character occurs, w stays
    	// empty.
    	if(ind1>0){
    		String[] week1=str.split("周");
    		w=week1[1];
    	}
    	if(ind2>0){
    		String[] week1=str.split("週");
    		w=week1[1];
    	}
    	sMonth=dp.getMonth();
    	sDay=dp.getDayOfMonth();
        // The month is zero-based, so index 0 and day 5 give 1/5.
        cdate=String.format("%d/%d", sMonth+1,sDay);
    	Intent    intent =    new    Intent();        
    	Bundle bundle = new Bundle(); 
    	bundle.putString("ffs", Integer.toString(ffs));
    	bundle.putString("aas", Integer.toString(aas));
    	bundle.putString("week1", w);
    	bundle.putString("cdate", cdate);
    	intent.putExtras(bundle);	
        intent.setClass(Searchcar.this,Searchcar_list.class);    
        startActivity(intent);      
    }
   
}

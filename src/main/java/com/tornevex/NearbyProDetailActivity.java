/*
 * Shows a merchant's opening hours, nearby transport and parking count from the launching intent's
 * extras. onCreate inflates the layout, then setViews fills each of the three sections and makes
 * it visible only when its extra passes a check. Missing extras are treated as an empty bundle, so
 * each section then stays as the layout declares it.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NearbyProDetailActivity extends Activity{
	
	/**
	 * 营业时间
	 */
	private RelativeLayout hours_layout;
	private TextView yingyeshijian,yingyeshijian_title;
	/**
	 * 附近交通
	 */
	private RelativeLayout trafic_layout;
	private TextView fujin_trafic,trafic_title;
	/**
	 * 停车
	 */
	private RelativeLayout parking_layout;
	private TextView parking_txt,parking_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_pro_detail_layout);
		setViews();
	}
	private void setViews(){
		hours_layout=(RelativeLayout)findViewById(R.id.hours_layout);
		yingyeshijian=(TextView)findViewById(R.id.yingyeshijian);
		yingyeshijian_title=(TextView)findViewById(R.id.yingyeshijian_title);
		trafic_layout=(RelativeLayout)findViewById(R.id.trafic_layout);
		fujin_trafic=(TextView)findViewById(R.id.fujin_trafic);
		trafic_title=(TextView)findViewById(R.id.trafic_title);
		parking_layout=(RelativeLayout)findViewById(R.id.parking_layout);
		parking_title=(TextView)findViewById(R.id.park_title);
		parking_txt=(TextView)findViewById(R.id.parking_txt);
		Bundle bundle=getIntent().getExtras();
		// Substituting an empty bundle lets the getString calls below return null rather than
		// dereferencing a missing extras object.
		if(bundle==null) bundle=new Bundle();
		// Hours and route need a non-null value that is not blank after trimming; the untrimmed
		// text is what gets displayed.
		if (((bundle.getString("hours")!=null)&&!"".equals(bundle.getString("hours").trim()))){
			hours_layout.setVisibility(View.VISIBLE);
			yingyeshijian.setVisibility(View.VISIBLE);
			yingyeshijian_title.setVisibility(View.VISIBLE);
			yingyeshijian.setText(bundle.getString("hours"));
		}
		if (((bundle.getString("route")!=null)&&!"".equals(bundle.getString("route").trim()))){
			trafic_layout.setVisibility(View.VISIBLE);
			fujin_trafic.setVisibility(View.VISIBLE);
			trafic_title.setVisibility(View.VISIBLE);
			fujin_trafic.setText(bundle.getString("route"));
		}
		// Parking uses a different test: any non-null value except "0" after trimming is shown, so
		// "12" becomes a line stating 12 parking spaces.
		if (bundle.getString("parking")!=null&&!"0".equals(bundle.getString("parking").trim())){
			parking_layout.setVisibility(View.VISIBLE);
			parking_title.setVisibility(View.VISIBLE);
			parking_txt.setVisibility(View.VISIBLE);
			parking_txt.setText("此商家拥有"+bundle.getString("parking")+"个停车位");
		}
	}
}

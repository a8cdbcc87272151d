/*
 * Loads coupons for the chosen district and category, five rows at a time. A change in either
 * spinner runs ThreadLoad, which resets the page to 1, fetches through the ProductControl
 * singleton and posts state 0, or state 3 when it gets null. Scrolling to the last row runs
 * DataUpdate on a new thread; it fetches the next page and posts state 1, whose rows are appended
 * to the list already shown. All results reach myHandler as a "state" int in the message Bundle.
 * list, page, isToEnd and isLoading are shared by the worker threads and the main thread, and the
 * filters area_id and group_id are read by every fetch.
 */
package com.tornevex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarilor.CouponHandler;
import com.tornevex.adapter.SimAdapter;
import com.tornevex.app.BaseApp;
import com.manager.Categories;
import com.manager.City;
import com.manager.ParamAdapter;
import com.manager.ProductControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Coupon list filtered by district and category. It loads page by page and fetches the
 * next page when scrolled to the bottom.
 */
public class Couponlist extends Activity {	
	private static final int AREA = 0;
	private static final int GROUP = 1;
	private ProgressDialog m_progressDlg;
	/**
	 * ThreadLoad replaces this on a worker thread, and state 1 appends to it on the main thread.
	 * The adapter wraps this same list, so notifyDataSetChanged shows appended rows.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private SimAdapter adapter;
	private Handler myHandler;	
	private Spinner districtSpinner;//地区
	private Spinner categorySpinner;//分类
	private TextView tv;
	private String area_id="";
	private String group_id="";	
	private ListView lv;
	/**
	 * The last page requested. It is reset to 1 by ThreadLoad and getAdapter and pre-incremented
	 * by DataUpdate.
	 */
	private int page;
	private boolean isToEnd=false;	
	private boolean isLoading=false;//正在加载下一页
	private View footerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.couponlist);	
		findView();
		// Created on the main thread in onCreate. The case is chosen by the Bundle's "state"
		// value, not by msg.what.
		myHandler=new Handler(){
			public void handleMessage(Message m) {
				int state=m.getData().getInt("state");
				switch(state){
					// A new first page. For example, 5 rows is more than 4, so the footer is added
					// once before setAdapter; 3 rows marks the end and removes the footer.
					case 0://initialize the list adapter	
					adapter =new SimAdapter(Couponlist.this,list,R.layout.list_item_coupon,new String[] {"thumbnail","title","grace_period","now_number","zone"},new int[]{R.id.iv_coupon,R.id.tv_summary,R.id.tv_offer,R.id.tv_downnumber,R.id.tv_area});
					if(list==null||list.size()==0){
						adapter.notifyDataSetChanged();
						findViewById(R.id.tv_show).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.tv_show).setVisibility(View.GONE);
						if(list.size()>4){
							if(lv.getFooterViewsCount()==0){
								 try{
									 lv.addFooterView(footerView);
								 }catch(Exception e){
									e.printStackTrace();
								 }
							}
						}else{//不超过4个，直接不在翻页
							isToEnd=true;
							if(lv.getFooterViewsCount()>0){
								lv.removeFooterView(footerView);
							}
						}
					}
					lv.setAdapter(adapter);				
					if(m_progressDlg!=null){
					m_progressDlg.dismiss();
					}
					break;
				// isLoading is cleared first so the next scroll can fetch again. A null or empty
				// page marks the end and drops the footer.
				case 1:
					isLoading=false;
					if(ProductControl.getInstance().getProductList()!=null&&ProductControl.getInstance().getProductList().size()!=0){
					list.addAll(ProductControl.getInstance().getProductList());
					adapter.notifyDataSetChanged();	
					}else{//后台没消息，直接不在翻页
						isToEnd=true;
						lv.removeFooterView(footerView);
					}
					break;
				case 3://显示提示框
				    findViewById(R.id.tv_show).setVisibility(View.VISIBLE);
					// list is null now, so no row or footer of the last list may stay to be tapped.
					adapter=null;
					lv.removeFooterView(footerView);
					lv.setAdapter(adapter);
					if(m_progressDlg!=null&&m_progressDlg.isShowing()){
						m_progressDlg.dismiss();
					}
					break;
				default:
					break;
				}
			}			
		};		
		setOnlistener();		
		fillData();		
	}
	
	/**
	 * Ids 0 and 1 both give the same unshown loading dialog built by dialogshow.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:

			dialog = dialogshow();
			break;
		case 1:
			dialog = dialogshow();
			break;
		default:
			break;
		}
		return dialog;
	}
	private Dialog dialogshow() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中. 请稍等..."); 
		return progressDialog;
	}
	private void setOnlistener(){//区域和专区下拉改变事件，列表拉动事件，列表item事件
		lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
															
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount() includes the footer. With 5 rows plus the footer the count is 6, so a
				// last visible position of 5 asks for more.
				if(adapter==null) return;
				if(view.getLastVisiblePosition() == view.getCount()-1 ){//翻到最后一页
					loadRemnantListItem();
				}
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer sits at position list.size(), so tapping it opens nothing. Every
				// value is cast to String for the bundle.
				if(position<list.size()){
					Bundle bundle = new Bundle();
					HashMap<String, Object> map = list.get(position);					
					Iterator<String> itr=map.keySet().iterator();
					while(itr.hasNext()){
						String key=itr.next();
						bundle.putString(key, (String)map.get(key));
					}
					Intent intent = new Intent(Couponlist.this,Singlecoupon.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}			
		});
		
		districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,long id) {
				// With no districts loaded, a selection starts no load.
				if(City.getInstance().getDistrict()==null||City.getInstance().getDistrict().size()==0){//返回第一级数据为空
				}else{
					isToEnd=false;	
					// pos indexes getDistrict() in the same order fillData used for the names.
					area_id=String.valueOf(City.getInstance().getDistrict().get(pos).get("id"));
					m_progressDlg = BaseApp.createProgressBar(Couponlist.this);
					new Thread(new ThreadLoad()).start();
				}
			}			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,long id) {
				// A category change reloads only when a progress dialog exists and is not showing.
				// So nothing loads before the first district load creates one, or while a load is
				// running.
				if(m_progressDlg!=null&&!m_progressDlg.isShowing()){
				if(Categories.getInstance().getCate()!=null){
					isToEnd=false;
					group_id=String.valueOf(Categories.getInstance().getCate().get(pos).get("id"));
					m_progressDlg = BaseApp.createProgressBar(Couponlist.this);
					new Thread(new ThreadLoad()).start();
				}}
			}		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
	}
	/**
	 * Fetches page 1 on the calling thread and sets the result straight on the list, with no
	 * handler message.
	 */
	protected void setAdapter() {	
		getAdapter();
		lv.setAdapter(adapter);
	}
	private void getAdapter(){
		ProductControl p=ProductControl.getInstance();
		page=1;
		ParamAdapter pa=new ParamAdapter(String.valueOf(page),"5",group_id,area_id);
		CouponHandler ch=new CouponHandler();
		p.setProductList(pa,ch,"http://www2.coupons.example/wap/include/Couponlist.php");
		list=p.getProductList();
		// An empty result leaves no adapter and shows the tv_show hint.
		if(list==null||list.size()==0){
			adapter=null;
			findViewById(R.id.tv_show).setVisibility(View.VISIBLE);
		}else{
			adapter =new SimAdapter(this,list,R.layout.list_item_coupon,new String[] {"thumbnail","summary","grace_period","now_number","zone"},new int[]{R.id.iv_coupon,R.id.tv_summary,R.id.tv_offer,R.id.tv_downnumber,R.id.tv_area});
			findViewById(R.id.tv_show).setVisibility(View.GONE);
		}			
	}
	private void findView(){
	 districtSpinner=(Spinner)findViewById(R.id.sp_district);
	 categorySpinner=(Spinner)findViewById(R.id.sp_catetory);
	 lv=(ListView)findViewById(R.id.list_coupon);
	 tv=(TextView)findViewById(R.id.tv_location);
	 footerView=getLayoutInflater().inflate(R.layout.footerview,null);
	 tv.setText(BaseApp.getDetailAddress());
	 // The position icon changes only when a location is known.
	 if(BaseApp.isLoc()){
		 ImageView iv=(ImageView)findViewById(R.id.iv_position);
		 iv.setBackgroundResource(R.drawable.current_position);
	 }	 
	}
	private void fillData(){
		ArrayList<HashMap<String, Object>> districts = City.getInstance().getDistrict();
		List<String> districtNames = new ArrayList<String>();
		if (districts!=null&&districts.size() != 0) {
			// area_id and the spinner's selection use the same getShowDistrict_index value.
			area_id = String.valueOf(districts.get(City.getInstance().getShowDistrict_index()).get("id"));
			for(HashMap<String, Object> map:districts){
				districtNames.add((String)map.get("name"));
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Couponlist.this, R.layout.simple_spinner_item, districtNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		districtSpinner.setAdapter(adapter);
		// fillData starts no load itself; the first list comes from ThreadLoad started by the
		// district listener.
		districtSpinner.setSelection(City.getInstance().getShowDistrict_index());
		
		ArrayList<HashMap<String, Object>> cate = Categories.getInstance().getCate();
		List<String> categoryNames = new ArrayList<String>();
		if (cate!=null&&cate.size() != 0) {
			// Defaults to the first category. categorySpinner gets an adapter only when categories exist.
			group_id =String.valueOf(cate.get(0).get("id"));
			for(HashMap<String, Object> map:cate){
				categoryNames.add((String)map.get("name"));
			}
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(Couponlist.this, R.layout.simple_spinner_item, categoryNames);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(adapter2);
		}		
	}
	/**
	 * One shared Runnable, run on a new thread for each page. It always posts state 1, even when
	 * the fetch gives nothing, and that case ends paging.
	 */
	Runnable DataUpdate = new Runnable() {
		@Override
		public void run() {
			ProductControl p=ProductControl.getInstance();			
			// Pre-increments the counter that ThreadLoad resets to 1. The first fetch sends "2"
			// with "5", the next sends "3". The fetched page is read back from the ProductControl
			// singleton in state 1.
			ParamAdapter pa=new ParamAdapter(String.valueOf(++page),"5",group_id,area_id);
			CouponHandler ch=new CouponHandler();
			p.setProductList(pa,ch,"http://www2.coupons.example/wap/include/Couponlist.php");
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	};
	private void loadRemnantListItem() {
		// Once isToEnd is set, scrolling stops starting fetches until a filter change clears it.
		// A fetch still running starts no other.
		if(!isToEnd&&!isLoading){
			// Set on the main thread before the thread starts and cleared in state 1, so one fetch
			// at a time.
			isLoading=true;
			new Thread(DataUpdate).start();
		}
	}
	/**
	 * list is assigned on this worker thread before the message is sent. Null gives state 3; an
	 * empty list gives state 0, which shows the hint.
	 */
	class ThreadLoad extends Thread{
		public void run(){
			ProductControl p=ProductControl.getInstance();
			page=1;//初始化再加载列表
			// Always the first page: page "1", size "5", with the current category and district
			// ids.
			ParamAdapter pa=new ParamAdapter(String.valueOf(page),"5",group_id,area_id);
			CouponHandler ch=new CouponHandler();
			p.setProductList(pa,ch,"http://www2.coupons.example/wap/include/Couponlist.php");
			list=p.getProductList();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			if(list==null){
				b.putInt("state", 3);
			}else{
				b.putInt("state", 0);
			}
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}
}

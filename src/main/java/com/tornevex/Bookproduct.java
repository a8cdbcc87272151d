/*
 * Shows a paged list of bookable products, filtered by district and category. onCreate finds the
 * views, creates myHandler, wires the listeners and fills both spinners. A spinner selection
 * starts ThreadLoad, which fetches page 1 and posts state 0; scrolling to the bottom starts
 * DataUpdate, which fetches the next page and posts state 1. Both worker threads write the shared
 * page and list fields and read results back from the ProductControl singleton, while myHandler
 * builds or extends the adapter on the main thread.
 */
package com.tornevex;

import android.app.Activity;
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

import com.drarilor.ProductHandler;
import com.drarilor.Url;
import com.tornevex.adapter.SimAdapter;
import com.tornevex.app.BaseApp;
import com.manager.Categories;
import com.manager.City;
import com.manager.ParamAdapter;
import com.manager.ProductControl;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 商家预订产品列表
 */
public class Bookproduct extends Activity {
	private ArrayList<HashMap<String, Object>> list;
	private ListView lv;
	private Spinner districtSpinner;// 地址选项
	private Spinner categorySpinner;// 分类
	private View footerView;
	private SimAdapter adapter;
	/**
	 * Last page requested. ThreadLoad resets it to 1, and DataUpdate increments it before each
	 * request.
	 */
	private int page;
	/**
	 * Default filter ids, used until fillData or a spinner selection replaces them with ids from
	 * City and Categories.
	 */
	private String area_id = "1433";
	private String group_id = "2";
	/**
	 * Set once a fetch returns an empty or short page, which stops further page loads until a new
	 * filter selection clears it.
	 */
	private boolean isToEnd = false;
	/**
	 * True from the start of a page request until myHandler handles its state 1 message, so
	 * repeated scroll events start only one request at a time.
	 */
	private boolean isLoading = false;// 正在加载下一页
	/** Where the rows come from (Groupbuy lists its group-buy deals here). */
	String url = Url.URL_BOOKING;

	Runnable DataUpdate = new Runnable() {// 显示更多线程
		@Override
		public void run() {
			ProductControl p = ProductControl.getInstance();
			// Incremented before the request is built, so the first scroll after a fresh load asks
			// for page 2.
			page++;
			ParamAdapter pa = new ParamAdapter(String.valueOf(page), "5", group_id,
					area_id);
			ProductHandler ch = new ProductHandler();
			// The new rows are not put in the message; the state 1 case reads them back from the
			// singleton.
			p.setProductList(pa, ch,
					url);

			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 1);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupbuy);
		findView();
			myHandler = new Handler() {// 加载结果处理
				@Override
				public void handleMessage(Message m) {
					int state = m.getData().getInt("state");
					switch (state) {
					case 0:
						adapter = new SimAdapter(
								Bookproduct.this,
								list,
								R.layout.list_item,
								new String[] { "thumbnail",
										"summary",
										"team_price",
										"discount",
										"subject" },
								new int[] {
										R.id.iv_show,// 缩略图
										R.id.tv_summary,// 简介
										R.id.tv_price,// 价格
										R.id.tv_discount,// 折扣
										R.id.tv_location });// 位置
						// An empty result shows the placeholder view and marks the end, so
						// scrolling starts no more loads.
						if ((list == null) || (list.size() == 0)) {
							adapter.notifyDataSetChanged();
							findViewById(R.id.tv_show).setVisibility(View.VISIBLE);
							isToEnd = true;
							if (lv.getFooterViewsCount() > 0)
								lv.removeFooterView(footerView);
						} else {
							findViewById(R.id.tv_show).setVisibility(View.GONE);
							// Pages hold 5 rows, so more than 4 suggests another page may exist.
							// With 5 rows the footer stays as a loading indicator; with 3 rows the
							// list is marked as ended and the footer is removed.
							if (list.size() > 4) {
								if (lv.getFooterViewsCount() == 0) {
									try {
										lv.addFooterView(footerView);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								isToEnd = true;
								if (lv.getFooterViewsCount() > 0)
									lv.removeFooterView(footerView);
							}
						}
						lv.setAdapter(adapter);
						if (m_progressDlg != null)
							m_progressDlg.dismiss();
						break;
					case 1:// 加载更多結果
						// Clearing isLoading first lets the next scroll to the bottom request
						// another page.
						isLoading = false;
						if ((ProductControl.getInstance().getProductList() == null)
								|| (ProductControl.getInstance().getProductList()
										.size() == 0)) {
							isToEnd = true;
							lv.removeFooterView(footerView);
						} else {
							// Rows are appended to the same list the adapter holds, so
							// notifyDataSetChanged is enough to show them.
							list.addAll(ProductControl.getInstance()
									.getProductList());
							adapter.notifyDataSetChanged();
						}
						break;
					}
				}
			};
			setOnlistener();
			fillData();
	}

	private void setOnlistener() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires whenever scrolling starts or stops while the last row, which is the footer
				// when present, is visible.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					loadRemnantListItem();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// When the footer is shown its position equals list.size(), so taps on it are
				// ignored.
				if (position < list.size()) {
					Bundle bundle = new Bundle();
					HashMap<String, Object> map = list.get(position);
					for (Iterator<String> itr = map.keySet().iterator(); itr
							.hasNext();) {
						String key = itr.next();
						// Every value in a row map must be a String, because each one is cast
						// before it is copied into the bundle.
						bundle.putString(key, (String) map.get(key));
					}
					bundle.putString("isbook", "1");
					bundle.putInt("intent_type", 1);
					Intent intent = new Intent(Bookproduct.this,
							Singleproduct.class);// 跳转到单个商品页面
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// Any selection, including the initial one set by fillData, reloads page 1 for the
				// chosen district. It also creates a progress dialog that state 0 dismisses.
				if ((City.getInstance().getDistrict() != null)
						&& (City.getInstance().getDistrict().size() != 0)) {
					area_id = String.valueOf(City.getInstance().getDistrict()
							.get(pos).get("id"));
					isToEnd = false;
					m_progressDlg = BaseApp.createProgressBar(Bookproduct.this);
					new Thread(new ThreadLoad()).start();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// A category change is acted on only after a district load has created the
				// progress dialog and that dialog is no longer showing.
				if ((m_progressDlg != null) && (!m_progressDlg.isShowing())) {
					if (Categories.getInstance().getCate() != null) {
						group_id = String.valueOf(Categories.getInstance()
								.getCate().get(pos).get("id"));
						isToEnd = false;
						m_progressDlg = BaseApp.createProgressBar(Bookproduct.this);
						new Thread(new ThreadLoad()).start();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private Handler myHandler;

	private void fillData() {
		ArrayList<HashMap<String, Object>> rows = City.getInstance()
				.getDistrict();
		ArrayAdapter<String> spinnerAdapter;
		List<String> names = new ArrayList<String>();
		if ((rows != null) && (rows.size() != 0)) {
			// The district id comes from the row at City's show index, the same index the spinner
			// is set to below, so the filter and the selection agree.
			area_id = String.valueOf(rows.get(City.getInstance()
					.getShowDistrict_index()).get("id"));
			for (HashMap<String, Object> map : rows) {
				names.add(map.get("name").toString());
			}
		} else {
			// With no districts, the spinner shows a single placeholder entry and area_id keeps
			// its previous value.
			names.add("未开通");
		}
		spinnerAdapter = new ArrayAdapter<String>(
				this,
				R.layout.simple_spinner_item, names);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		districtSpinner.setAdapter(spinnerAdapter);
		districtSpinner.setSelection(City.getInstance().getShowDistrict_index());
		rows = Categories.getInstance().getCate();
		names = new ArrayList<String>();
		if ((rows != null) && (rows.size() != 0)) {
			// The first category becomes the filter. With no categories, the spinner gets an empty
			// adapter and group_id is unchanged.
			group_id = String.valueOf(rows.get(0).get("id"));
			for (HashMap<String, Object> map : rows) {
				names.add(map.get("name").toString());
			}
		}
		spinnerAdapter = new ArrayAdapter<String>(
				this,
				R.layout.simple_spinner_item, names);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(spinnerAdapter);
	}

	/**
	 * Loads page 1 with six rows synchronously on the calling thread, and binds the "image" key
	 * where myHandler binds "thumbnail". An empty result sets a null adapter and shows the
	 * placeholder.
	 */
	protected void setAdapter() {
		ProductControl p = ProductControl.getInstance();
		page = 1;
		ParamAdapter pa = new ParamAdapter(String.valueOf(page), "6", group_id,
				area_id);
		ProductHandler ch = new ProductHandler();
		p.setProductList(pa, ch,
				"http://www2.deals.example/wap/include/Booking.php");
		list = p.getProductList();
		if ((list == null) || (list.size() == 0)) {
			adapter = null;
			findViewById(R.id.tv_show).setVisibility(View.VISIBLE);
		} else {
			adapter = new SimAdapter(this, list,
					R.layout.list_item, new String[] { "image", "summary", "team_price",
							"discount", "subject" },
					new int[] { R.id.iv_show, R.id.tv_summary, R.id.tv_price,
							R.id.tv_discount, R.id.tv_location });
			findViewById(R.id.tv_show).setVisibility(View.GONE);
		}
		lv.setAdapter(adapter);
	}

	private void findView() {
		districtSpinner = (Spinner) findViewById(R.id.sp_district);
		categorySpinner = (Spinner) findViewById(R.id.sp_catetory);
		lv = (ListView) findViewById(R.id.list_product);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		((TextView) findViewById(R.id.tv_title)).setText("商家预订");
		TextView tv = (TextView) findViewById(R.id.tv_location);
		tv.setText(BaseApp.getDetailAddress());
		if (BaseApp.isLoc())
			((ImageView) findViewById(R.id.iv_position))
					.setBackgroundResource(R.drawable.current_position);
	}

	private void loadRemnantListItem() {
		if (!isToEnd && !isLoading) {
			isLoading = true;
			new Thread(DataUpdate).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below, so each period this screen is in the foreground is
		// reported.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private ProgressDialog m_progressDlg;

	class ThreadLoad extends Thread {
		@Override
		public void run() {
			ProductControl p = ProductControl.getInstance();
			// Resets paging so a new filter starts again from page 1, with five rows per request
			// to match the footer threshold in state 0.
			page = 1;
			ParamAdapter pa = new ParamAdapter(String.valueOf(page), "5",
					group_id, area_id);
			ProductHandler ch = new ProductHandler();
			p.setProductList(pa, ch,
					url);
			list = p.getProductList();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}
}

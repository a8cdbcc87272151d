/*
 * Shows a paged list of nearby places fetched through Method.getNearList, with spinners for search
 * range and category, a filter dialog that picks a sort or filter, and paging that loads more as
 * the user scrolls. mapValues holds the query for every request. ThreadLoad fetches page 1 on a
 * worker thread and posts state 0 (rows) or 3 (null result) to myHandler. DataUpdate fetches the
 * next page and posts state 1. myHandler runs on the UI thread, where it swaps the list and
 * adapter and toggles the empty text, refresh button and footer. onCreate starts no load itself:
 * loads begin from the spinner listeners, the filter rows or the refresh button.
 */
package com.tornevex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NearbyDetailActivity extends Activity {
	/**
	 * Empty-state text, made visible together with btn_refresh when a load returns no rows or
	 * null.
	 */
	private TextView nearby_detail_show;

	/**
	 * btn_refresh reruns the current query. The five *_order_img views are marks inside the filter
	 * panel, and one of them is made visible for the current sort type.
	 */
	private ImageView btn_refresh, nearby_juli_order_img,
			nearby_star_order_img, nearby_parking_order_img,
			nearby_discount_order_img, nearby_fullhours_order_img;
	private Spinner distanceSpinner, categorySpinner;

	private ImageView sp_filter;

	private ListView lv;

	/**
	 * System inflater, used for the filter panel in findView and for row views in
	 * ListAdapter.getView.
	 */
	private LayoutInflater mInflater;

	/**
	 * Rebuilt for every first page in myHandler state 0; state 1 appends to its list and calls
	 * notifyDataSetChanged.
	 */
	private ListAdapter listAdapter;

	/**
	 * Query sent with every request: page, cmd, latlon, city_id, rng, pgroup_id, where and order.
	 * The same map object is handed to ThreadLoad and is written by worker threads (page), so
	 * every load reuses whatever the last control put into it.
	 */
	private HashMap<String, String> mapValues;

	/**
	 * list holds the rows currently shown and is the object the adapter wraps. listupdate holds
	 * the last page fetched by DataUpdate until myHandler reads it.
	 */
	private List<HashMap<String, Object>> list, listupdate;

	/**
	 * Inflated once and added or removed as needed, so the same instance must be passed to
	 * removeFooterView.
	 */
	private View footerView;

	/**
	 * Number of the last page requested. ThreadLoad resets it to 1 and DataUpdate increments it
	 * before each request.
	 */
	private int page;

	private AsyncImageLoader asyncImageLoader;

	/**
	 * Set when no further page is expected (a short first page or an empty next page).
	 * ThreadLoad's constructor clears it for each fresh load.
	 */
	private boolean isToEnd = false;

	private boolean isLoad = false;

	/**
	 * Guards against two page requests running at once. It is set in loadRemnantListItem and
	 * cleared when myHandler receives state 1.
	 */
	private boolean isLoadingPage = false;

	/**
	 * Holds the latest progress dialog. Each load trigger replaces it, and myHandler dismisses
	 * whichever one is referenced when states 0 or 3 arrive.
	 */
	private ProgressDialog m_progressDlg;
	
	/**
	 * Category ids from the intent extra "typeIds", indexed by category spinner position.
	 */
	private String[] itemsTypes=null;
	
	private Bundle bundle;
	
	/**
	 * Rows of the filter panel; each one stores a sort type and starts a fresh load.
	 */
	private RelativeLayout layout_juli_order, layout_star_order,
			layout_parking_order, layout_discount_order,
			layout_fullhours_order;
	
	private ScrollView filterPanel;
	
	private Dialog filterPop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// findView must run first because fillData and setOnlistener use the views it looks up.
		// fillData runs before the listeners are attached, so its setSelection calls start no load
		// from here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_detail_layout);

		asyncImageLoader = new AsyncImageLoader();
		findView();
		fillData();
		setOnlistener();
	}

	// Add listeners for the controls...
	private void setOnlistener() {
		lv.setOnScrollListener(new OnScrollListener() {
			// Fires only when scrolling stops with the last adapter position visible. getCount
			// includes the footer, so with 10 rows plus footer the count is 11, and position 10
			// (the footer) must be on screen.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load the remnant data of current list...
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					loadRemnantListItem();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		/**
		 * Handle the event that the user clicks the items of the list view...
		 * that is to say to handle the pos to that food detail page...
		 */
		lv.setOnItemClickListener(new OnItemClickListener() {
			// The position check skips the footer row. Each row value is cast to String, so row
			// maps must hold only Strings or nulls. pgroup_id is read from mapValues, which only
			// the category listener fills.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < list.size()) {
					Bundle bundle = new Bundle();
					HashMap<String, Object> map = list.get(position);
					Iterator<String> itr = map.keySet().iterator();
					while (itr.hasNext()) {
						String key = itr.next();
						bundle.putString(key, (String) map.get(key));
					}
					bundle.putString("latlon", BaseApp.getLatlong());
					bundle.putString("pgroup_id", mapValues.get("pgroup_id").toString());
					Intent intent = new Intent(NearbyDetailActivity.this,
							NearbySimpleProduct.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		// When the user clicks the item of District spinner
		distanceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Positions map to the spinner labels from fillData: 0 sets rng 500, 1 sets 1000, 2
			// sets 2000. Any other position leaves rng unchanged.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinners report their initial selection without user input. isLoad swallows only
				// the very first selection event, and the two spinners share that one flag.
				if (isLoad) {
					SetViewGone();
					m_progressDlg = BaseApp
							.createProgressBar(NearbyDetailActivity.this);
					if (position == 0) {
						mapValues.put("rng", "500");
					} else if (1 == position) {
						mapValues.put("rng", "1000");
					} else if (2 == position) {
						mapValues.put("rng", "2000");
					}
					// The load reuses the whole of mapValues, so the current category, where and
					// order carry over, and only rng changes.
					new ThreadLoad(mapValues).start();
				} else {
					isLoad = true;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// When the user clicks the item of Category spinner
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (isLoad) {
					SetViewGone();
					m_progressDlg = BaseApp
							.createProgressBar(NearbyDetailActivity.this);
					// Relies on typeIds being in the same order as nearby_detail_items_array,
					// because a spinner position indexes both.
					mapValues.put("pgroup_id", itemsTypes[position]);
					new ThreadLoad(mapValues).start();
				} else {
					isLoad = true;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Handle the event that the use clicks the button of Filter...
		sp_filter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel can have only one parent view, so the dialog is built once and reused instead
				// of calling setContentView(filterPanel) again.
				if(filterPop==null)
				{
				// The dialog is anchored to the top of the window, and the panel is shown at a
				// fixed vertical offset below that.
				filterPop=new Dialog(NearbyDetailActivity.this,R.style.FullHeightDialog);
				filterPop.getWindow().setGravity(Gravity.TOP);
				filterPop.getWindow().getAttributes().y=63;
				filterPop.setContentView(filterPanel);
				}
				filterPop.show();
				// Makes only the mark that matches the stored sort type visible. A sort type
				// outside "0" to "4" leaves all five marks as they were.
				if ("0".equals(BaseApp.getSortType())) {
					nearby_juli_order_img.setVisibility(View.VISIBLE);
					nearby_star_order_img.setVisibility(View.INVISIBLE);
					nearby_parking_order_img.setVisibility(View.INVISIBLE);
					nearby_discount_order_img.setVisibility(View.INVISIBLE);
					nearby_fullhours_order_img.setVisibility(View.INVISIBLE);
				} else if ("1".equals(BaseApp.getSortType())) {
					nearby_star_order_img.setVisibility(View.VISIBLE);
					nearby_juli_order_img.setVisibility(View.INVISIBLE);
					nearby_parking_order_img.setVisibility(View.INVISIBLE);
					nearby_discount_order_img.setVisibility(View.INVISIBLE);
					nearby_fullhours_order_img.setVisibility(View.INVISIBLE);
				} else if ("2".equals(BaseApp.getSortType())) {
					nearby_parking_order_img.setVisibility(View.VISIBLE);
					nearby_juli_order_img.setVisibility(View.INVISIBLE);
					nearby_star_order_img.setVisibility(View.INVISIBLE);
					nearby_discount_order_img.setVisibility(View.INVISIBLE);
					nearby_fullhours_order_img.setVisibility(View.INVISIBLE);
				} else if ("3".equals(BaseApp.getSortType())) {
					nearby_discount_order_img.setVisibility(View.VISIBLE);
					nearby_juli_order_img.setVisibility(View.INVISIBLE);
					nearby_star_order_img.setVisibility(View.INVISIBLE);
					nearby_parking_order_img.setVisibility(View.INVISIBLE);
					nearby_fullhours_order_img.setVisibility(View.INVISIBLE);
				} else if ("4".equals(BaseApp.getSortType())) {
					nearby_fullhours_order_img.setVisibility(View.VISIBLE);
					nearby_juli_order_img.setVisibility(View.INVISIBLE);
					nearby_star_order_img.setVisibility(View.INVISIBLE);
					nearby_parking_order_img.setVisibility(View.INVISIBLE);
					nearby_discount_order_img.setVisibility(View.INVISIBLE);
				}
			}
		});
		// When the user clicks the item of filter pop menu list
		layout_juli_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sort type is kept in BaseApp, so fillData applies it again the next time
				// this screen opens. Each row writes its own where/order pair, the same pairs
				// fillData uses.
				BaseApp.setSortType("0");
				// These rows live inside the panel, which is shown only through filterPop, so filterPop
				// already exists when they are clicked.
				if (filterPop.isShowing() && filterPop != null) {
					filterPop.dismiss();
				}
				mapValues.put("where", "");
				mapValues.put("order", "distance ASC");
				// The load can start before the progress dialog exists: myHandler runs on this
				// same UI thread, so it cannot handle the reply until this onClick returns, and by
				// then m_progressDlg is assigned.
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
		layout_star_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApp.setSortType("1");
				if (filterPop.isShowing() && filterPop != null) {
					filterPop.dismiss();
				}
				mapValues.put("where", "");
				// Sort type "1" orders by avgsort, highest first, with no where filter.
				mapValues.put("order", "avgsort  DESC");
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
		layout_parking_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseApp.setSortType("2");
				if (filterPop.isShowing() && filterPop != null) {
					filterPop.dismiss();
				}
				// Types "2", "3" and "4" send a where value and an empty order.
				mapValues.put("where", "parking");
				mapValues.put("order", "");
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
		layout_discount_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseApp.setSortType("3");
				if (filterPop.isShowing() && filterPop != null) {
					filterPop.dismiss();
				}
				mapValues.put("where", "favorable");
				mapValues.put("order", "");
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
		layout_fullhours_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseApp.setSortType("4");
				if (filterPop.isShowing() && filterPop != null) {
					filterPop.dismiss();
				}
				mapValues.put("where", "hours");
				mapValues.put("order", "");
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
		// Handle the event that the user click the refresh button...
		btn_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads from page 1 with mapValues unchanged.
				new ThreadLoad(mapValues).start();
				SetViewGone();
				m_progressDlg = BaseApp
						.createProgressBar(NearbyDetailActivity.this);
			}
		});
	}
	
	private Resources res;

	// Fill the content of each control...
	private void fillData() {
		res = getResources();	
		List<String> nearby_spinner_one_values = new ArrayList<String>();
		// Label order must match the positions the distance listener maps to 500, 1000 and 2000.
		nearby_spinner_one_values.add("附近500m");
		nearby_spinner_one_values.add("附近1000m");
		nearby_spinner_one_values.add("附近2000m");
		ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(
				NearbyDetailActivity.this, R.layout.simple_spinner_item,
				nearby_spinner_one_values);
		distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distanceSpinner.setAdapter(distanceAdapter);
		distanceSpinner.setSelection(0);
		
		List<String> categoryNames = new ArrayList<String>();
		String[] types=res.getStringArray(R.array.nearby_detail_items_array);
		for (int i = 0; i < types.length; i++) {
			categoryNames.add(types[i]);
		}
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				NearbyDetailActivity.this, R.layout.simple_spinner_item, categoryNames);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
		
		/* get the values passed with the intent */
		bundle = getIntent().getExtras();

		if (mapValues == null) {
			mapValues = new HashMap<String, String>();
		}
		// The category position is the intent's selectIndex plus one; for example, selectIndex 2
		// selects position 3. getInt returns 0 when the key is absent, which selects position 1.
		// The extras bundle must exist.
		categorySpinner.setSelection(bundle.getInt("selectIndex") + 1);
		itemsTypes=bundle.getStringArray("typeIds");
		// Every query starts at page 1 with cmd "simple" and the current location from BaseApp.
		mapValues.put("page", "1");
		mapValues.put("cmd", "simple");
		mapValues.put("latlon", BaseApp.getLatlong());
		mapValues.put("city_id", bundle.getString("city_id"));
		// The starting range comes from the intent, not from the distance spinner, which always
		// shows position 0 at this point.
		mapValues.put("rng", bundle.getString("rng"));
		
		// Same sort-type to where/order table as the filter rows. An unknown sort type leaves
		// where and order unset.
		if ("0".equals(BaseApp.getSortType())) {
			mapValues.put("where", "");
			mapValues.put("order", "distance ASC");
		} else if ("1".equals(BaseApp.getSortType())) {
			mapValues.put("where", "");
			mapValues.put("order", "avgsort  DESC");
		} else if ("2".equals(BaseApp.getSortType())) {
			mapValues.put("where", "parking");
			mapValues.put("order", "");
		} else if ("3".equals(BaseApp.getSortType())) {
			mapValues.put("where", "favorable");
			mapValues.put("order", "");
		} else if ("4".equals(BaseApp.getSortType())) {
			mapValues.put("where", "hours");
			mapValues.put("order", "");
		}
	}

	/**
	 * The filter rows and marks are looked up in filterPanel rather than the activity layout,
	 * because the panel is inflated on its own and is only ever attached to filterPop.
	 */
	private void findView() {
		distanceSpinner = (Spinner) findViewById(R.id.nearby_detail_district);
		categorySpinner = (Spinner) findViewById(R.id.nearby_detail_catetory);
		sp_filter = (ImageView) findViewById(R.id.nearby_detail_filter);
		lv = (ListView) findViewById(R.id.nearby_detail_listView);
		footerView = getLayoutInflater().inflate(R.layout.footerview, null);
		
		mInflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		filterPanel = (ScrollView) mInflater.inflate(R.layout.nearby_filter, null);
		
		layout_juli_order = (RelativeLayout) filterPanel.findViewById(R.id.layout_juli_order);
		layout_star_order = (RelativeLayout) filterPanel.findViewById(R.id.layout_star_order);
		layout_parking_order = (RelativeLayout) filterPanel.findViewById(R.id.layout_parking_order);
		layout_discount_order = (RelativeLayout) filterPanel.findViewById(R.id.layout_discount_order);
		layout_fullhours_order = (RelativeLayout) filterPanel.findViewById(R.id.layout_fullhours_order);
		nearby_juli_order_img = (ImageView) filterPanel
				.findViewById(R.id.nearby_juli_order_img);
		nearby_parking_order_img = (ImageView) filterPanel
				.findViewById(R.id.nearby_parking_order_img);
		nearby_star_order_img = (ImageView) filterPanel
				.findViewById(R.id.nearby_star_order_img);
		nearby_discount_order_img = (ImageView) filterPanel
				.findViewById(R.id.nearby_discount_order_img);
		nearby_fullhours_order_img = (ImageView) filterPanel
				.findViewById(R.id.nearby_fullhours_order_img);
		btn_refresh = (ImageView) findViewById(R.id.btn_refresh);

		nearby_detail_show = (TextView) findViewById(R.id.nearby_detail_show);
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. The "state" extra
	 * selects the case: 0 is a first page, 1 is a next page, 3 is a null result.
	 */
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message m) {
			Bundle b = m.getData();
			int state = b.getInt("state");
			switch (state) {
			case 0:
				// The first page replaces the list object here, on the UI thread, so a new adapter
				// is built around it. Older adapters still hold the previous list.
				list = (List<HashMap<String, Object>>) m.obj;
				// The adapter is built before the empty check, so setAdapter below always receives
				// an adapter for the new list, even an empty one.
				listAdapter = new ListAdapter(NearbyDetailActivity.this,
						list);
				if (list == null || list.size() == 0) {
					listAdapter.notifyDataSetChanged();
					nearby_detail_show.setVisibility(View.VISIBLE);
					btn_refresh.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				} else {
					// More than 4 rows adds the footer because another page may follow. Four or
					// fewer rows count as the last page: for example, 3 rows set isToEnd, and
					// scrolling will not fetch page 2.
					if (list.size() > 4) {
						// The count check keeps a reload from adding the same footer twice. The
						// footer is added before lv.setAdapter below, the order older ListView
						// versions require.
						if (lv.getFooterViewsCount() == 0) {
							try {
								lv.addFooterView(footerView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						isToEnd = true;
						if (lv.getFooterViewsCount() > 0) {
							lv.removeFooterView(footerView);
						}
					}
					nearby_detail_show.setVisibility(View.GONE);
					btn_refresh.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
				}
				lv.setAdapter(listAdapter);
				if (m_progressDlg != null && m_progressDlg.isShowing()) {
					m_progressDlg.dismiss();
				}
				break;
			case 1:
				// Cleared even when the page is thrown away, so a later scroll can ask again.
				isLoadingPage = false;
				// A page asked for before a reload belongs to the list it was asked for, not to the
				// new one.
				if (m.obj != list) {
					break;
				}
				// An empty or null next page ends paging and removes the footer.
				if (listupdate == null || listupdate.size() == 0) {
					isToEnd = true;
					lv.removeFooterView(footerView);
				} else {
					// The rows are appended to the same list object the current adapter wraps, so
					// notifyDataSetChanged is enough to show them.
					list.addAll(listupdate);
					listAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				// Setting list to null also makes any pending next page fail the check in state 1,
				// because that page carries the old non-null list.
				list = null;
				nearby_detail_show.setVisibility(View.VISIBLE);
				btn_refresh.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				if (m_progressDlg != null && m_progressDlg.isShowing()) {
					m_progressDlg.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Starts at most one next-page fetch. Once isToEnd is set, it only removes the footer.
	 */
	private void loadRemnantListItem() {
		if (!isToEnd) {
			// page is the last loaded page. A fresh load sets it to 1, so the first call here fetches
			// page 2. Only one page loads at a time.
			if (!isLoadingPage) {
				isLoadingPage = true;
				new Thread(DataUpdate).start();
			}
		} else {
			if (lv.getFooterViewsCount() > 0) {
				lv.removeFooterView(footerView);
			}
		}
	}

	/**
	 * Runs on a worker thread. It records which list it is extending before the request, so
	 * myHandler can drop the page if a reload replaced the list meanwhile. After a first load page
	 * is 1, so successive calls request pages 2, then 3.
	 */
	Runnable DataUpdate = new Runnable() {
		public void run() {
			List<HashMap<String, Object>> forList = list;
			page++;
			mapValues.put("page", String.valueOf(page));
			// The result goes into the listupdate field rather than the message; myHandler reads
			// it in state 1.
			listupdate = Method.getInstance().getNearList(mapValues);
			Message msg = myHandler.obtainMessage();
			msg.obj = forList;
			Bundle b = new Bundle();
			b.putInt("state", 1);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Wraps the list it is given directly, without copying it, so rows appended to that list in
	 * myHandler appear after notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {

		public ListAdapter(Context c, List<HashMap<String, Object>> list) {
			this.resource = c.getResources();
			this.list = list;
		}

		public List<HashMap<String, Object>> getList() {
			return list;
		}

		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.nearby_detail_item,
						null);
				holder = new RecentViewHolder();
				holder.nearby_detail_location = (TextView) convertView
						.findViewById(R.id.nearby_detail_location);
				holder.nearby_detail_price = (TextView) convertView
						.findViewById(R.id.nearby_detail_price);
				holder.nearby_detail_txt_name = (TextView) convertView
						.findViewById(R.id.nearby_detail_txt_name);
				holder.nearby_sssq = (TextView) convertView
						.findViewById(R.id.nearby_sssq);
				holder.nearby_detail_img_show = (ImageView) convertView
						.findViewById(R.id.nearby_detail_img_show);
				holder.nearby_detail_quan_img_type = (ImageView) convertView
						.findViewById(R.id.nearby_detail_quan_img_type);
				holder.nearby_detail_tuan_img_type = (ImageView) convertView
						.findViewById(R.id.nearby_detail_tuan_img_type);
				holder.nearby_level = (ImageView) convertView
						.findViewById(R.id.nearby_levels);
				holder.nearby_check=(ImageView) convertView
				.findViewById(R.id.nearby_detail_shen_img_type);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			Map<String, Object> map = list.get(position);
			SharedPreferences sp=getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
			String show_image=sp.getString("show_image", "");
			//Checking type of the store...
			String checkType=String.valueOf(map.get("status"));
			// Status "1" hides the mark and "0" shows it. Any other value keeps the recycled row's
			// visibility.
			if("1".equals(checkType)){
				holder.nearby_check.setVisibility(View.GONE);
			}else if("0".equals(checkType)){
				holder.nearby_check.setVisibility(View.VISIBLE);				
			}
			// Dealing the level of food...
			String level = String.valueOf(map.get("star"));
			// star must be an integer index into BaseApp.nearby_listview_star. A missing or empty
			// value leaves the stars as they were.
			if (map.get("star") != null && !"".equals(level)) {
				// The star value is used as an index: star "3" selects
				// BaseApp.nearby_listview_star[3].
				holder.nearby_level.setImageDrawable(resource
						.getDrawable(BaseApp.nearby_listview_star[Integer
								.parseInt(level)]));
			}
			// Showing the type of food: quan, tuan, or both...
			try {
				// Values are trimmed before parsing, so " 2 " gives 2 and shows the mark. A
				// missing or non-numeric tuan throws before quan is read, and the catch leaves
				// both marks as they were.
				int tuanInt = Integer.parseInt(map
						.get("tuan").toString().trim());
				if (tuanInt > 0) {
					holder.nearby_detail_tuan_img_type.setVisibility(View.VISIBLE);
				} else {
					holder.nearby_detail_tuan_img_type.setVisibility(View.GONE);
				}
				int quanInt = Integer.parseInt(map
						.get("quan").toString().trim());
				if (quanInt > 0) {
					holder.nearby_detail_quan_img_type.setVisibility(View.VISIBLE);
				} else {
					holder.nearby_detail_quan_img_type.setVisibility(View.GONE);
				}
			}catch (Exception e) {}
			// Showing distance
			String distanceStr = (String) map.get("distance");
			// The distance string gets a metre suffix, so "350" shows as "350m".
			if (distanceStr != null && !"".equals(distanceStr)) {
				holder.nearby_detail_location.setText(distanceStr + "m");
			}
			// Showing category
			if (map.get("category") != null
					&& !"".equals(map.get("category"))) {
				holder.nearby_sssq.setText(map
						.get("category").toString().trim());
			}
			if("false".equals(show_image)){
				// With thumbnails hidden, the title is capped at 400 pixels wide.
				holder.nearby_detail_txt_name.setMaxWidth(400);
			}
			String titleStr = String.valueOf(map.get("title"));
			if (titleStr != null && !"".equals(titleStr)) {
				holder.nearby_detail_txt_name.setText(titleStr);
			}
			// Showing avg price
			String avgpriceStr = (String) map.get("avgprice");
			if (avgpriceStr != null && !"".equals(avgpriceStr)) {
				holder.nearby_detail_price.setText(avgpriceStr);
			}
			try {
				if (!"false".equals(show_image)) {
					final ImageView imgv = holder.nearby_detail_img_show;
					// The placeholder appears first, and the URL goes into the view tag so the
					// callback can tell whether this view still shows the same row.
					imgv.setImageResource(R.drawable.pic_loading);
					imgv.setTag((String) map.get("image"));
					final Drawable drawable = asyncImageLoader
							.loadDrawable((String) map.get("image"),
									new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// A recycled row may show another place by now.
											if (!String.valueOf(imageUrl).equals(String.valueOf(imgv.getTag()))) {
												return;
											}
											// A failed load shows defaultimg instead of leaving
											// the placeholder.
											if (imageDrawable != null) {
												imgv
														.setImageDrawable(imageDrawable);
											} else {
												imgv
														.setImageResource(R.drawable.defaultimg);
											}
										}
									});
					// A drawable returned right away is shown at once, without waiting for the
					// callback.
					if (drawable != null)
						imgv.setImageDrawable(drawable);
					holder.nearby_detail_img_show
							.setVisibility(View.VISIBLE);
				} else {
					holder.nearby_detail_img_show.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}

		private List<HashMap<String, Object>> list;

		private Resources resource;

		private class RecentViewHolder {
			TextView nearby_detail_location;
			TextView nearby_detail_price;
			TextView nearby_detail_txt_name;
			TextView nearby_sssq;
			ImageView nearby_detail_img_show,nearby_detail_quan_img_type,
					nearby_detail_tuan_img_type, nearby_level,nearby_check;
		}
	}

	/**
	 * Hides the empty text and refresh button before a load; myHandler shows them again if the
	 * result is empty or null.
	 */
	private void SetViewGone() {
		btn_refresh.setVisibility(View.GONE);
		nearby_detail_show.setVisibility(View.GONE);
	}
	
	/**
	 * The constructor runs on the calling UI thread and clears isToEnd before the worker starts.
	 * run() resets page to 1 in the shared map, so the next DataUpdate requests page 2.
	 */
	class ThreadLoad extends Thread {
		public ThreadLoad(HashMap<String, String> listMap) {
			this.listMap = listMap;
			isToEnd = false;
		}

		public void run() {
			page = 1;
			listMap.put("page", String.valueOf(page));
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.obj = Method.getInstance().getNearList(listMap);
			// A null result means the request failed and is sent as state 3. Any list, even an
			// empty one, is sent as state 0 with the list as msg.obj.
			if (msg.obj == null) {
				b.putInt("state", 3);
			} else {
				b.putInt("state", 0);
			}
			msg.setData(b);
			myHandler.sendMessage(msg);
		}

		private HashMap<String, String> listMap;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Forwards this activity's resume and pause to MobclickAgent, one call each in onResume
		// and onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

}

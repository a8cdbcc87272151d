/*
 * Builds a settings screen with one row per social account: Sina, Renren and Tencent, through
 * UMSnsService. Each row shows a checkbox for whether that account is bound. setViews fills the
 * list from a string array and pairs row positions with outhTypeList by index. Each time the
 * adapter binds a row, it starts an IsOuthThread, which queries authorization off the UI thread
 * and posts the result to handler; handler then sets that row's box. Tapping a bound row or box
 * asks to cancel the binding with writeOffAccount; tapping an unbound one starts OAuth. Row taps
 * and checkbox taps follow the same flow through separate listeners.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.OauthCallbackListener;
import com.umeng.api.sns.UMSnsService.SHARE_TO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步设置
 */
public class SynchActivity extends Activity {
	// 同步ListView
	private ListView sychListView;
	//第三方类型
	private List<SHARE_TO> outhTypeList;

	/**
	 * Filled in setViews and used there to read the row labels.
	 */
	private Resources resource;

	/**
	 * setViews must run before setOnListener, because the listener is attached to sychListView,
	 * which setViews assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synchronous);
		this.setViews();
		this.setOnListener();
	}

	private void setViews() {
		// Row position doubles as an index here: row 0 is SINA, 1 is RENR, 2 is TENC. getView
		// reads this list by position, so sysch_items_array must keep its labels in the same order
		// and have no more than three of them.
		if(outhTypeList==null){
			outhTypeList = new ArrayList<UMSnsService.SHARE_TO>();
			outhTypeList.add(SHARE_TO.SINA);
			outhTypeList.add(SHARE_TO.RENR);
			outhTypeList.add(SHARE_TO.TENC);
		}
		resource = this.getResources();
		// Each map carries only the key "txt", which getView reads for the row label.
		ArrayList<HashMap<String, Object>> sysList = new ArrayList<HashMap<String, Object>>();
		String[] sysArray = resource.getStringArray(R.array.sysch_items_array);
		for (String str : sysArray) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("txt", str);
			sysList.add(m);
		}
		sychListView = (ListView) findViewById(R.id.synchronousListView);
		SysListAdapter adapter = new SysListAdapter(this, sysList);
		sychListView.setAdapter(adapter);
		// Writes the default display's height and width to standard output; nothing else reads
		// these values.
		System.out.println("高："+this.getWindowManager().getDefaultDisplay().getHeight()+"宽："+this.getWindowManager().getDefaultDisplay().getWidth());
	}

	/**
	 * Handles taps on the row area. The position picks the provider, and the checkbox is looked up
	 * inside the tapped row view. If the account is bound, a dialog offers to cancel: "是" writes
	 * it off and unchecks the box, "否" does nothing. If it is unbound, OAuth starts and the box is
	 * checked on success. The row tap does not toggle the box, so no undo step is needed here.
	 */
	private void setOnListener() {
		sychListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				switch (position) {
				case 0:
					try {
						// view is the tapped row itself, so this finds that row's own box rather
						// than one from another row.
						final CheckBox selectCheckBox = (CheckBox) view
								.findViewById(R.id.synch_right_chb);
						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.SINA)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到新浪微博账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.SINA);
												selectCheckBox
														.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							builder.create().show();
						} else {
							// onError is empty, so a failed or cancelled OAuth leaves the box as
							// it was.
							UMSnsService.oauthSina(
									SynchActivity.this,
									new OauthCallbackListener() {

										public void onError(UMSNSException e,
												SHARE_TO shareTo) {

										}

										public void onComplete(Bundle bundle,
												SHARE_TO shareTo) {
											selectCheckBox.setChecked(true);
										}
									});
						}
					} catch (Exception e) {
						// An exception from isAuthorized or the SDK call is printed and the tap
						// has no further effect.
						e.printStackTrace();
					}
					break;
				// Same flow as case 0, but for RENR.
				case 1:
					try {
						final CheckBox rrCheckBox = (CheckBox) view
								.findViewById(R.id.synch_right_chb);
						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.RENR)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到人人网账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.RENR);
												rrCheckBox.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							builder.create().show();
						} else {
							UMSnsService.oauthRenr(SynchActivity.this, new OauthCallbackListener() {

								public void onError(UMSNSException e, SHARE_TO shareTo) {

								}

								public void onComplete(Bundle bundle, SHARE_TO shareTo) {
									rrCheckBox.setChecked(true);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Same flow as case 0, but for TENC.
				case 2:
					try {
						final CheckBox tengcCheckBox = (CheckBox) view
								.findViewById(R.id.synch_right_chb);
						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.TENC)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到腾讯微博账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.TENC);
												tengcCheckBox.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							builder.create().show();
						} else {
							UMSnsService.oauthTenc(SynchActivity.this, new OauthCallbackListener() {

								public void onError(UMSNSException e, SHARE_TO shareTo) {

								}

								public void onComplete(Bundle bundle, SHARE_TO shareTo) {
									tengcCheckBox.setChecked(true);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		});
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that runs this field initializer,
	 * which is the activity's main thread. That means handleMessage may touch views, while
	 * IsOuthThread may not.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The bundle holds "position" and, if the query succeeded, "isOuth". When the query
			// threw, getBoolean falls back to false and the box is unchecked.
			Bundle data = msg.getData();
			// The position is an adapter row; its visible child is counted from the first visible
			// row. A row not shown has no child: it gets its box when it is bound again.
			View row = sychListView.getChildAt(data.getInt("position") - sychListView.getFirstVisiblePosition());
			if (row != null) {
				CheckBox cb = (CheckBox) row.findViewById(R.id.synch_right_chb);
				cb.setChecked(data.getBoolean("isOuth"));
			}
		};
	};
	//判断是否授权线程
	public class IsOuthThread extends Thread{
		/**
		 * The provider to query. pos is the adapter row that the answer is posted back for.
		 */
		private SHARE_TO outhType;
		private int pos;
		/**
		 * Written only by run. It stays false if isAuthorized throws.
		 */
		private boolean authorized;
		public IsOuthThread( SHARE_TO outhType,int position) {
			this.outhType = outhType;
			this.pos = position;
		}
		/**
		 * Calls isAuthorized on this worker thread and hands the result to handler. The message is
		 * sent even if the query throws; in that case it carries only the position.
		 */
		@Override
		public void run() {
			super.run();
			// obtainMessage takes a pooled Message already targeted at handler, so sendMessage
			// delivers it to handleMessage on the main thread.
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("position", pos);
			try {
				authorized = UMSnsService.isAuthorized(SynchActivity.this, outhType);
				data.putBoolean("isOuth", authorized);
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
	/**
	 * Backs sychListView with the label maps built in setViews. Binding a row sets its text,
	 * starts an authorization query for it and attaches a click listener for its position.
	 */
	class SysListAdapter extends BaseAdapter {
		// LayoutInflater对象
		private LayoutInflater mInflater;

		// 列表数据
		private ArrayList<HashMap<String, Object>> list;

		// 构造方法
		public SysListAdapter(Context c,
				ArrayList<HashMap<String, Object>> list) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		/**
		 * @return the list
		 */
		public ArrayList<HashMap<String, Object>> getList() {
			return list;
		}

		/**
		 * @param list
		 *            the list to set
		 */
		public void setList(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
		}

		// 获取ListView长度
		public int getCount() {
			// The row count comes from the label list, not from outhTypeList.
			return list.size();
		}

		// 获取列表项
		public Object getItem(int position) {
			return list.get(position);
		}

		// 获取列表项ID
		public long getItemId(int position) {
			// The id is simply the position; rows have no other identity.
			return position;
		}

		// 初始化控件信息
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder;

			// Reuses a recycled row when one is offered. The holder stored as the view's tag saves
			// repeating the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.synch_item, null);
				holder = new RecentViewHolder();
				holder.synch_item_txt = (TextView) convertView
						.findViewById(R.id.synch_item_txt);
				holder.synch_right_chb = (CheckBox) convertView
						.findViewById(R.id.synch_right_chb);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			Map<String, Object> map = list.get(position);
			holder.synch_item_txt.setText(map.get("txt").toString());
			// A new thread starts on every bind, including each rebind while scrolling. Until its
			// message arrives, a recycled row's box keeps the state it had for its previous
			// position.
			IsOuthThread outhThread = new IsOuthThread(outhTypeList.get(position),position);
			outhThread.start();
			// A new listener is set on every bind so that its pos matches the row's current
			// position, which a recycled view may have changed.
			holder.synch_right_chb
					.setOnClickListener(new ClickOuthListener(position));
			return convertView;
		}

		// 定义一个holder类来缓存item里的控件
		private class RecentViewHolder {
			TextView synch_item_txt;
			CheckBox synch_right_chb;
		}
		/**
		 * 点击第三方授权的监听器
		 */
		private class ClickOuthListener implements View.OnClickListener {

			/**
			 * The row index captured at bind time. It selects the provider in onClick.
			 */
			private int pos;

			public ClickOuthListener(int position) {
				this.pos = position;
			}

			/**
			 * By the time this runs, the tap has already toggled the box. Each branch below
			 * therefore either keeps that new state or puts it back.
			 */
			public void onClick(View v) {
				final CheckBox cb = (CheckBox) v;
				switch (pos) {
				case 0:
					try {
						// The check uses the SDK's stored authorization, not the box's current
						// state, to decide between cancelling and binding.
						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.SINA)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到新浪微博账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.SINA);
												// The tap already unchecked a bound box, so this
												// confirms the state shown.
												cb.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Undoes the tap's toggle. For example, a bound
											// account showed a checked box; the tap unchecked it,
											// and "否" sees it unchecked and checks it again.
											// Inverting is correct only while the tap's toggle is
											// the last change to the box.
											if (cb.isChecked()) {
												cb.setChecked(false);
											}else {
												cb.setChecked(true);
											}
										}
									});
							builder.create().show();
						} else {
							// Tapping an unbound box checked it. onComplete keeps it checked, and
							// onError clears it.
							UMSnsService.oauthSina(
									SynchActivity.this,
									new OauthCallbackListener() {

										public void onError(UMSNSException e,
												SHARE_TO shareTo) {
											// The tap checked the box; no binding was made.
											cb.setChecked(false);
										}

										public void onComplete(Bundle bundle,
												SHARE_TO shareTo) {
											cb.setChecked(true);
										}
									});
						}
					} catch (Exception e) {
						// On an exception the box keeps the state the tap toggled it to.
						e.printStackTrace();
					}

					break;
				// Same flow as case 0, but for RENR.
				case 1:
					try {
						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.RENR)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到人人网账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.RENR);
												cb.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (cb.isChecked()) {
												cb.setChecked(false);
											}else {
												cb.setChecked(true);
											}
										}
									});
							builder.create().show();
						} else {
							UMSnsService.oauthRenr(SynchActivity.this, new OauthCallbackListener() {

								public void onError(UMSNSException e, SHARE_TO shareTo) {
									cb.setChecked(false);
								}

								public void onComplete(Bundle bundle,
										SHARE_TO shareTo) {
									cb.setChecked(true);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// Same flow as case 0, but for TENC.
				case 2:
					try {

						if (UMSnsService.isAuthorized(
								SynchActivity.this, SHARE_TO.TENC)) {
							Builder builder = new Builder(
									SynchActivity.this);
							builder.setTitle("取消同步绑定");
							builder.setMessage("您已同步到腾讯微博账号,是否取消同步账户?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												UMSnsService.writeOffAccount(
														SynchActivity.this,
														SHARE_TO.TENC);
												cb.setChecked(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
							builder.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (cb.isChecked()) {
												cb.setChecked(false);
											}else {
												cb.setChecked(true);
											}
										}
									});
							builder.create().show();
						} else {
							UMSnsService.oauthTenc(SynchActivity.this, new OauthCallbackListener() {

								public void onError(UMSNSException e, SHARE_TO shareTo) {
									cb.setChecked(false);
								}

								public void onComplete(Bundle bundle, SHARE_TO shareTo) {
									cb.setChecked(true);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}
		}
	}

}

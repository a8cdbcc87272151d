/*
 * Shows one nearby merchant's details in three tabs, using data from the launching Intent's extras
 * and a detail map fetched in the background. onCreate builds the tabs from one inflated layout.
 * Only when extras exist does it bind the views, attach the listeners and load the score-rule
 * flag. findView fills the header straight from the extras, then starts QueryProDetailThread,
 * which stores its result in proDetailMap and posts a result code to handler; handler then calls
 * setProDetailValues on the UI thread to fill the remaining fields. Click handlers read
 * proDetailMap and intentExtras to start dialing, map, share, comment, coupon and image screens.
 * The second tab's WebView loads the comment page lazily, guarded by isload.
 */
package com.tornevex;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Communicate;
import com.drarilor.HttpComm;
import com.tornevex.app.BaseApp;
import com.manager.CommonAccount;
import com.manager.Dection;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends TabActivity so getTabHost supplies the host; the tab content ids passed to setContent
 * must exist in the layout that onCreate inflates into it.
 */
public class NearbySimpleProduct extends TabActivity {

	private TabHost tabHost;
	private SharedPreferences sp;
	/**
	 * Created only when extras are present; findView uses it to fetch the header image.
	 */
	private AsyncImageLoader asyncImageLoader;// 异步加载图片
	private TextView nearby_product_title, nearby_product_price,
			nearby_product_kouwei, nearby_product_environment,
			nearby_product_quan_txt, nearby_product_tuan_txt,
			nearby_product_service, nearby_product_del_txt,
			nearby_product_address, nearby_pro_jianjie_txt,
			tv_friend_share, tv_info_exception, tv_trafic_time;
	private TextView nearby_commont_time, nearby_pro_commont_person,
			nearby_commont_content,commont_title;
	private ImageView nearby_product_show_img,nearby_product_quan_img,nearby_product_tuan_img;
	private TextView nearby_qq_introduce_txt;
	private ImageView nearby_product_star;
	private LinearLayout layout_tel, layout_map,commont_title_layout,tuan_quan_layout;
	private LinearLayout quan_layout,tuan_layout;
	private RelativeLayout commont_layout;
	private View quan_divider,tuan_divider;
	private Button btn_nearby_comment; // 点评

	private ImageView img;
	private ImageButton up_pic, collection;
	private ProgressDialog m_progressDlg;
	private WebView wv;
	private Bundle intentExtras;
	private ProgressBar comontProgressBar;
	/**
	 * Starts as an empty map, so before the fetch finishes every get returns null and handlers
	 * fall back to their "none" branches. QueryProDetailThread replaces it, possibly with null,
	 * which is why readers check it for null.
	 */
	private Map<String, Object> proDetailMap = new HashMap<String, Object>();
	private Resources res;
	private HaoDialog haoDialog = new HaoDialog(this);
	/**
	 * True once the comment page has been requested for tab 1. Switching to tab 0 or 2 resets it,
	 * so each return to tab 1 reloads the page.
	 */
	private boolean isload = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is set, and getTabHost on the next
		// line sets the content view, so this call has to come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		tabHost = getTabHost();
		res = getResources();
		TabWidget tabwidget = tabHost.getTabWidget();
		// attachToRoot is true so the ids nearby_tab1, tab2 and tab3 are already in the hierarchy
		// when the tab specs below call setContent with them.
		LayoutInflater.from(this).inflate(R.layout.nearby_singleproduct,
				tabHost.getTabContentView(), true);
		// The order tabs are added fixes their indices (0 info, 1 review, 2 check-in); the tab
		// listener and commont_layout's handler switch on those indices.
		tabHost.addTab(tabHost
				.newTabSpec("nearby_tab1")
				.setIndicator(
						"商户信息",
						getResources().getDrawable(R.drawable.tab_productinfo))
				.setContent(R.id.nearby_tab1));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator("点评", getResources().getDrawable(R.drawable.tab_review))
				.setContent(R.id.tab2));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator("签到", getResources().getDrawable(R.drawable.tab_checkin))
				.setContent(R.id.tab3));

		// Each tab indicator gets the custom tab background, and the bottom strip under the tabs
		// is removed in whatever way the platform level allows.
		for (int i = 0; i < tabwidget.getChildCount(); i++) {
			// 改变最表层的布局 越过左右tab直接修改中间布局tabs
			tabwidget.getChildTabViewAt(i).setBackgroundResource(R.drawable.tab);
			// 修改底边左右偏移量 去除偏移
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {// 2.1 及以下
				try {
					Field mBottomLeftStrip = tabwidget.getClass()
							.getDeclaredField("mBottomLeftStrip");
					Field mBottomRightStrip = tabwidget.getClass()
							.getDeclaredField("mBottomRightStrip");
					if (!mBottomLeftStrip.isAccessible()) {
						mBottomLeftStrip.setAccessible(true);
					}
					if (!mBottomRightStrip.isAccessible()) {
						mBottomRightStrip.setAccessible(true);
					}
					mBottomLeftStrip.set(tabwidget, getResources().getDrawable(
							R.drawable.tapscrip));
					mBottomRightStrip.set(tabwidget, getResources().getDrawable(
							R.drawable.tapscrip));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					Method stripEnabled = tabwidget.getClass().getDeclaredMethod(
							"setStripEnabled", Boolean.TYPE);
					stripEnabled.invoke(tabwidget, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 获取附近传来的数据
		intentExtras = getIntent().getExtras();
		// Without extras no view is bound and no listener is set; the tabs show their inflated
		// layout unchanged.
		if (intentExtras != null) {
			asyncImageLoader = new AsyncImageLoader();
			findView();
			setOnlistener();// 绑定事件
			// BaseApp's flag mirrors the stored "score_rule_dialog" value. It defaults to false,
			// meaning the score-rule dialog is shown before upload, share and comment actions.
			sp = getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
			BaseApp.setScoreRuleDialogShow(sp.getBoolean("score_rule_dialog",
					false));
		}

	}

	/**
	 * Must run after findView, because every listener here is attached to a view bound there.
	 */
	private void setOnlistener() {

		// 上传图片
		up_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the flag false, the score-rule dialog comes first and its positive button
				// opens the upload picker; with the flag true, the picker opens directly in the
				// else branch below.
				if (!BaseApp.isScoreRuleDialogShow()) {

					Builder diaog = BaseApp.showScoreDetailDialog(
							NearbySimpleProduct.this, "");
					diaog.setIcon(R.drawable.score_balance2);

					LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View textEntryView = factory.inflate(
							R.layout.scoreruledialog, null);
					TextView scoreRuleTxt = (TextView) textEntryView
							.findViewById(R.id.scoreRuleTxt);
					scoreRuleTxt.setText(R.string.score_rule_uploadpic);

					final CheckBox ck_show = (CheckBox) textEntryView
							.findViewById(R.id.score_rule_check);
					// Writes both the preference and the BaseApp flag, so a checked box skips the
					// dialog in all three actions from the next click on, including after a
					// restart.
					ck_show.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {

								sp.edit().putBoolean("score_rule_dialog", true)
										.commit();
								BaseApp.setScoreRuleDialogShow(true);

							} else {

								sp.edit().putBoolean("score_rule_dialog", false)
										.commit();
								BaseApp.setScoreRuleDialogShow(false);

							}
						}
					});

					TextView show_text = (TextView) textEntryView
							.findViewById(R.id.score_rule_show);
					// Tapping the label toggles the box. setChecked also fires the change listener
					// above, so the same value is written twice, which leaves the stored state
					// consistent.
					show_text.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ck_show.isChecked()) {

								ck_show.setChecked(false);
								BaseApp.setScoreRuleDialogShow(false);

								sp.edit().putBoolean("score_rule_dialog", false)
										.commit();

							} else {

								ck_show.setChecked(true);
								BaseApp.setScoreRuleDialogShow(true);

								sp.edit().putBoolean("score_rule_dialog", true)
										.commit();

							}
						}
					});

					diaog.setView(textEntryView);

					diaog.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();

									// Picker items come from R.array.update_user_icon. Item 0
									// sends uploading_pic_type "1" and item 1 sends "0"; any other
									// index leaves that extra unset.
									new AlertDialog.Builder(
											NearbySimpleProduct.this).setTitle(
											"上传图片").setItems(
											R.array.update_user_icon,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													Intent intent = new Intent(
															NearbySimpleProduct.this,
															NearbyAddCustomerActivity.class);

													switch (which) {
													case 0:
														intent.putExtra(
																"uploading_pic_type",
																"1");
														break;
													case 1:
														intent.putExtra(
																"uploading_pic_type",
																"0");
														break;
													}

													intent.putExtra(
															"intentType", "0");
													intent.putExtra("partner_id",
															intentExtras.getString("id"));
													
													// Sends the title extra when it is non-null and
													// non-empty, and "" otherwise, so the receiving
													// screen never gets a null name.
													intent.putExtra("customerName", 
															
															(intentExtras.getString("title")!=null && !"".equals(intentExtras.getString("title")))?intentExtras.getString("title"):""
															
															);

													startActivity(intent);

												}
											}).create().show();
								}
							});

					diaog.create().show();
				} else {

					// Same picker and Intent as in the dialog path above; the two copies have to
					// be changed together.
					new AlertDialog.Builder(NearbySimpleProduct.this).setTitle("上传图片").setItems(R.array.update_user_icon,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Intent intent = new Intent(
											NearbySimpleProduct.this,
											NearbyAddCustomerActivity.class);

									switch (which) {
									case 0:
										intent.putExtra("uploading_pic_type",
												"1");
										break;

									case 1:
										intent.putExtra("uploading_pic_type",
												"0");
										break;
									}

									intent.putExtra("intentType", "0");
									intent.putExtra("partner_id",
											intentExtras.getString("id"));
									
									
									intent.putExtra("customerName", 
											(intentExtras.getString("title")!=null && !"".equals(intentExtras.getString("title")))?intentExtras.getString("title"):""
											);
									
									startActivity(intent);
								}

							}).create().show();
				}

			}
		});
		// 收藏
		collection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Favoriting needs a logged-in account and a live connection; without a login the
				// user is sent to LoginActivity after a toast.
				CommonAccount ca = CommonAccount.getInstance();
				if (ca.isStatus()) {
					if (Dection

					.isConnected(NearbySimpleProduct.this)) {
						final String path = "http://www2.bargain.example/wap/include/Favorite.php";
						final Map<String, String> map = new HashMap<String, String>();
						map.put("user_id", ca.getId());
						map.put("partner_id",
								intentExtras.getString("id"));
						// 收藏请求在后台线程发出，结果回到界面线程提示
						new Thread() {
							public void run() {
								Communicate c = new HttpComm();
								String mes = "";
								try {
									JSONObject jsonObject = c.httpGet(path, map);
									if (jsonObject != null) {
										mes = jsonObject.getString("message");
									} else {
										mes = "服务器异常收藏失败！";
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								final String message = mes;
								// The toast is posted through runOnUiThread because the worker
								// thread has no Looper to show it from.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												NearbySimpleProduct.this
														.getApplicationContext(),
												message, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.start();
					} else {
						Toast.makeText(
								NearbySimpleProduct.this
										.getApplicationContext(),
								"检测不到网络信号", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(NearbySimpleProduct.this, "收藏前,请先登录！",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(NearbySimpleProduct.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}

		});

		// -----------------------------------------------------------------------------------------//

		// 设置tabhost的监听
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The switch reads getCurrentTab instead of tabId, so it relies on the index order
				// set in onCreate.
				switch (tabHost.getCurrentTab()) {
				case 0:// 默认显示商户信息页面
					isload = false;
					break;
				case 1:
					loadWebView();
					break;
				case 2:
					isload = false;
					break;
				}
			}

		});

		layout_tel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also covers the period before the detail fetch returns, when proDetailMap is
				// still empty and "tel" is null.
				if (proDetailMap != null && proDetailMap.get("tel") != null
						&& !"".equals((proDetailMap.get("tel")))) {
					Uri uri = Uri.parse("tel:"
							+ proDetailMap.get("tel"));
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
				} else {
					Toast.makeText(getApplicationContext(), "暂无电话", Toast.LENGTH_SHORT).show();
				}
			}
		});

		layout_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs both latlon and title extras. The label is cut at the first "(", e.g.
				// "Shop A(North)" becomes "Shop A", because the label itself is wrapped in
				// parentheses in the geo query, giving "geo:<latlon>?q=<latlon>(Shop A)".
				if (intentExtras.getString("latlon") != null
						&& intentExtras.getString("title") != null) {
					String titles = intentExtras.getString("title");

					if (intentExtras.getString("title").indexOf("(") != -1) {
						titles = intentExtras.getString("title").substring(
								0,
								intentExtras.getString("title").indexOf("("));
					}
					Uri uri = Uri.parse("geo:"
							+ intentExtras.getString("latlon") + "?q="
							+ intentExtras.getString("latlon") + "("
							+ titles + ")");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {
					Toast.makeText(getApplicationContext(), "地址有误",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 分享朋友
		tv_friend_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sharing follows the same dialog-or-direct pattern as uploading; both branches
				// send a plain-text ACTION_SEND through a chooser titled with the activity title.
				if (!BaseApp.isScoreRuleDialogShow()) {

					Builder diaog = BaseApp.showScoreDetailDialog(
							NearbySimpleProduct.this, "");
					diaog.setIcon(R.drawable.score_balance1);

					LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View textEntryView = factory.inflate(
							R.layout.scoreruledialog, null);
					TextView scoreRuleTxt = (TextView) textEntryView
							.findViewById(R.id.scoreRuleTxt);
					scoreRuleTxt.setText(R.string.score_rule_shareCustomer);

					final CheckBox ck_show = (CheckBox) textEntryView
							.findViewById(R.id.score_rule_check);
					ck_show.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {

								sp.edit().putBoolean("score_rule_dialog", true)
										.commit();
								BaseApp.setScoreRuleDialogShow(true);

							} else {

								sp.edit().putBoolean("score_rule_dialog", false)
										.commit();
								BaseApp.setScoreRuleDialogShow(false);

							}
						}
					});

					TextView show_text = (TextView) textEntryView
							.findViewById(R.id.score_rule_show);
					show_text.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ck_show.isChecked()) {

								ck_show.setChecked(false);
								BaseApp.setScoreRuleDialogShow(false);

								sp.edit().putBoolean("score_rule_dialog", false)
										.commit();

							} else {

								ck_show.setChecked(true);
								BaseApp.setScoreRuleDialogShow(true);

								sp.edit().putBoolean("score_rule_dialog", true)
										.commit();

							}
						}
					});

					diaog.setView(textEntryView);

					diaog.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									Intent intent = new Intent(
											Intent.ACTION_SEND);

									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");

									// The text is title, optional phone, optional address, then a
									// fixed sentence. In this branch a comma follows a field only
									// when it is present.
									StringBuffer bs = new StringBuffer();
									bs.append(
											intentExtras.getString("title"))
											.append(",");

									if (proDetailMap != null) {

										bs.append(
												proDetailMap.get("tel") == null ? 
														""	: proDetailMap.get("tel").toString() + ","
														
														)
														.append(
														
														proDetailMap.get("address") == null ? ""
																: proDetailMap
																		.get("address")
																+ ",");
									}

									bs.append("我觉得很不错，有空你也去试试吧【优惠购】");

									intent.putExtra(Intent.EXTRA_TEXT, bs.toString());

									startActivity(Intent.createChooser(
											intent,
											getTitle()));

								}
							});

					diaog.create().show();

				} else {

					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");

					StringBuffer bs = new StringBuffer();
					bs.append(intentExtras.getString("title")) .append(",");


					// In this branch both commas are always added. With tel null and address "X"
					// it gives "T,,X," where the dialog branch gives "T,X,".
					if (proDetailMap != null) {
						bs.append(
								proDetailMap.get("tel") == null ? "":proDetailMap.get("tel").toString())
								.append(",")
								.append(
								proDetailMap.get("address") == null ? ""
										: proDetailMap.get("address")).append(",");
					}

					bs.append("我觉得很不错，有空你也去试试吧【优惠购】");

					intent.putExtra(Intent.EXTRA_TEXT, bs.toString());

					startActivity(Intent.createChooser(
							intent,
							getTitle()));

				}
			}
		});

		tv_trafic_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// traficMap always receives all three keys, with "" or "0" defaults, while
				// tempList gathers only values that are present. A parking value of "0" counts as
				// absent.
				Bundle traficMap = new Bundle();

				final ArrayList<Object> tempList = new ArrayList<Object>();

				if (proDetailMap != null) {
					if (proDetailMap.get("hours") != null
							&& !"".equals(proDetailMap.get("hours"))) {
						traficMap.putString("hours", proDetailMap.get("hours").toString());// 营业时间
						tempList.add(proDetailMap.get("hours"));
					} else {
						traficMap.putString("hours", "");
					}

					if (proDetailMap.get("route") != null
							&& !"".equals(proDetailMap.get("route"))) {
						traficMap.putString("route", proDetailMap.get("route").toString());// 餐厅路线
						tempList.add(proDetailMap.get("route"));
					} else {
						traficMap.putString("route", "");
					}

					if (proDetailMap.get("parking") != null
							&& !"0".equals(proDetailMap.get("parking"))) {
						traficMap.putString("parking", proDetailMap.get("parking").toString());// 停车费用
						tempList.add(proDetailMap.get("parking"));
					} else {
						traficMap.putString("parking", "0");
					}

					check(traficMap, tempList);
				} else {
					check(traficMap, tempList);
				}
			}

			// Opens NearbyProDetailActivity only if at least one of hours, route or parking was
			// present; otherwise a long toast says there is nothing to show.
			private void check(Bundle traficMapBundle,
					ArrayList<Object> tempList2) {
				if (tempList2.size() > 0) {
					Intent intent = new Intent(NearbySimpleProduct.this,
							NearbyProDetailActivity.class);
					intent.putExtras(traficMapBundle);
					startActivity(intent);
				} else {
					Toast.makeText(NearbySimpleProduct.this, "暂无交通等信息",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 信息纠错
		tv_info_exception.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Account fields go out as "" when null or empty, so NearbyInfoError always
				// receives strings. errorType "1" is sent as a fixed value.
				CommonAccount c = CommonAccount.getInstance();

				Intent intent = new Intent(NearbySimpleProduct.this,
						NearbyInfoError.class);
				intent.putExtra("email",
						(c.getEmail() != null && !"".equals(c.getEmail())) ? c
								.getEmail() : "");

				intent.putExtra(
						"tel",
						(c.getMobile() != null && !"".equals(c.getMobile())) ? c
								.getMobile() : "");

				intent.putExtra("userid",
						(c.getId() != null && !"".equals(c.getId())) ? c.getId()
								: "");

				intent.putExtra("partnerid", intentExtras.getString("id"));

				intent.putExtra("errorType", "1");

				startActivity(intent);

			}
		});

		// 跳入点评
		commont_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// setCurrentTab fires the tab listener, which loads the page when switching from
				// another tab. The explicit call then finds isload true and does nothing; it only
				// loads when tab 1 was already current.
				tabHost.setCurrentTab(1);
				loadWebView();
			}
		});

		// 点评
		btn_nearby_comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Commenting needs a login and follows the same score-rule dialog pattern as the
				// other actions.
				if (CommonAccount.getInstance().isStatus()) {

					if (!BaseApp.isScoreRuleDialogShow()) {

						Builder diaog = BaseApp.showScoreDetailDialog(
								NearbySimpleProduct.this, "");
						diaog.setIcon(R.drawable.score_balance2);

						LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View textEntryView = factory.inflate(
								R.layout.scoreruledialog, null);
						TextView scoreRuleTxt = (TextView) textEntryView
								.findViewById(R.id.scoreRuleTxt);
						scoreRuleTxt.setText(R.string.score_rule_commont);

						final CheckBox ck_show = (CheckBox) textEntryView
								.findViewById(R.id.score_rule_check);
						ck_show.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {

									sp.edit()
											.putBoolean("score_rule_dialog",
													true).commit();
									BaseApp.setScoreRuleDialogShow(true);

								} else {

									sp.edit()
											.putBoolean("score_rule_dialog",
													false).commit();
									BaseApp.setScoreRuleDialogShow(false);

								}
							}
						});

						TextView show_text = (TextView) textEntryView
								.findViewById(R.id.score_rule_show);
						show_text.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (ck_show.isChecked()) {

									ck_show.setChecked(false);
									BaseApp.setScoreRuleDialogShow(false);

									sp.edit().putBoolean("score_rule_dialog",
											false).commit();

								} else {

									ck_show.setChecked(true);
									BaseApp.setScoreRuleDialogShow(true);

									sp.edit().putBoolean("score_rule_dialog",
											true).commit();

								}
							}
						});

						diaog.setView(textEntryView);

						diaog.setPositiveButton("知道了",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										dialog.dismiss();

										// ----------------确定方法--------------//

										Bundle bun = new Bundle();
										bun.putString("partner_id",
												intentExtras.getString("id"));
										bun.putString("shopname",
												intentExtras.getString("title"));
										bun.putString("uri",
												"http://www2.bargain.example/3g/client.php");
										bun.putString("summary",
												intentExtras.getString("title"));

										// A pgroup_id of exactly "2" in the fetched details opens
										// Icomment; any other value, or a missing one, opens
										// Icomment_less with the same bundle.
										if (proDetailMap != null && "2"
												.equals(proDetailMap.get("pgroup_id"))) {

											Intent intent = new Intent(
													NearbySimpleProduct.this,
													Icomment.class);

											intent.putExtras(bun);

											startActivity(intent);

										} else {

											Intent intent = new Intent(
													NearbySimpleProduct.this,
													Icomment_less.class);

											intent.putExtras(bun);

											startActivity(intent);

										}

									}
								});

						diaog.create().show();

					} else {

						// Same bundle and target choice as the dialog path above; the two copies
						// have to be kept in step.
						Bundle bun = new Bundle();
						bun.putString("partner_id", intentExtras.getString("id"));
						bun.putString("shopname", intentExtras.getString("title"));
						bun.putString("summary", intentExtras.getString("title"));
						bun.putString("uri", "http://www2.bargain.example/3g/client.php");

						if (proDetailMap != null && "2".equals(proDetailMap.get("pgroup_id"))) {
							Intent intent = new Intent(NearbySimpleProduct.this,
									Icomment.class);
							intent.putExtras(bun);

							startActivity(intent);
						} else {

							Intent intent = new Intent(NearbySimpleProduct.this,
									Icomment_less.class);
							intent.putExtras(bun);

							startActivity(intent);
						}
					}
				} else {

					Toast.makeText(NearbySimpleProduct.this, "点评前,请先登录！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(NearbySimpleProduct.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		// -----------------------------------------------------------------------------------------//

		quan_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fetches the record for the "quan" extra with type argument 1. Each key is copied
				// as a string, with "" for missing or empty values and "0" for now_number.
				HashMap<String, Object> maps = com.drarilor.Method
						.getInstance().getParnterMes(
								intentExtras.getString("quan").toString(),
								1);

				Bundle quanBundle = new Bundle();
				// If maps is null or a lookup throws, the exception is caught and Singlecoupon
				// still starts with the keys copied so far.
				try {
					quanBundle
							.putString(
									"summary",
									maps.get("summary") != null
											&& !"".equals(maps.get("summary"))?maps.get(
											"summary").toString():"");
					quanBundle.putString(
							"grace_period",
							maps.get("grace_period") != null
									&& !"".equals(maps.get("grace_period"))?maps.get(
									"grace_period").toString():"");
					quanBundle.putString("now_number", ((maps.get("now_number") != null && !"".equals(maps.get("now_number")))? maps
							.get("now_number").toString() : "0"));
					quanBundle.putString("lthr",
							maps.get("lthr") != null && !"".equals(maps.get("lthr"))? maps
									.get("lthr").toString():"");
					quanBundle.putString("zone", ((maps.get("zone") != null && !"".equals(maps.get("zone"))) ? maps.get(
							"zone").toString() : ""));
					quanBundle.putString("address",
							maps.get("address") != null && !"".equals(maps.get("address"))? maps
									.get("address").toString():"");
					quanBundle.putString("c_hours",
							maps.get("c_hours") != null && !"".equals(maps.get("c_hours")) ? maps
									.get("c_hours").toString():"");
					quanBundle.putString("content",
							maps.get("content") != null && !"".equals(maps.get("content")) ? maps
									.get("content").toString():"");
					quanBundle.putString("image",
							(maps.get("image") != null && !"".equals(maps.get("image"))) ? maps.get("image")
									.toString() : "");
					quanBundle.putString("id", (maps.get("id") != null && !"".equals(maps.get("id")))? maps
							.get("id").toString() : "");
					quanBundle.putString("phone", (maps.get("phone") != null && !"".equals(maps.get("phone")))? maps
							.get("phone").toString() : "");
					quanBundle.putString("subject",
							maps.get("subject") != null && !"".equals(maps.get("subject"))? maps
									.get("subject").toString():"");
					quanBundle.putString("shopname",
							maps.get("shopname") != null && !"".equals(maps.get("shopname"))? maps
									.get("shopname").toString():"");
					quanBundle.putString("url",
							(maps.get("url") != null && !"".equals(maps.get("url"))) ? maps.get("url").toString()
									: "");
					quanBundle.putString("title",
							(maps.get("title") != null && !"".equals(maps.get("title"))) ? maps.get("title")
									.toString():"");
					quanBundle
							.putString(
									"pgroup_id",
									maps.get("pgroup_id") != null && !"".equals(maps.get("pgroup_id"))? maps.get(
											"pgroup_id").toString():"");
					quanBundle.putString(
							"longlat",
							maps.get("longlat") != null && !"".equals(maps.get("longlat"))? maps.get(
									"longlat").toString():"");

				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(NearbySimpleProduct.this,
						Singlecoupon.class);
				intent.putExtras(quanBundle);
				startActivity(intent);
			}
		});

		tuan_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern for "tuan" with type argument 0. Price, discount, count and number
				// fields default to "0" and text fields to "".
				HashMap<String, Object> maps = com.drarilor.Method
						.getInstance().getParnterMes(
								intentExtras.getString("tuan").toString(),
								0);

				Bundle tuanBundle = new Bundle();
				try {
					tuanBundle.putString(
									"summary",
									maps.get("summary") != null && !"".equals(maps.get("summary"))?maps.get(
											"summary").toString():"");
					tuanBundle.putString("now_number", ((maps.get("now_number") != null && !"".equals(maps.get("now_number"))) ? maps
							.get("now_number").toString() : "0"));
					tuanBundle.putString("address",
							maps.get("address") != null && !"".equals(maps.get("address"))? maps
									.get("address").toString():"");
					tuanBundle.putString(
							"team_price",
							maps.get("team_price") != null && !"".equals(maps.get("team_price"))? maps
									.get("team_price").toString():"0");
					tuanBundle.putString("image", ((maps.get("image") != null && !"".equals(maps.get("image"))) ? maps.get("image")
							.toString() : ""));
					tuanBundle.putString("id", (maps.get("id") != null && !"".equals(maps.get("id")))? maps.get(
							"id").toString() : "");
					tuanBundle.putString("phone", (maps.get("phone") != null && !"".equals(maps.get("phone")))? maps
							.get("phone").toString() : "");
					tuanBundle.putString("subject",
							maps.get("subject") != null && !"".equals(maps.get("subject"))? maps
									.get("subject").toString():"");
					tuanBundle.putString("shopname",
							maps.get("shopname") != null && !"".equals(maps.get("shopname"))? maps
									.get("shopname").toString():"");
					tuanBundle.putString("url",
							(maps.get("url") != null && !"".equals(maps.get("url")))? maps.get("url").toString()
									: "");
					tuanBundle.putString("title", 
							(maps.get("title") != null && !"".equals(maps.get("title")))? maps.get("title")
									.toString():"");
					tuanBundle
							.putString(
									"pgroup_id",
									maps.get("pgroup_id") != null && !"".equals(maps.get("pgroup_id"))? maps.get(
											"pgroup_id").toString():"");
					tuanBundle.putString(
							"longlat",
							maps.get("longlat") != null && !"".equals(maps.get("longlat"))? maps.get(
									"longlat").toString():"");
					tuanBundle.putString("market_price",
							maps.get("market_price") != null && !"".equals(maps.get("market_price"))? maps
									.get("market_price").toString():"0");
					tuanBundle.putString("discount",
							maps.get("discount") != null && !"".equals(maps.get("discount"))? maps.get(
									"discount").toString():"0");
					tuanBundle
							.putString(
									"max_number",
									maps.get("max_number") != null && !"".equals(maps.get("max_number"))? maps.get(
											"max_number").toString():"0");
					tuanBundle.putString(
							"end_time",
							maps.get("end_time") != null && !"".equals(maps.get("end_time"))? maps.get(
									"end_time").toString():"");
					tuanBundle.putString(
							"tips",
							(maps.get("tips") != null && !"".equals(maps.get("tips"))) ? maps.get("tips")
									.toString():"");
					tuanBundle.putString(
							"highlights",
							(maps.get("highlights") != null && !"".equals(maps.get("highlights"))) ? maps
									.get("highlights").toString():"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set outside the try block, so intent_type 1 reaches Singleproduct even when
				// copying the fields failed.
				tuanBundle.putInt("intent_type", 1);
				Intent intent = new Intent(NearbySimpleProduct.this,
						Singleproduct.class);
				intent.putExtras(tuanBundle);
				startActivity(intent);

			}
		});

		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a non-empty image extra opens the image screen; the customer id and the URL
				// are both taken from the extras.
				if (intentExtras.getString("image") != null
						&& !"".equals(intentExtras.getString("image"))) {
					Intent intent = new Intent(NearbySimpleProduct.this,
							NearbyCustomerImageActivity.class);
					intent.putExtra("customer_id",intentExtras.getString("id"));
					intent.putExtra("image_url", intentExtras.getString("image"));
					startActivity(intent);
				} else {
					Toast.makeText(NearbySimpleProduct.this, "暂无图片",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Loads the comment page for the partner id once per visit to tab 1. isload is set even if
	 * loadUrl threw, so a failed load is not retried until the tab is left.
	 */
	protected void loadWebView() {
		if (!isload) {
			try {
				wv.loadUrl("http://www2.bargain.example/wap/include/Productcomment.php?partner_id="
						+ intentExtras.getString("id"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			isload = true;
		}
	}
	/**
	 * Binds all views, sets up the WebView, fills the header from the extras and then starts the
	 * detail fetch and the image load. It runs before setOnlistener, which needs these fields.
	 */
	@SuppressWarnings("deprecation")
	private void findView() {
		nearby_product_title = (TextView) findViewById(R.id.nearby_product_title); // 商户名称
		nearby_product_price = (TextView) findViewById(R.id.nearby_product_price); // 人均价格
		nearby_product_kouwei = (TextView) findViewById(R.id.nearby_product_kouwei); // 口味评分
		nearby_product_environment = (TextView) findViewById(R.id.nearby_product_environment); // 环境评分
		nearby_product_service = (TextView) findViewById(R.id.nearby_product_service); // 服务评分
		nearby_product_quan_txt = (TextView) findViewById(R.id.nearby_product_quan_txt); // 优惠券
		nearby_product_tuan_txt = (TextView) findViewById(R.id.nearby_product_tuan_txt); // 团购
		nearby_pro_jianjie_txt = (TextView) findViewById(R.id.nearby_pro_jianjie_txt); // 商户简介
		nearby_commont_content = (TextView) findViewById(R.id.commont_content); // 商户评论内容
		nearby_pro_commont_person = (TextView) findViewById(R.id.commont_person); // 评论人
		nearby_commont_time = (TextView) findViewById(R.id.commont_time); // 评论时间
		commont_title_layout = (LinearLayout) findViewById(R.id.commont_title_layout); //评论布局
		commont_layout = (RelativeLayout) findViewById(R.id.detail_commont_per); // 评论布局
		commont_title = (TextView) findViewById(R.id.commont_title);
		btn_nearby_comment = (Button) findViewById(R.id.btn_nearby_comment); // 点评
		nearby_qq_introduce_txt = (TextView) findViewById(R.id.nearby_qq_introduce_txt);// 推荐的内容
		nearby_product_del_txt = (TextView) findViewById(R.id.nearby_product_del_txt);// 电话
		layout_tel = (LinearLayout) findViewById(R.id.layout_tel); // 电话
		nearby_product_address = (TextView) findViewById(R.id.nearby_product_address); // 地址
		layout_map = (LinearLayout) findViewById(R.id.layout_map);// 地图

		nearby_product_show_img = (ImageView) findViewById(R.id.nearby_product_show_img); // 显示图片
		nearby_product_star = (ImageView) findViewById(R.id.nearby_product_star); // 显示星星
		quan_divider = findViewById(R.id.quan_divider);
		tuan_divider = findViewById(R.id.tuan_divider);
		nearby_product_quan_img = (ImageView) findViewById(R.id.nearby_product_quan_img);
		nearby_product_tuan_img = (ImageView) findViewById(R.id.nearby_product_tuan_img);
		tv_friend_share = (TextView) findViewById(R.id.tv_friend_share);// 分享朋友
		tv_info_exception = (TextView) findViewById(R.id.tv_info_exception);// 信息纠错
		tv_trafic_time = (TextView) findViewById(R.id.tv_trafic_time); // 交通时间等
		tuan_layout = (LinearLayout) findViewById(R.id.tuan_layout);
		tuan_quan_layout = (LinearLayout) findViewById(R.id.tuan_quan_layout);
		// img below is bound to the same view id as nearby_product_show_img, so both fields refer
		// to one ImageView.
		quan_layout = (LinearLayout) findViewById(R.id.quan_layout);
		/******************************************************************************/
		img = (ImageView) findViewById(R.id.nearby_product_show_img);// 显示图片

		// 上传图片
		up_pic = (ImageButton) findViewById(R.id.up_pic);
		// 收藏
		collection = (ImageButton) findViewById(R.id.collection);
		/*****************************************************************************/

		wv = (WebView) findViewById(R.id.wv);
		comontProgressBar = (ProgressBar) findViewById(R.id.widget);

		// The comment page is allowed to run JavaScript, and its navigation stays inside this
		// WebView through setWebView.
		wv.getSettings().setJavaScriptEnabled(true);
		setWebView(); // 设置网页加载监听的方法

		// ------------------------商户信息-------------------------//
		nearby_product_title
				.setText((intentExtras.getString("title") != null && !"".equals(intentExtras
						.getString("title"))) ? intentExtras
						.getString("title") : "");
		// A null or "0" avgprice shows "0"; any other value, including "", is shown as it is.
		nearby_product_price
				.setText((intentExtras.getString("avgprice") != null && !"0"
						.equals(intentExtras.getString("avgprice"))) ? intentExtras
						.getString("avgprice") : "0");

		// The star extra must be a decimal index within BaseApp.nearby_listview_star, e.g. "3"
		// selects element 3. A null or empty value leaves the layout's star image.
		String level = intentExtras.getString("star");
		if (level != null && !"".equals(level)) {
		nearby_product_star.setImageDrawable(res
		.getDrawable(BaseApp.nearby_listview_star[Integer
				.parseInt(level)]));
		}

	
		// 显示优惠券
		int quan_image = intentExtras.getString("quan") == null ? 0 : Integer.parseInt(intentExtras.getString("quan"));
		if (quan_image>0) {
			nearby_product_quan_img.setVisibility(View.VISIBLE); //优惠券图标
			nearby_product_quan_txt.setVisibility(View.VISIBLE);//优惠券文本
			tuan_quan_layout.setVisibility(View.VISIBLE);//布局
			quan_layout.setVisibility(View.VISIBLE);//优惠券文本的布局
			quan_divider.setVisibility(View.VISIBLE);//分界线
		}
		//显示团购
		int tuan_image = intentExtras.getString("tuan") == null ? 0 : Integer.parseInt(intentExtras.getString("tuan"));
		if (tuan_image>0) {
			nearby_product_tuan_img.setVisibility(View.VISIBLE); //团购图标
			nearby_product_tuan_txt.setVisibility(View.VISIBLE);//团购文本
			tuan_quan_layout.setVisibility(View.VISIBLE);//布局
			tuan_layout.setVisibility(View.VISIBLE);//团购文本布局
			tuan_divider.setVisibility(View.VISIBLE);//分界线
		}
		// -----------------------------------------------------/
		// ----------------------商户信息的简介--------------------/
		
		String pro_id = intentExtras.getString("id");
		// The progress dialog is created before the worker starts; each result code in handler
		// dismisses it.
		m_progressDlg = BaseApp.createProgressBar(this);
		new QueryProDetailThread(pro_id).start();
		// -----------------------------------------------------//

		// 下载图片
		String detailUrl = intentExtras.getString("image");
		final ImageView imgv = nearby_product_show_img;
		// The tag records which URL this view expects. The placeholder shows until the callback
		// supplies the image or, when none came back, the default picture.
		imgv.setTag(detailUrl);
		imgv.setImageResource(R.drawable.pic_loading_big);
		Drawable drawable = asyncImageLoader.loadDrawable(detailUrl,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if (imageDrawable != null) {
							imgv.setImageDrawable(imageDrawable);
						} else {
							imgv.setImageResource(R.drawable.big_defaulting);
						}
					}
				});
		// A drawable returned directly by loadDrawable is shown at once, without waiting for the
		// callback.
		if (drawable != null) {
			imgv.setImageDrawable(drawable);
		}

	}

	// 当网页加载的时候调用监听方法
	@SuppressWarnings("deprecation")
	private void setWebView() {
		// Links open inside this WebView, and the progress bar is shown from page start until page
		// finish.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url); // 当希望队链接请求在本应用中发生时覆盖shouldOverrideUrlLoading(WebView,
									// String)
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				comontProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				comontProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error in the comment page closes the whole activity after a toast.
				Toast.makeText(NearbySimpleProduct.this, "很抱歉！加载失败",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * Runs on the UI thread from handler. After a null fetch, proDetailMap is null and only the
	 * three score fields are set, to "0".
	 */
	@SuppressWarnings("deprecation")
	private void setProDetailValues() {

		if (proDetailMap != null) {
			nearby_product_kouwei
					.setText((proDetailMap.get("taste") != null && !"".equals(proDetailMap
							.get("taste"))) ? proDetailMap.get("taste")
							.toString().trim() : "");

			nearby_product_environment
					.setText((proDetailMap.get("environment") != null && !"".equals(proDetailMap
							.get("environment"))) ? proDetailMap.get(
							"environment").toString().trim() : "");

			nearby_product_service
					.setText((proDetailMap.get("service") != null && !"".equals(proDetailMap
							.get("service"))) ? proDetailMap.get("service")
							.toString().trim() : "");

			nearby_product_address.setText((proDetailMap.get("address") != null && !"".equals(proDetailMap
					.get("address"))) ? proDetailMap.get("address").toString()
					.trim() : "暂无地址");

			nearby_product_del_txt.setText((proDetailMap.get("tel") != null && !"".equals(proDetailMap
					.get("tel"))) ? proDetailMap.get("tel").toString().trim()
					: "暂无电话");

			nearby_pro_jianjie_txt.setText((proDetailMap.get("description") != null && !"".equals(proDetailMap
					.get("description"))) ? proDetailMap.get("description")
					.toString().trim() : "");	
					
					//对于热门评论的逻辑---------------------------------
			if (proDetailMap.get("username") != null) {
				commont_layout.setVisibility(View.VISIBLE);			
					nearby_commont_time.setVisibility(View.VISIBLE);
				nearby_pro_commont_person.setVisibility(View.VISIBLE);
				nearby_commont_content.setVisibility(View.VISIBLE);	
				commont_title_layout.setVisibility(View.VISIBLE);	
				commont_title.setVisibility(View.VISIBLE);
			
				
					//评论信息
					nearby_commont_content.setText(proDetailMap.get("content")
							.toString().trim());
					nearby_commont_time.setText(proDetailMap.get("posttime").toString()
							.trim());
					nearby_pro_commont_person.setText(proDetailMap.get("username").toString()
							.trim());
				}
			//------------------------------------------------------
			nearby_product_quan_txt.setText((intentExtras.getString("qname")!= null && !"".equals(intentExtras
					.getString("qname") 
					.toString().trim()))    ? intentExtras
					.get("qname").toString().trim() : "");

			nearby_product_tuan_txt.setText((intentExtras.getString("tname")!=null && !"".equals(intentExtras.getString("tname")
					.toString().trim()))? intentExtras.get("tname").toString().trim() : "");
			
			// The finer text is trimmed, and "暂无推荐" is shown when it is missing or blank.
			nearby_qq_introduce_txt.setText((proDetailMap.get("finer")!=null&&!"".equals(proDetailMap.get("finer").toString().trim()))?proDetailMap.get("finer").toString().trim():"暂无推荐");
		} else {
			nearby_product_kouwei.setText("0");
			nearby_product_environment.setText("0");
			nearby_product_service.setText("0");
		}

	}

	// 查询商户详细情况
	private class QueryProDetailThread extends Thread {
		/**
		 * Partner id passed in from the extras by findView.
		 */
		private String pro_id;

		public QueryProDetailThread(String proId) {
			this.pro_id = proId;
		}

		@Override
		public void run() {
			super.run();
			try {
				// Assigns the shared field from this worker thread; handler reads it later on the
				// UI thread, after the message is delivered.
				proDetailMap = com.drarilor.Method.getInstance()
						.getNearAll(this.pro_id);

				if (proDetailMap == null) {
					// The R.id values serve only as distinct message codes for handler.
					handler.sendEmptyMessage(R.id.queryNearby_detail_null);
				} else {
					handler.sendEmptyMessage(R.id.queryNearby_detail_success);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(R.id.queryNearby_detail_Exception);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String message = "";

			switch (msg.what) {
			// Success fills every field from proDetailMap.
			case R.id.queryNearby_detail_success:
				setProDetailValues();

				if (m_progressDlg != null || m_progressDlg.isShowing()) {
					m_progressDlg.dismiss();
				}
				break;
			// A null result still calls setProDetailValues so the score fields show "0", then the
			// toast reports that no details exist.
			case R.id.queryNearby_detail_null:
				setProDetailValues();// 默认值

				if (m_progressDlg != null || m_progressDlg.isShowing()) {
					m_progressDlg.dismiss();
				}

				message = "没有详细信息！";

				Toast.makeText(NearbySimpleProduct.this, message,
						Toast.LENGTH_LONG).show();

				break;

			// After an exception the fields keep their layout defaults, because setProDetailValues
			// is not called.
			case R.id.queryNearby_detail_Exception:

				if (m_progressDlg != null || m_progressDlg.isShowing()) {
					m_progressDlg.dismiss();
				}

				message = "网络异常获取数据失败！";

				Toast.makeText(NearbySimpleProduct.this, message,
						Toast.LENGTH_LONG).show();

				break;
			}
		}
	};

	/**
	 * 从后台返回到前台时 重载数据
	 */
	@Override
	public void onResume() {
		// The comment page is reloaded on every resume, whichever tab is showing and whatever
		// isload holds. Without extras, intentExtras and wv are null; the exception is caught and
		// only printed.
		try {
			wv.loadUrl("http://www2.bargain.example/wap/include/Productcomment.php?partner_id="
					+ intentExtras.getString("id"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onResume();
		// The MobclickAgent calls are paired across onResume and onPause, each after the matching
		// super call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

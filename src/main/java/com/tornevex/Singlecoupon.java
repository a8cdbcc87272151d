/*
 * Shows one coupon's details, taken from the intent extras, and offers actions on it: dialing the
 * shop, opening a map, sharing, viewing the large image, opening the comment page and requesting
 * the coupon by SMS. onCreate finds the views and loads the stored score-rule flag into BaseApp.
 * It fills the views and attaches listeners only when extras exist, so without them every button
 * stays inert. Sharing may first pass through the score-rule dialog, using the same preference key
 * as SingleProCommentActivity. onResume and onPause report the session to MobclickAgent.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.manager.CommonAccount;
import com.mobclick.android.MobclickAgent;

public class Singlecoupon extends Activity {
	private TextView summary, offer,downnumber,area,shop,description; 
	private ImageView img,btn_download;
	private ImageButton comment;
	private Button tel, map, zoom, share; 
	Handler handler = new Handler();
	private Bundle bundle;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Keeps the most recently loaded coupon drawable from the image callback.
	 */
	private Drawable draw; 
	private boolean isload = false;
	/**
	 * Created with this activity at construction; used here only for its drawableToBitmap and
	 * getRoundedCornerBitmap helpers.
	 */
	HaoDialog dialog= new HaoDialog(this);
	private SharedPreferences preferences;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlecoupon);
		asyncImageLoader = new AsyncImageLoader();
		findView();
		bundle = this.getIntent().getExtras();
		preferences = getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
		//初始化积分提示框有没有显示
		BaseApp.setScoreRuleDialogShow(preferences.getBoolean("score_rule_dialog", false));
		if (bundle != null) {
			initView();
			setOnlistener();
		}

	}

	private void setOnlistener() {
		tel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// ACTION_DIAL opens the dialer with the number filled in; the call itself still
				// needs the user.
				if(bundle.getString("phone")!=null){
				Uri uri = Uri.parse("tel:" +bundle.getString("phone"));
				Intent it = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(it);
				}else{
					Toast.makeText(getApplicationContext(), "暂无电话信息",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//要把经纬度传过去
				
				if(bundle.getString("longlat")!=null && bundle.getString("shopname")!=null){
			        // Coordinates go before the "?q=" label, e.g. longlat "30.1,120.2" with
			        // shopname "Cafe" gives geo:30.1,120.2?q=Cafe.
			        Uri uri = Uri.parse("geo:"+bundle.getString("longlat")+"?q="+bundle.getString("shopname"));
			        Intent it = new Intent(Intent.ACTION_VIEW, uri);
			        startActivity(it);
				}else{
					Toast.makeText(getApplicationContext(), "暂无地图信息",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 判断积分提示框有没有显示
				if (!BaseApp.isScoreRuleDialogShow()) {

					AlertDialog.Builder diaog = BaseApp.showScoreDetailDialog(Singlecoupon.this, "");
					diaog.setIcon(R.drawable.score_balance1);
					// 显示的view
					View textEntryView = ((LayoutInflater) Singlecoupon.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.scoreruledialog, null);
					// 显示的规则内容
					((TextView) textEntryView.findViewById(R.id.scoreRuleTxt)).setText(R.string.score_rule_shareCustomer);

					// 选择不再显示checkbox
					final CheckBox ck_show = (CheckBox) textEntryView.findViewById(R.id.score_rule_check);
					ck_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								// 写入配置文件
								preferences.edit().putBoolean("score_rule_dialog", true).commit();
								BaseApp.setScoreRuleDialogShow(true);
							} else {
								// 写入配置文件
								preferences.edit().putBoolean("score_rule_dialog", false).commit();
								BaseApp.setScoreRuleDialogShow(false);
							}
						}
					});

					// 选择不再显示
					TextView show_text = (TextView) textEntryView.findViewById(R.id.score_rule_show);
					show_text.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// setChecked also triggers the checkbox listener above, which writes
							// the same value again.
							if (!ck_show.isChecked()) {
								ck_show.setChecked(true);
								BaseApp.setScoreRuleDialogShow(true);
								// 写入配置文件
								preferences.edit().putBoolean("score_rule_dialog", true).commit();
							} else {
								ck_show.setChecked(false);
								BaseApp.setScoreRuleDialogShow(false);
								// 写入配置文件
								preferences.edit().putBoolean("score_rule_dialog", false).commit();

							}

						}
					});

					diaog.setView(textEntryView);
					diaog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							 // The text is promotion if present, otherwise summary, with the url
							 // appended with no separator, e.g. "50% off" and "u" give "50% offu".
							 Intent intent=new Intent(Intent.ACTION_SEND); 
						        intent.setType("text/plain"); 
						        intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");
						        if(bundle.getString("promotion")==null){
						        	intent.putExtra(Intent.EXTRA_TEXT,bundle.getString("summary")+bundle.getString("url"));
						        }else{
						        	intent.putExtra(Intent.EXTRA_TEXT,bundle.getString("promotion")+bundle.getString("url"));
						        }
						        // The chooser lets the user pick any app that accepts plain text,
						        // titled with this activity's title.
						        startActivity(Intent.createChooser(intent, getTitle())); 
						}
					});
					diaog.create().show();
				} else {

					 Intent intent=new Intent(Intent.ACTION_SEND); 
				        intent.setType("text/plain"); 
				        intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");
				        if(bundle.getString("promotion")==null){
				        	intent.putExtra(Intent.EXTRA_TEXT,bundle.getString("summary")+bundle.getString("url"));
				        }else{
				        	intent.putExtra(Intent.EXTRA_TEXT,bundle.getString("promotion")+bundle.getString("url"));
				        }
				        startActivity(Intent.createChooser(intent, getTitle())); 
				}

			}
		});
		
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The large view uses "image1", while the thumbnail in initView uses "image"; both
				// image and zoom open the same screen.
				if(bundle.getString("image1")!=null){
					Intent intent = new Intent(Singlecoupon.this,SingleCopounBigImg.class);
					intent.putExtra("big_img_url", bundle.getString("image1"));
					startActivity(intent);
				}else{
					Toast.makeText(Singlecoupon.this, "暂无图片", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		zoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bundle.getString("image1")!=null){
					Intent intent = new Intent(Singlecoupon.this,SingleCopounBigImg.class);
					intent.putExtra("big_img_url", bundle.getString("image1"));
					startActivity(intent);
				}else{
					Toast.makeText(Singlecoupon.this, "暂无图片", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Extras are named as SingleProCommentActivity reads them, including pgroup_id,
				// which picks the comment screen there.
				Intent intent = new Intent(Singlecoupon.this,SingleProCommentActivity.class);
				intent.putExtra("id", bundle.getString("id"));
				intent.putExtra("shopname", bundle.getString("shopname"));
				intent.putExtra("url", bundle.getString("url"));
				intent.putExtra("summary", bundle.getString("summary"));
				intent.putExtra("pgroup_id", bundle.getString("pgroup_id"));
				startActivity(intent);
			}
		});
		
		btn_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				downloadSmsMessage();
				
			}
			
		});
		
	}

	/**
	 * Builds a dialog pre-filled with the account's mobile number; on "发送" it passes the coupon id
	 * and the trimmed number to Method.getCouponMes and shows the returned string as a long toast.
	 */
	private void downloadSmsMessage(){
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		final EditText editPhone;
		View editPhoneView=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_sms, null);
		builder.setIcon(R.drawable.sms);
		builder.setTitle("短信下载");
		builder.setView(editPhoneView );
		editPhone = (EditText) editPhoneView
				.findViewById(R.id.down_load_phoneNumber);
		String loginPhone = CommonAccount.getInstance().getMobile();
		// A missing mobile number becomes an empty string, so the field starts blank instead of
		// holding a null.
		if (loginPhone == null) {
			loginPhone = "";
		}
		editPhone.setText(loginPhone);
		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Trimming first means input of only spaces counts as empty and gets the prompt
				// rather than a request.
				if (editPhone.getText() != null
						&& (!"".equals(editPhone.getText().toString().trim()))) {
					String resultMessage = Method.getInstance().getCouponMes(
							bundle.getString("id"),
							editPhone.getText().toString().trim());
					Toast.makeText(Singlecoupon.this, resultMessage, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Singlecoupon.this, "请输入手机号码！", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The empty handler is enough because AlertDialog buttons close the dialog themselves.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		builder.create().show();
		
	}
	
	private void initView() {
		summary.setText(bundle.getString("summary"));
		// A missing or empty grace period clears the text, so the view never keeps a value left
		// over from earlier.
		if (bundle.getString("grace_period") != null
				&& !"".equals(bundle.getString("grace_period"))) {
			offer.setText(bundle.getString("grace_period"));
		} else {
			offer.setText("");
		}
		
		downnumber.setText(bundle.getString("now_number"));
		area.setText(bundle.getString("zone"));
		// address and content are trimmed before display; the other fields are shown as received.
		shop.setText(bundle.getString("address").trim());
		description.setText(bundle.getString("content").trim());
		String imgURL = bundle.getString("image");
		if (imgURL != null) {
			// Loads the thumbnail asynchronously; the callback rounds its corners with radius 10
			// or falls back to the default image when the drawable is null.
			asyncImageLoader.loadDrawable(imgURL, new AsyncImageLoader.ImageCallback() {

				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if (imageDrawable != null) {
							 draw = imageDrawable;
						 Bitmap  temp =dialog.drawableToBitmap(imageDrawable);
						Bitmap temp2 = dialog.getRoundedCornerBitmap(temp, 10.0f);
						img.setImageBitmap(temp2);
					} else {
						img.setImageResource(R.drawable.defaultimg);
						
					}
				}
			});
		} else {
			// Without an image URL the default picture is shown at once and no load is started.
			img.setImageResource(R.drawable.defaultimg);
		}

	}

	private void findView() {
		summary = (TextView) findViewById(R.id.summary); 
		offer = (TextView) findViewById(R.id.endTimes); 
		downnumber = (TextView) findViewById(R.id.tv_downnumber);
		area = (TextView) findViewById(R.id.tv_shangquan);
		btn_download = (ImageView)findViewById(R.id.btn_download);
		shop = (TextView) findViewById(R.id.tv_shop);
		description = (TextView) findViewById(R.id.tv_description);
		tel = (Button) findViewById(R.id.btn_tel); 
		map = (Button) findViewById(R.id.btn_map); 
		zoom = (Button) findViewById(R.id.btn_zoom); 
		share = (Button) findViewById(R.id.btn_share); 
		comment = (ImageButton) findViewById(R.id.btn_commont); 
		img = (ImageView) findViewById(R.id.imageView1); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so MobclickAgent can time the visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

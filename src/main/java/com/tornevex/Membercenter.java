/*
 * Shows a member profile screen, either for the signed-in user (extra intent_type 1) or for
 * another user named by the other_user_id extra. Background threads fetch profile JSON, follow or
 * unfollow, load the avatar, or upload a new avatar. Each thread posts a numeric code to the
 * single Handler, which copies results into fields and refreshes the views; for the own profile it
 * also writes them into the shared CommonAccount singleton. Click handlers then read the counts
 * and follow status the handler stored to decide whether to open a list screen or show a toast.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Communicate;
import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.ranking.AttentionAndFansActivity;
import com.tornevex.ranking.PersonScoresOriginalActivity;
import com.tornevex.util.Log;
import com.manager.CommonAccount;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Membercenter extends Activity {
	private TextView tv_money, tv_degree, tv_score, person_address,
			tv_person_image, tv_person_comment, tv_person_attention,
			tv_person_fans, tv_person_uploading_customer, balance, balance_txt,
			member_layout_txt_title, person_email, member_nick_name;
	private StarView sv;
	/**
	 * Percentage fed to ranking_progressBar, computed from rankingDegree and degree by the same
	 * formula in findView and in handler cases 1 and 2.
	 */
	private int pregress = 0;
	/**
	 * Profile values from the server JSON or from CommonAccount; score stays a string and is
	 * parsed with Integer.parseInt only when the score row is clicked.
	 */
	private String money, score, address, nickname, img, email, headImgSex;
	/**
	 * Counts shown in the rows and used to gate their clicks; status is set by message 2 and
	 * flipped by messages 5 and 7, and the value 1 is treated as following the viewed user.
	 */
	private int fcount, acount, degree, rcount, pcount, scount, status;
	/**
	 * Raw degree value from the server; degree holds the level derived from it by
	 * BaseApp.countLevel, and both feed the progress formula.
	 */
	private int rankingDegree;
	private ProgressBar ranking_progressBar, member_probar;
	private ImageView btn_person_head, btn_small_person_head, btn_refresh,
			btn_edit;
	private RelativeLayout layout_person_score, layout_person_image,
			layout_person_comment, layout_person_attention, layout_person_fans,
			layout_person_uploading_customer, person_email_layout;
	private RelativeLayout mycoupon, myorder;
	private LinearLayout myOrderAndCouponLayout;
	/**
	 * Written by LoadMemberDataThread or LoadOtherMemberDataThread just before they post message 1
	 * or 2, then read by the handler on the main thread.
	 */
	private JSONObject jsonObject;
	private ImageButton btn_attention_OrNor;
	/**
	 * Set by LoadImageThead before it posts message 9, so case 9 finds the downloaded drawable
	 * here.
	 */
	private Drawable headDrableImg;
	/**
	 * Holds the captured or picked image across the branches of onActivityResult until it is
	 * resized for upload.
	 */
	private Bitmap bitmap;
	/**
	 * Extras of the launching Intent; every click handler, onRestart and the attention thread read
	 * other_user_id from it, and findView reads intent_type.
	 */
	private Bundle bundle;
	/**
	 * 100x100 copy that is uploaded and, on success (message 3), shown as the head image.
	 */
	private Bitmap newBitmap;
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera result
	 * from a gallery result.
	 */
	private final int REQ_CODE_CAMERA = 1;
	private final int REQ_CODE_PICTURE = 0;
	/**
	 * Size limits that decide whether a gallery image is subsampled while decoding.
	 */
	private int IMAGE_MAX_WIDTH = 100;
	private int IMAGE_MAX_HEIGHT = 100;
	/**
	 * Process-wide cache of the signed-in account; the own-profile path reads it at start and the
	 * handler writes fresh server values back into it.
	 */
	private CommonAccount c = CommonAccount.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membercenters);
		// findView must run first: it looks up every view that setOnlistener attaches to, reads
		// the bundle, and starts the first data load.
		findView();
		setOnlistener();
	}

	private void setOnlistener() {
		// Opens the editor with the values currently cached in CommonAccount, not those shown on
		// screen.
		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Membercenter.this,
						EditMemberActivity.class);
				intent.putExtra("user_id", c.getId());
				intent.putExtra("sex", c.getGender());
				intent.putExtra("email", c.getEmail());
				intent.putExtra("nickname", c.getUsername());
				intent.putExtra("image", c.getImg());
				startActivity(intent);
			}
		});
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads with the same thread findView chose, so the own profile refreshes via
				// message 1 and another user's via message 2.
				if (1 == bundle.getInt("intent_type")) {
					member_probar.setVisibility(View.VISIBLE);
					new LoadMemberDataThread().start();

				} else {
					member_probar.setVisibility(View.VISIBLE);
					new LoadOtherMemberDataThread(c.getId(),
							bundle.getString("other_user_id")).start();
				}
			}
		});
		// 个人积分事件
		layout_person_score.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Own profile when other_user_id equals the signed-in id; that path skips the
				// follow check that other users' profiles need.
				if (bundle.getString("other_user_id").equals(c.getId())) {
					// score must hold a numeric string here, and the score list opens only when it
					// is above zero.
					if (Integer.parseInt(score) > 0) {
						Intent intent = new Intent(Membercenter.this,
								PersonScoresOriginalActivity.class);
						intent.putExtra("user_id",
								bundle.getString("other_user_id"));
						startActivity(intent);
					} else {
						Toast.makeText(Membercenter.this, "暂无积分",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					// For another user, details open only while status is 1; otherwise the
					// member_attention_tost_str toast is shown. The image, attention, fans and
					// merchant rows below follow the same two-level pattern.
					if (1 == status) {
						if (Integer.parseInt(score) > 0) {
							Intent intent = new Intent(Membercenter.this,
									PersonScoresOriginalActivity.class);
							intent.putExtra("user_id",
									bundle.getString("other_user_id"));
							startActivity(intent);
						} else {
							Toast.makeText(Membercenter.this, "暂无积分",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_attention_tost_str,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		// 我的尚图(上传图片)事件
		layout_person_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bundle.getString("other_user_id").equals(c.getId())) {
					// pcount comes from the last profile load, so a zero count shows a toast
					// instead of an empty list.
					if (pcount > 0) {
						Intent intent = new Intent(Membercenter.this,
								MemberCenterCustomerImageActivity.class);
						intent.putExtra("user_id", c.getId());
						startActivity(intent);
					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_self_uploadimg_toast,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (1 == status) {
						if (pcount > 0) {
							Intent intent = new Intent(Membercenter.this,
									MemberCenterCustomerImageActivity.class);
							intent.putExtra("user_id",
									bundle.getString("other_user_id"));
							startActivity(intent);
						} else {
							Toast.makeText(Membercenter.this,
									R.string.member_uploadimg_toast,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_attention_tost_str,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		// 我的评论事件
		layout_person_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// 我关注的人事件
		layout_person_attention.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bundle.getString("other_user_id").equals(c.getId())) {
					// AttentionAndFansActivity receives intent_type 1 for the followed list and 0
					// for the fans list; user_id is always the signed-in id and other_id is the
					// user whose list is shown.
					if (acount > 0) {
						Intent intent = new Intent(Membercenter.this,
								AttentionAndFansActivity.class);
						intent.putExtra("intent_type", 1);
						intent.putExtra("user_id", c.getId());
						intent.putExtra("other_id", c.getId());
						startActivity(intent);
					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_self_attention_toast,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					if (1 == status) {
						if (acount > 0) {
							Intent intent = new Intent(Membercenter.this,
									AttentionAndFansActivity.class);
							intent.putExtra("intent_type", 1);
							intent.putExtra("user_id", c.getId());
							intent.putExtra("other_id",
									bundle.getString("other_user_id"));
							startActivity(intent);
						} else {
							Toast.makeText(Membercenter.this,
									R.string.member_attention_toast,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_attention_tost_str,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		// 关注我的人事件
		layout_person_fans.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bundle.getString("other_user_id").equals(c.getId())) {
					if (fcount > 0) {
						Intent intent = new Intent(Membercenter.this,
								AttentionAndFansActivity.class);
						intent.putExtra("intent_type", 0);
						intent.putExtra("user_id", c.getId());
						intent.putExtra("other_id", c.getId());
						startActivity(intent);
					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_self_fans_toast,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					if (1 == status) {
						if (fcount > 0) {
							Intent intent = new Intent(Membercenter.this,
									AttentionAndFansActivity.class);
							intent.putExtra("intent_type", 0);
							intent.putExtra("user_id", c.getId());
							intent.putExtra("other_id",
									bundle.getString("other_user_id"));
							startActivity(intent);
						} else {
							Toast.makeText(Membercenter.this,
									R.string.member_fans_toast,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Membercenter.this,
								R.string.member_attention_tost_str,
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		});
		// 优惠券事件
		mycoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coupons and orders open the same Mycoupon screen, told apart only by the type
				// extra ("coupon" or "order").
				Bundle b = new Bundle();
				b.putString("type", "coupon");
				b.putString("id", c.getId());
				Intent i = new Intent(Membercenter.this, Mycoupon.class);
				i.putExtras(b);
				startActivity(i);
			}
		});
		// 我的订单事件
		myorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("type", "order");
				b.putString("id", c.getId());
				Intent i = new Intent(Membercenter.this, Mycoupon.class);
				i.putExtras(b);
				startActivity(i);
			}
		});
		// 添加商户事件
		layout_person_uploading_customer
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (bundle.getString("other_user_id").equals(c.getId())) {
							// Opens SearchResultActivity in "add" mode with uid set to the viewed
							// user, gated by scount.
							if (scount > 0) {
								Bundle b = new Bundle();
								b.putString("type", "add");
								Intent i = new Intent(Membercenter.this,SearchResultActivity.class);
								b.putString("uid", bundle.getString("other_user_id"));
								i.putExtras(b);
								startActivity(i);
							} else {
								Toast.makeText(Membercenter.this,R.string.member_self_upload_business,Toast.LENGTH_SHORT).show();
							}
						} else {
							if (1 == status) {
								if (scount > 0) {
									Bundle b = new Bundle();
									b.putString("type", "add");
									Intent i = new Intent(Membercenter.this,SearchResultActivity.class);
									b.putString("uid", bundle.getString("other_user_id"));
									i.putExtras(b);
									startActivity(i);
								} else {
									Toast.makeText(Membercenter.this,R.string.member_upload_business,Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(Membercenter.this,R.string.member_attention_tost_str,Toast.LENGTH_SHORT).show();
							}
						}

					}
				});
		// 关注(取消关注)成员事件
		btn_attention_OrNor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current status picks the request: status 1 sends cancel, anything else sends
				// follow; the result arrives as message 5/6 or 7/8, which hides the progress bar
				// again.
				member_probar.setVisibility(View.VISIBLE);
				if (1 == status) {
					new AttentionOrCancelThread("cancel_attention").start();
				} else {
					new AttentionOrCancelThread("attention").start();
				}
			}
		});
		// 上传头像事件
		btn_person_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the owner of the profile may replace the avatar; other viewers get a toast.
				if (bundle.getString("other_user_id").equals(c.getId())) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							Membercenter.this);
					dialog.setTitle("上传头像");
					dialog.setItems(R.array.update_user_icon,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index in R.array.update_user_icon: 0 takes a
									// photo, 1 picks from the gallery.
									switch (which) {
									// 相机
									case 0:
										// Without an output URI, ACTION_IMAGE_CAPTURE returns only
										// a small thumbnail, in the "data" extra read by
										// onActivityResult.
										Intent i = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										// 拍照
										startActivityForResult(i,
												REQ_CODE_CAMERA);
										dialog.dismiss();
										break;
									// 相册
									case 1:
										// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any
										// image that can be opened as a stream through the content
										// URI read in onActivityResult.
										Intent intent2 = new Intent();
										intent2.setType("image/*");
										intent2.addCategory(Intent.CATEGORY_OPENABLE);
										intent2.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intent2,
												REQ_CODE_PICTURE);
										dialog.dismiss();
										break;
									}
								}
							}).create().show();
				} else {
					Toast.makeText(Membercenter.this,
							R.string.member_upload_headimg_toast,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		person_email_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mailing is offered only on other users' profiles; the placeholder text set when
				// email is empty counts as no address.
				if (!bundle.getString("other_user_id").equals(c.getId())) {

					String str = person_email.getText().toString();
					if (str != null && !"暂无邮箱".equals(str)) {
						Intent email = new Intent(android.content.Intent.ACTION_SEND);
						email.setType("plain/text");
						String[] emailReciver = new String[] { person_email.getText().toString() };
						email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
						startActivity(Intent.createChooser(email, "请选择邮件"));
					} else {
						Toast.makeText(Membercenter.this, "TA还没有公开邮箱！",Toast.LENGTH_SHORT).show();				
					}

				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {// 处理拍照或相册返回的图片
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored entirely, so no resize or upload happens.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_CAMERA) {
				// 获取相机返回的数据，并转换为Bitmap图片格式
				Bundle extras = data.getExtras();
				// The camera thumbnail is saved to a fixed file, then flows on to the shared
				// resize-and-upload step below.
				bitmap = (Bitmap) extras.get("data");
				File file = new File("/sdcard/image_head.png");
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (requestCode == REQ_CODE_PICTURE) {
				try {
					Uri uri = data.getData();
					Log.e("uri", uri.toString());
					ContentResolver cr = this.getContentResolver();
					try {

						/**
						 * 把图片转换成Bitmap：图片宽或高超过IMAGE_MAX_WIDTH/IMAGE_MAX_HEIGHT时
						 * 按比例采样压缩，避免OOM；否则不压缩
						 */
						double scale = 1.0;
						// Two-pass decode: the first pass reads only outWidth and outHeight, the
						// second decodes pixels with the chosen sample size, so the stream is
						// opened twice.
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// 只读取图片的宽高，不加载图片内容
						opt.inJustDecodeBounds = true;
						InputStream input = cr.openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(input, null, opt);
						input.close();
						Log.e("width+height:", opt.outWidth + "+"
								+ opt.outHeight);
						// Both divisions are integer divisions, so an 800x600 image gives max(6,
						// 8) = 8, while a 150x120 image gives max(1, 1) = 1 and is decoded at full
						// size.
						if (opt.outHeight > IMAGE_MAX_HEIGHT
								|| opt.outWidth > IMAGE_MAX_WIDTH) {
							// 只管宽或者高
							scale = Math.max(opt.outHeight / IMAGE_MAX_HEIGHT,
									opt.outWidth / IMAGE_MAX_WIDTH);
						}
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						// scale stays 1.0 when the image is within both limits, which decodes
						// without subsampling.
						o2.inSampleSize = (int) (scale);
						input = cr.openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(input, null, o2);
						input.close();
					} catch (FileNotFoundException e) {
						Log.e("Exception", e.getMessage());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Both branches meet here: the image is scaled to 100x100 by HaoDialog.resizeImage and
			// written as PNG to BaseApp.getUploadingHeadImgUri(), the path UploadingPicThread
			// reads.
			if (bitmap != null) {
				newBitmap = HaoDialog.resizeImage(bitmap, 100, 100);
				// 文件路径
				File yasuoFile = new File(BaseApp.getUploadingHeadImgUri());
				// BufferedOutputStream对象
				BufferedOutputStream yabos;
				try {
					yabos = new BufferedOutputStream(new FileOutputStream(
							yasuoFile));
					// 将newBitmap压缩
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, yabos);
					Log.e("压缩后图片大小：", "宽：" + bitmap.getWidth() + "高："
							+ bitmap.getHeight());
					yabos.flush();
					yabos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// params is filled before the next line because the local Calendar named c hides
				// the CommonAccount field for the rest of this block.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", c.getId());
				Calendar c = Calendar.getInstance();
				// The name joins year, month plus one (Calendar months start at 0), day, hour,
				// minute and millisecond, with no zero padding or separators.
				String filename = String.valueOf(c.get(Calendar.YEAR))
						+ (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DATE)
						+ c.get(Calendar.HOUR_OF_DAY)
						+ c.get(Calendar.MINUTE) + c.get(Calendar.MILLISECOND)
						+ ".png";
				// The PNG was written synchronously above, so the file exists before the upload
				// thread reads it.
				new UploadingPicThread(filename, params).start();
			}

		}
	}

	private void findView() {
		person_email_layout = (RelativeLayout) findViewById(R.id.person_email_layout);
		// The bundle is read here, before any listener is attached, because those listeners and
		// the branch below depend on it.
		bundle = getIntent().getExtras();
		mycoupon = (RelativeLayout) findViewById(R.id.mycoupon);
		myorder = (RelativeLayout) findViewById(R.id.myorder);
		btn_person_head = (ImageView) findViewById(R.id.btn_person_head);
		member_nick_name = (TextView) findViewById(R.id.member_nick_name);
		sv = (StarView) findViewById(R.id.member_star);
		tv_money = (TextView) findViewById(R.id.balance);// 余额
		tv_degree = (TextView) findViewById(R.id.ranking_class);// 等级
		tv_score = (TextView) findViewById(R.id.person_score);// 积分
		btn_small_person_head = (ImageView) findViewById(R.id.btn_small_person_head);
		ranking_progressBar = (ProgressBar) findViewById(R.id.ranking_progressBar);// 积分进度条
		person_address = (TextView) findViewById(R.id.person_address);// 地址
		person_email = (TextView) findViewById(R.id.person_email);
		member_probar = (ProgressBar) findViewById(R.id.member_probar);
		layout_person_score = (RelativeLayout) findViewById(R.id.layout_person_score);// 积分
		layout_person_attention = (RelativeLayout) findViewById(R.id.layout_person_attention);// 我关注的人
		layout_person_image = (RelativeLayout) findViewById(R.id.layout_person_image);// 我的尚图
		layout_person_fans = (RelativeLayout) findViewById(R.id.layout_person_fans);// 关注我的人
		layout_person_comment = (RelativeLayout) findViewById(R.id.layout_person_comment);// 我的评论
		layout_person_uploading_customer = (RelativeLayout) findViewById(R.id.layout_person_uploading_customer);// 添加商户
		myOrderAndCouponLayout = (LinearLayout) findViewById(R.id.myOrderAndCouponLayout);

		tv_person_image = (TextView) findViewById(R.id.person_image);
		tv_person_comment = (TextView) findViewById(R.id.person_comment);
		tv_person_attention = (TextView) findViewById(R.id.person_attention);
		tv_person_fans = (TextView) findViewById(R.id.person_fans);
		tv_person_uploading_customer = (TextView) findViewById(R.id.person_uploading_customer);
		btn_attention_OrNor = (ImageButton) findViewById(R.id.btn_attention_OrNor);
		balance = (TextView) findViewById(R.id.balance);
		balance_txt = (TextView) findViewById(R.id.balance_txt);
		member_layout_txt_title = (TextView) findViewById(R.id.member_layout_txt_title);
		btn_refresh = (ImageView) findViewById(R.id.btn_refresh);
		btn_edit = (ImageView) findViewById(R.id.btn_member_edit);
		// intent_type 1 shows the cached account at once, then LoadMemberDataThread replaces the
		// values through message 1.
		if (1 == bundle.getInt("intent_type")) {
			money = c.getMoney();
			score = c.getScores();
			degree = c.getDegree();
			rankingDegree = c.getRankingDegree();
			acount = c.getAcount();
			fcount = c.getFcount();
			pcount = c.getPcount();
			rcount = c.getRcount();
			scount = c.getScount();
			address = c.getAddress();
			email = c.getEmail();
			headImgSex = c.getGender();
			nickname = c.getUsername();
			member_nick_name.setText(nickname);
			// At 60 and above, progress is the share of the current level span: with degree 2 and
			// rankingDegree 70 the level start is 2*10*3=60 and the span is 3*20=60, giving
			// (70-60)*100/60 = 16 after integer division; an exact 100 is shown as 0.
			if (rankingDegree >= 60) {
				pregress = (rankingDegree - degree * 10 * (degree + 1)) * 100
						/ ((degree + 1) * 20);
				if (pregress == 100) {
					pregress = 0;
				}
			} else {
				// Below 60 the bar is linear over 0..60, for example rankingDegree 30 gives
				// 30*100/60 = 50.
				pregress = rankingDegree * 100 / 60;
			}
			tv_money.setText("￥" + money);
			tv_score.setText(score);
			tv_degree.setText(degree + "级");
			ranking_progressBar.setProgress(pregress);
			sv.setLevel(degree);
			tv_person_attention.setText(String.valueOf(acount));
			tv_person_fans.setText(String.valueOf(fcount));
			tv_person_image.setText(String.valueOf(pcount));
			tv_person_comment.setText(String.valueOf(rcount));
			tv_person_uploading_customer.setText(String.valueOf(scount));
			member_layout_txt_title.setText("个人中心");
			if ((address != null) && (!"".equals(address))) {
				person_address.setText(address);
			} else {
				person_address.setText("暂无地址");
			}
			if ((email != null) && (!"".equals(email))) {
				person_email.setText(email);
			} else {
				person_email.setText("暂无邮箱");
			}
			if ("M".equals(headImgSex)) {
				btn_small_person_head.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.small_head_male));
			} else {
				btn_small_person_head.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.small_head_female));
			}

			// The own profile hides the follow button and shows balance, orders, coupons and the
			// progress bar that other profiles hide in case 2.
			btn_attention_OrNor.setVisibility(View.GONE);
			myOrderAndCouponLayout.setVisibility(View.VISIBLE);
			balance.setVisibility(View.VISIBLE);
			balance_txt.setVisibility(View.VISIBLE);
			ranking_progressBar.setVisibility(View.VISIBLE);
			member_probar.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.VISIBLE);
			new LoadMemberDataThread().start();

		} else {

			// Another user's profile stays unfilled until message 2 arrives with the server data.
			member_layout_txt_title.setText("TA的资料");
			member_probar.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.GONE);
			new LoadOtherMemberDataThread(c.getId(),
					bundle.getString("other_user_id")).start();

		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume and pause of this screen to MobclickAgent analytics.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the own profile on return only when the BaseApp refresh flag is set; handler
		// cases 0 and 1 clear it again.
		if(c.getId().equals(bundle.getString("other_user_id")) && BaseApp.isMemberIsRefresh()){
			member_probar.setVisibility(View.VISIBLE);
			new LoadMemberDataThread().start();
			Log.e("restart", "restart--------------");	
		}
		
	}

	/**
	 * Created on the main thread with the field initializer, so every message from the worker
	 * threads is handled there. Codes: 0 load failed, 1 own data, 2 other user's data, 3/4 upload
	 * result, 5/6 unfollow, 7/8 follow, 9/10 avatar loaded or missing.
	 */
	private Handler hanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// A missing key throws JSONException partway through, leaving earlier fields
				// updated and later ones unchanged; the view refresh below still runs with that
				// mix.
				if (jsonObject != null) {
					try {
						money = jsonObject.getString("money");
						score = jsonObject.getString("score");
						degree = BaseApp.countLevel(jsonObject
								.getInt("degree"));
						rankingDegree = jsonObject.getInt("degree");
						acount = jsonObject.getInt("acount");
						fcount = jsonObject.getInt("fcount");
						pcount = jsonObject.getInt("pcount");
						rcount = jsonObject.getInt("rcount");
						scount = jsonObject.getInt("scount");
						address = jsonObject.getString("address");
						email = jsonObject.getString("email");
						img = jsonObject.getString("img");
						headImgSex = jsonObject.getString("gender");
						nickname = jsonObject.getString("username");
						// 存储个人基本信息
						c.setRankingDegree(rankingDegree);
						c.setMoney(money);
						c.setScores(score);
						c.setAcount(acount);
						c.setFcount(fcount);
						c.setPcount(pcount);
						c.setRcount(rcount);
						c.setScount(scount);
						c.setAddress(address);
						c.setImg(img);
						c.setGender(headImgSex);
						c.setEmail(email);
						c.setUsername(nickname);
						if (degree != c.getDegree()) {
							c.setDegree(degree);
							sv.setLevel(degree);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Same progress formula as in findView, recomputed from the possibly updated
				// degree and rankingDegree.
				if (rankingDegree >= 60) {
					pregress = (rankingDegree - degree * 10 * (degree + 1))
							* 100 / ((degree + 1) * 20);
					if (pregress == 100) {
						pregress = 0;
					}
				} else {
					pregress = rankingDegree * 100 / 60;
				}
				tv_money.setText("￥" + money);
				tv_score.setText(score);
				tv_degree.setText(degree + "级");
				ranking_progressBar.setProgress(pregress);
				tv_person_attention.setText(String.valueOf(acount));
				tv_person_fans.setText(String.valueOf(fcount));
				tv_person_image.setText(String.valueOf(pcount));
				tv_person_comment.setText(String.valueOf(rcount));
				tv_person_uploading_customer.setText(String.valueOf(scount));
				member_nick_name.setText(nickname);
				if ((address != null) && (!"".equals(address))) {
					person_address.setText(address);
				} else {
					person_address.setText("暂无地址");
				}
				if ((email != null) && (!"".equals(email))) {
					person_email.setText(email);
				} else {
					person_email.setText("暂无邮箱");
				}
				if ("M".equals(headImgSex)) {
					btn_small_person_head
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.small_head_male));
				} else {
					btn_small_person_head.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.small_head_female));
				}
				btn_attention_OrNor.setVisibility(View.GONE);
				myOrderAndCouponLayout.setVisibility(View.VISIBLE);
				balance.setVisibility(View.VISIBLE);
				balance_txt.setVisibility(View.VISIBLE);
				ranking_progressBar.setVisibility(View.VISIBLE);
				member_probar.setVisibility(View.GONE);
				// Clears the refresh flag so onRestart does not reload again until something sets
				// it.
				BaseApp.setMemberIsRefresh(false);
				// A non-empty img URL starts a download that later posts 9 or 10; otherwise the
				// default head is shown at once.
				if ((img != null) && (!"".equals(img))) {
					new LoadImageThead(img).start();
				} else {
					btn_person_head.setImageDrawable(getResources().getDrawable(
							R.drawable.default_head_img));
				}

				break;
			case 0:
				// Shown when the request threw or returned null; the progress bar is hidden and
				// the refresh flag cleared so a later restart does not retry.
				Toast.makeText(Membercenter.this, R.string.nodata,
						Toast.LENGTH_SHORT).show();
				member_probar.setVisibility(View.GONE);
				BaseApp.setMemberIsRefresh(false);
				break;
			case 2:
				if (jsonObject != null) {
					try {
						money = jsonObject.getString("money");
						score = jsonObject.getString("score");
						degree = BaseApp.countLevel(jsonObject
								.getInt("degree"));
						rankingDegree = jsonObject.getInt("degree");
						acount = jsonObject.getInt("acount");
						fcount = jsonObject.getInt("fcount");
						pcount = jsonObject.getInt("pcount");
						rcount = jsonObject.getInt("rcount");
						scount = jsonObject.getInt("scount");
						address = jsonObject.getString("address");
						email = jsonObject.getString("email");
						img = jsonObject.getString("img");
						headImgSex = jsonObject.getString("gender");
						// status is read only in this case, from the other-user response, and it
						// gates the click handlers.
						status = jsonObject.getInt("status");
						nickname = jsonObject.getString("username");
						sv.setLevel(degree);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (rankingDegree >= 60) {
					pregress = (rankingDegree - degree * 10 * (degree + 1))
							* 100 / ((degree + 1) * 20);
					if (pregress == 100) {
						pregress = 0;
					}
				} else {
					pregress = rankingDegree * 100 / 60;
				}
				tv_money.setText("￥" + money);
				tv_score.setText(score);
				tv_degree.setText(degree + "级");
				ranking_progressBar.setProgress(pregress);
				tv_person_attention.setText(String.valueOf(acount));
				tv_person_fans.setText(String.valueOf(fcount));
				tv_person_image.setText(String.valueOf(pcount));
				tv_person_comment.setText(String.valueOf(rcount));
				tv_person_uploading_customer.setText(String.valueOf(scount));
				member_nick_name.setText(nickname);
				if ((address != null) && (!"".equals(address))) {
					person_address.setText(address);
				} else {
					person_address.setText("暂无地址");
				}
				if ((email != null) && (!"".equals(email))) {
					person_email.setText(email);
				} else {
					person_email.setText("暂无邮箱");
				}
				if ("M".equals(headImgSex)) {
					btn_small_person_head
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.small_head_male));
				} else {
					btn_small_person_head.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.small_head_female));
				}
				// Mirrors the follow state into CommonAccount as the strings "1" and "0" and picks
				// the matching button image.
				if (1 == status) {
					btn_attention_OrNor
							.setBackgroundResource(R.drawable.attention_cancel_selector);
					CommonAccount.setStatusType("1");
				} else {
					btn_attention_OrNor
							.setBackgroundResource(R.drawable.attention_selector);
					CommonAccount.setStatusType("0");
				}
				// Opening one's own id through the other-user path still hides the follow button.
				if (bundle.getString("other_user_id").equals(c.getId())) {
					btn_attention_OrNor.setVisibility(View.GONE);
				} else {
					btn_attention_OrNor.setVisibility(View.VISIBLE);
				}
				// Private data such as balance, orders and coupons are hidden for other users.
				myOrderAndCouponLayout.setVisibility(View.GONE);
				balance.setVisibility(View.GONE);
				balance_txt.setVisibility(View.GONE);
				ranking_progressBar.setVisibility(View.GONE);
				member_probar.setVisibility(View.GONE);

				if ((img != null) && (!"".equals(img))) {
					new LoadImageThead(img).start();
				} else {
					btn_person_head.setImageDrawable(getResources().getDrawable(
							R.drawable.default_head_img));
				}

				break;
			case 3:
				// Shows the resized bitmap that was uploaded, without reloading it from the
				// server.
				btn_person_head.setImageBitmap(newBitmap);
				Toast.makeText(Membercenter.this,
						R.string.member_uploadimg_success, Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(Membercenter.this,
						R.string.member_uploading_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				btn_attention_OrNor
						.setBackgroundResource(R.drawable.attention_selector);
				CommonAccount.setStatusType("0");
				// Unfollow success lowers the fans count on screen locally, and case 7 raises it,
				// without a new profile load; status flips so the next click sends the opposite
				// request.
				fcount--;
				tv_person_fans.setText(String.valueOf(fcount));
				status = 0;
				member_probar.setVisibility(View.GONE);
				break;
			case 6:
				member_probar.setVisibility(View.GONE);
				break;
			case 7:
				CommonAccount.setStatusType("1");
				btn_attention_OrNor
						.setBackgroundResource(R.drawable.attention_cancel_selector);
				fcount++;
				tv_person_fans.setText(String.valueOf(fcount));
				status = 1;
				member_probar.setVisibility(View.GONE);
				break;
			case 8:
				member_probar.setVisibility(View.GONE);
				break;
			case 9:
				// Assumes the loader returned a BitmapDrawable; headDrableImg was set before this
				// message was posted.
				BitmapDrawable bd = (BitmapDrawable) headDrableImg;
				btn_person_head.setImageBitmap(bd.getBitmap());
				break;
			case 10:
				btn_person_head.setImageDrawable(getResources().getDrawable(
						R.drawable.default_head_img));
				break;
			}
		}
	};

	/**
	 * Posts only the signed-in user_id and reports message 1 on a non-null JSON result, else 0,
	 * including on any exception.
	 */
	class LoadMemberDataThread extends Thread {
		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_id", c.getId());

			// The local Communicate named c hides the CommonAccount field, which is why user_id is
			// read into the map before this line.
			Communicate c = new HttpComm();
			try {
				jsonObject = c.httpPosttoJson(
						"http://www2.memberhub.example/wap/include/Personcenter.php", map);
				if (jsonObject != null) {
					hanlder.sendEmptyMessage(1);
				} else {
					hanlder.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				hanlder.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Sends both the viewer's id and the viewed id, so the response can include status; success
	 * posts message 2.
	 */
	class LoadOtherMemberDataThread extends Thread {
		private String user_id, other_user_id;

		public LoadOtherMemberDataThread(String userId, String otherUserId) {
			this.user_id = userId;
			this.other_user_id = otherUserId;
		}

		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_id", user_id);
			map.put("other_id", other_user_id);
			Communicate c = new HttpComm();
			try {
				jsonObject = c.httpPosttoJson(
						"http://www2.memberhub.example/wap/include/Personcenter.php", map);
				if (jsonObject != null) {
					hanlder.sendEmptyMessage(2);
				} else {
					hanlder.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				hanlder.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Both branches send the same request with the same ids; type only selects which pair of
	 * message codes is posted.
	 */
	class AttentionOrCancelThread extends Thread {
		private String type;

		public AttentionOrCancelThread(String type) {
			this.type = type;
		}

		public void run() {
			if ("cancel_attention".equals(type)) {
				try {
					String result = Method
							.getInstance()
							.AttentionOrCancel(
									c.getId(),
									bundle.getString("other_user_id"),
									"http://www2.memberhub.example/wap/include/Attention.php");
					// Only the exact string "1" counts as success; any other result or an
					// exception posts the failure code, which just hides the progress bar.
					if ("1".equals(result)) {
						hanlder.sendEmptyMessage(5);
					} else {
						hanlder.sendEmptyMessage(6);
					}
				} catch (Exception e) {
					hanlder.sendEmptyMessage(6);
				}
			} else {
				try {
					String result = Method
							.getInstance()
							.AttentionOrCancel(
									c.getId(),
									bundle.getString("other_user_id"),
									"http://www2.memberhub.example/wap/include/Attention.php");
					if ("1".equals(result)) {
						hanlder.sendEmptyMessage(7);
					} else {
						hanlder.sendEmptyMessage(8);
					}
				} catch (Exception e) {
					hanlder.sendEmptyMessage(8);
				}
			}

		}
	}

	class LoadImageThead extends Thread {
		private String imageUri;

		public LoadImageThead(String imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		public void run() {
			// Download errors are swallowed, so any failure ends as a null drawable and the
			// default head image (message 10).
			Drawable d = null;
			try {
				d = AsyncImageLoader.loadImageFromUrl(imageUri);
			} catch (Exception e) {
			}
			// The field is assigned before posting so the handler reads this drawable when it
			// handles message 9.
			headDrableImg = d;
			if (d != null) {
				hanlder.sendEmptyMessage(9);
			} else {
				hanlder.sendEmptyMessage(10);
			}
		}

	}

	private class UploadingPicThread extends Thread {
		private String fileName;
		private Map<String, String> params;

		public UploadingPicThread(String fileName, Map<String, String> map) {

			this.fileName = fileName;
			this.params = map;
		}

		@Override
		public void run() {
			String result = null;
			try {
				// Uploads the PNG at BaseApp.getUploadingHeadImgUri() under fileName, with the
				// user_id form parameter.
				result = Method.getInstance().upLoadPic(fileName, params,
						BaseApp.getUploadingHeadImgUri(),
						"https://www2.memberhub.example/wap/include/UpAvatar.php");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				String resultMessage = "";
				try {
					// Success requires a JSON body whose message field is "1"; a null result, bad
					// JSON or a missing field all post message 4.
					JSONObject js = new JSONObject(result);
					resultMessage = js.getString("message");
				} catch (Exception e) {

				}

				if ("1".equals(resultMessage)) {
					hanlder.sendEmptyMessage(3);
				} else {
					hanlder.sendEmptyMessage(4);
				}
			} else {
				hanlder.sendEmptyMessage(4);
			}
		}
	}

}

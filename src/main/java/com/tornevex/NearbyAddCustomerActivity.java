/*
 * Registers a new nearby merchant or uploads a picture for an existing one, depending on the
 * "intentType" extra. On creation the screen launches either the camera or a gallery picker,
 * chosen by the "uploading_pic_type" extra. onActivityResult scales the returned image and writes
 * two PNG files: the output of BaseApp.MakeWaterPicture and createBitmap goes to
 * BaseApp.getUploadingUri(), and the plain scaled bitmap goes to
 * BaseApp.getUploadingUnWaterPicUri(). The button then either checks the typed name with the
 * server and moves on to NearbyAddDetail, or starts UploadingPicThread, which posts the first
 * file, reports back through myHandler and shares both files. Both paths read files that
 * onActivityResult must have written first, and cancelling the picker closes the screen.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Communicate;
import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.util.Log;
import com.manager.CommonAccount;
import com.umeng.api.sns.UMSnsService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyAddCustomerActivity extends Activity{
	private ImageView camera_img;  
	private EditText customer_name;
	private Bitmap bitmap; 
	private LinearLayout add_customer_latlong_layout;
	private TextView customer_latlong;
	private TextView add_customer_title;
	private Button btn_goon;
	private String intentType;
	private Bundle bundle;
	private ProgressBar uploading_pic_gpbar;
	/**
	 * Values of intentType. setViews shows the add-merchant layout only for "1". The click handler
	 * sends "0" to the upload path and every other value to the name check.
	 */
	private final String ADDCUSTOMER = "1";
	private final String UP_PIC = "0";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera result from a gallery result.
	 */
	private final int REQ_CODE_CAMERA = 1;
	private final int REQ_CODE_PICTURE = 0;
	/**
	 * Target box for the picked image, used both to choose the decode subsampling factor and as
	 * the resize target in onActivityResult.
	 */
	private int IMAGE_MAX_WIDTH = 400;
	private int IMAGE_MAX_HEIGHT = 300;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_add_customer);
		// getExtras() is read with no null check, so the launching intent must carry extras,
		// including intentType.
		bundle = this.getIntent().getExtras();
		intentType = bundle.getString("intentType");
		
		setViews();
		setOnListener();
		
	}
	private void setViews(){
		camera_img = (ImageView)findViewById(R.id.camera_img);
		customer_name = (EditText)findViewById(R.id.customer_address);
		customer_latlong = (TextView)findViewById(R.id.customer_latlong);
		add_customer_title = (TextView)findViewById(R.id.add_customer_title);
		add_customer_latlong_layout = (LinearLayout)findViewById(R.id.add_customer_latlong_layout);
		btn_goon = (Button)findViewById(R.id.btn_goon);
		uploading_pic_gpbar = (ProgressBar)findViewById(R.id.uploading_pic_pgbar);
		if(ADDCUSTOMER.equals(intentType)){
			add_customer_title.setText("添加商户");
			add_customer_latlong_layout.setVisibility(LinearLayout.VISIBLE);
			btn_goon.setText("继    续");
		}else{
			add_customer_title.setText("上传图片");
			add_customer_latlong_layout.setVisibility(LinearLayout.GONE);
			btn_goon.setText("上    传");
			// In upload mode the name comes from the extras and cannot be edited. The same extra
			// is also passed as the share title.
			customer_name.setText(bundle.getString("customerName"));
			customer_name.setFocusable(false);
			
		}
		// The image request is fired straight from onCreate, so the screen always starts by
		// obtaining a picture. The result arrives in onActivityResult.
		String uploading_pic_type = bundle.getString("uploading_pic_type");
		if("1".equals(uploading_pic_type)){
			// 照相获取图片
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(i, REQ_CODE_CAMERA);
		}else{
			// 相册中获取图片
	        Intent intent = new Intent();  
	        //开启Pictures画面Type设定为image  
	        intent.setType("image/*"); 
	        intent.addCategory(Intent.CATEGORY_OPENABLE);  
	        //使用Intent.ACTION_GET_CONTENT这个Action  
	        intent.setAction(Intent.ACTION_GET_CONTENT);   
	        //取得相片后返回本画面  
	    	startActivityForResult(intent, REQ_CODE_PICTURE);
		}
	}
	private void setOnListener(){
		btn_goon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//上传图片
				if(UP_PIC.equals(intentType)){
					try{	
						Map<String, String> params = new HashMap<String, String>();  
						params.put("user_id", CommonAccount.getInstance().getId());
						params.put("partner_id", bundle.getString("partner_id"));
						System.out.println("商户id是"+bundle.getString("partner_id"));
						Calendar c = Calendar.getInstance();// 产生时间戳
						// Concatenates year, month+1 (Calendar months start at 0), day, hour,
						// minute and millisecond as unpadded decimals, then appends ".png".
						// Seconds are not included.
						String filename = String.valueOf(c.get(Calendar.YEAR))
				                	+ (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH)
				               		+ c.get(Calendar.HOUR_OF_DAY)
				                	+ c.get(Calendar.MINUTE) + c.get(Calendar.MILLISECOND) + ".png";
						// The progress bar shown here is hidden again by myHandler once the thread
						// reports a result.
						uploading_pic_gpbar.setVisibility(ProgressBar.VISIBLE);
						btn_goon.setFocusable(false);
						// The thread uploads the file that onActivityResult wrote at
						// BaseApp.getUploadingUri(). filename is passed alongside that file.
						new UploadingPicThread(filename, params,bundle.getString("customerName")).start();
					}catch(Exception e){
					}
				}else{
					// 判断商户名是否可用
					if(!TextUtils.isEmpty(customer_name.getText().toString())){
						// Declared final so the anonymous thread below can read it.
						final HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", customer_name.getText().toString());
						map.put("city_id", BaseApp.getUsed_nearby_cityid());
						System.out.println(BaseApp.area_id);
						// 在后台线程判断，结果回到界面线程处理
						new Thread() {
							public void run() {
								// Defaults for the reply. If the post throws, mes becomes the
								// timeout text. If a JSON field is missing, the remaining defaults
								// stay, and any status other than "1" leads to the toast.
								String mes = "异常情况请稍后再试";	
								String status = "0";
								Communicate c = new HttpComm();
								JSONObject jsonObject = null;		
								try {
									jsonObject = c.httpPosttoJson("http://www2.shop-portal.example/wap/include/PartnerJudge.php", map);
								} catch (Exception e) {
									mes = "连接超时请稍后再试";
									e.printStackTrace();
								}
								if(jsonObject!=null){
									try {
										mes = jsonObject.getString("message");
										status = jsonObject.getString("status");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Copied into finals so the UI-thread runnable can capture them.
								// Views are touched only inside runOnUiThread.
								final String message = mes, state = status;
								runOnUiThread(new Runnable() {
									public void run() {
										// A status of "1" means the name can be used: the saved
										// picture path and the name are handed to NearbyAddDetail
										// and this screen closes. Any other status shows the
										// server message and keeps the screen open.
										if(state.equals("1")){
											Bundle b=new Bundle();
											b.putString("filepath", BaseApp.getUploadingUri());
											b.putString("shopname", customer_name.getText().toString());							
											Intent i=new Intent(NearbyAddCustomerActivity.this,NearbyAddDetail.class);
											i.putExtras(b);
											NearbyAddCustomerActivity.this.startActivity(i);
											NearbyAddCustomerActivity.this.finish();
										}
										else
											Toast.makeText(NearbyAddCustomerActivity.this, message, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.start();
					}else{
						Toast.makeText(NearbyAddCustomerActivity.this, "请填写商户名称", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	/**
	 * Background worker for upload mode. It posts the picture, reports the outcome to myHandler,
	 * then shares images to each authorized social service.
	 */
	class UploadingPicThread extends Thread{
		private Map<String, String> params;
		private String fileName;
		private String title;
		public UploadingPicThread(String fileName,Map<String, String> map,String title){
			this.fileName = fileName;
			this.params = map;
			this.title = title;
		}
		@Override
		public void run() {
			String result = null;
			try {
				result = Method.getInstance().upLoadPic(fileName, params, BaseApp.getUploadingUri(),"http://dp.shop-portal.example/pic_upload.php");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result (from an exception or a null return) sends message 3, which keeps the
			// screen open. A trimmed "1" sends 1 and anything else sends 2; both of these close
			// the screen.
			if (result != null) {
				//返回值为1，说明成功了！
				if("1".equals(result.trim())){
					myHandler.sendEmptyMessage(1);
				} else {
					myHandler.sendEmptyMessage(2);
				}
			} else {
				myHandler.sendEmptyMessage(3);
			}
			// Sharing starts only after the result has been posted, so the activity may already be
			// finishing while this block still uses it as a context.
			try {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(new File(BaseApp.getUploadingUri()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Re-reads the uploaded file and re-encodes it as PNG bytes for the share calls,
				// recycling the bitmap once the bytes are taken. The whole block sits under one
				// catch, so an exception at any step skips every share after it.
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				if(fis != null) fis.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();               
				bmp.compress(Bitmap.CompressFormat.PNG,100,stream);
				byte[] picture = stream.toByteArray(); 
				if(bmp != null && !bmp.isRecycled()){
					bmp.recycle();
					bmp = null;
				}
				// Each service is posted to only when UMSnsService reports it as authorized. RENR
				// and TENC receive the bytes of the getUploadingUri() file.
				if(UMSnsService.isAuthorized(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.RENR)){
					HashMap<String, String> shareParams = new HashMap<String, String>();
					shareParams.put("rr", "");
					shareParams.put("url", "http://www2.shop-portal.example/3g/client.php");
					shareParams.put("title", title);
					UMSnsService.update(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.RENR,
							shareParams, UMSnsService.getDefaultMsg(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.RENR),picture);
				}
				if(UMSnsService.isAuthorized(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.TENC)){
					HashMap<String, String> shareParams = new HashMap<String, String>();
					shareParams.put("tencent", "");
					shareParams.put("url", "http://www2.shop-portal.example/3g/client.php");
					shareParams.put("title", title);
					UMSnsService.update(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.TENC,
							shareParams, UMSnsService.getDefaultMsg(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.TENC),picture);
				}
				
				// 新浪分享不带水印
				FileInputStream unwaterFis = null;
				// Sina receives the second file instead, which holds newBitmap from
				// onActivityResult before the MakeWaterPicture and createBitmap step.
				try {
					unwaterFis = new FileInputStream(new File(BaseApp.getUploadingUnWaterPicUri()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				Bitmap unwaterBmp = BitmapFactory.decodeStream(unwaterFis);
				if(unwaterFis != null) unwaterFis.close();
				ByteArrayOutputStream unwaterStream = new ByteArrayOutputStream();               
				unwaterBmp.compress(Bitmap.CompressFormat.PNG,100,unwaterStream);
				byte[] unwaterPicture = unwaterStream.toByteArray(); 
				if(unwaterBmp != null && !unwaterBmp.isRecycled()){
					unwaterBmp.recycle();
					unwaterBmp = null;
				}
				if(UMSnsService.isAuthorized(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.SINA)){
					HashMap<String, String> shareParams = new HashMap<String, String>();
					shareParams.put("sina", "");
					shareParams.put("url", "http://www2.shop-portal.example/3g/client.php");
					shareParams.put("title", title);
					UMSnsService.update(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.SINA,
							shareParams, UMSnsService.getDefaultMsg(NearbyAddCustomerActivity.this, UMSnsService.SHARE_TO.SINA),unwaterPicture);
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// RESULT_OK processes the image, RESULT_CANCELED closes the screen because nothing can
		// proceed without a picture, and any other code is ignored.
		if (resultCode == RESULT_OK){
            if (requestCode == REQ_CODE_CAMERA){//调用相机拍照
           	 	// When no output file is requested, ACTION_IMAGE_CAPTURE returns a small bitmap in
           	 	// the "data" extra, and that bitmap is used directly.
           	 	Bundle extras = data.getExtras(); 
				bitmap = (Bitmap) extras.get("data");
            } else if (requestCode == REQ_CODE_PICTURE){//取出相片回传之值，并加以处理
                try{  
                	Uri uri = data.getData();
                	Log.e("uri", uri.toString());
                	ContentResolver cr = this.getContentResolver();   
                	try {
            			BitmapFactory.Options options = new BitmapFactory.Options();
            			/**inJustDecodeBounds设为true,则bitmap为null,但可以得到decode的实际大小**/
            			options.inJustDecodeBounds = true;
            			// First pass: with inJustDecodeBounds set, only outWidth and outHeight are
            			// filled in. The returned null is replaced by the second decode.
            			InputStream firstStream = cr.openInputStream(uri);
            			bitmap = BitmapFactory.decodeStream(firstStream, null, options);
            			
            			/**计算缩放比例**/
            			double scale = 1;
            			Log.e("width+height:", options.outWidth+"+"+options.outHeight);
            			if (options.outHeight > IMAGE_MAX_HEIGHT||options.outWidth > IMAGE_MAX_WIDTH) {
            				// Each axis uses integer division and the larger ratio wins. For
            				// example, 1600x1200 gives 1200/300=4 and 1600/400=4, so inSampleSize
            				// is 4. A 500x350 image gives 1 and 1, so it is decoded at full size.
            				scale = Math.max(options.outHeight/IMAGE_MAX_HEIGHT, options.outWidth/IMAGE_MAX_WIDTH);
            			}
            			
            			/**inJustDecodeBounds设为false,则bitmap为非空**/
            			options = new BitmapFactory.Options();
            			/**缩放比例**/
            			options.inSampleSize = (int) scale;
            			// A fresh stream is needed because the bounds pass has already consumed
            			// the first one.
            			InputStream secondStream = cr.openInputStream(uri);//这里一定要重新生成一个inputstream!
            			
            			bitmap = BitmapFactory.decodeStream(secondStream, null, options);
            			Log.e("width+height+scale:", options.outWidth+"+"+options.outHeight+"+"+scale);
            		} catch (FileNotFoundException e) {
            			Log.e("Exception", e.getMessage());
            		}
                	
                }catch(Exception e){  
                    e.printStackTrace();  
                }  
            }
             
            // Skipped when no bitmap was obtained, in which case neither file is rewritten.
            if(bitmap!=null)
	        {
            	// Landscape images are resized straight to 400x300. Portrait images keep their
            	// aspect ratio at height 300: a 300x400 bitmap gives 300*300/400 = 225, so it
            	// becomes 225x300.
            	Bitmap newBitmap;
            	//如果横屏拍的
            	if(bitmap.getWidth()>bitmap.getHeight()){
            		newBitmap = HaoDialog.resizeImage(bitmap, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT);
            	}
            	//如果竖屏拍的
            	else{
            		//要的高度/图片的高度=获得的宽度/图片的宽度
            		int scaledWidth = bitmap.getWidth() * IMAGE_MAX_HEIGHT / bitmap.getHeight();
            		newBitmap = HaoDialog.resizeImage(bitmap, scaledWidth,IMAGE_MAX_HEIGHT);
            	}
            	// Label used when no account is logged in; it is passed to MakeWaterPicture.
            	String username = "网友";
            	if(CommonAccount.getInstance().isStatus()){
            		username = CommonAccount.getInstance().getUsername();
            	}
            	Bitmap photo = BaseApp.MakeWaterPicture(newBitmap, username);
            	Bitmap waterPicture = BaseApp.createBitmap(newBitmap, photo);
            	// Overwrites the file that both UploadingPicThread and NearbyAddDetail read, as
            	// PNG at quality 100.
            	File yasuoFile = new File(BaseApp.getUploadingUri());
       	        BufferedOutputStream yabos = null;
       	        try {
					yabos = new BufferedOutputStream(new FileOutputStream(yasuoFile));
					waterPicture.compress(Bitmap.CompressFormat.PNG, 100, yabos);
	        		Log.e("压缩后图片大小：", "宽："+bitmap.getWidth()+"高："+bitmap.getHeight());
					yabos.flush();
	   	            yabos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				Log.e("图片大小：", "宽："+waterPicture.getWidth()+"高："+waterPicture.getHeight());
				
				//没流水印的图片上传分享
				File yasuoUnWaterFile = new File(BaseApp.getUploadingUnWaterPicUri());
       	        // Second copy, made from newBitmap without the MakeWaterPicture/createBitmap step.
       	        // It is read later only for the Sina share.
       	        BufferedOutputStream yabos2 = null;
       	        try {
					yabos2 = new BufferedOutputStream(new FileOutputStream(yasuoUnWaterFile));
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, yabos2);
					yabos2.flush();
	   	            yabos2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	camera_img.setImageBitmap(waterPicture);
            }
            // The stored value is longitude,latitude and is shown swapped, so "116.4,39.9"
            // displays as "39.9,116.4". The string must contain a comma, or index 1 does not
            // exist. This step runs even when no bitmap was obtained.
            String latStr[] = BaseApp.getLatlong().split(",");//经纬度的保存是 经度+","+纬度
            customer_latlong.setText(latStr[1]+","+latStr[0]);
     	}else if(resultCode==RESULT_CANCELED){
     		this.finish();
     	}

	}
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views. The
	 * upload thread posts its outcome here.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Toast.makeText(NearbyAddCustomerActivity.this, "上传图片成功", Toast.LENGTH_SHORT).show();
				uploading_pic_gpbar.setVisibility(ProgressBar.GONE);
				btn_goon.setFocusable(true);
				finish();
				break;
			case 2:
				Toast.makeText(NearbyAddCustomerActivity.this, "很抱歉上传图片失败请稍后再试！", Toast.LENGTH_SHORT).show();
				uploading_pic_gpbar.setVisibility(ProgressBar.GONE);
				btn_goon.setFocusable(true);
				finish();
				break;
			case 3:
				// Unlike codes 1 and 2, this case does not finish, so the user can press the
				// button again to retry.
				uploading_pic_gpbar.setVisibility(ProgressBar.GONE);
				btn_goon.setFocusable(true);
				Toast.makeText(NearbyAddCustomerActivity.this, "很抱歉上传图片失败请稍后再试！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Back opens a confirmation dialog: "舍弃" finishes the screen and "取消" leaves it open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			openGaveInDialog();
			break;
		}
		return false;
	}
	private void openGaveInDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.exit);
		builder.setMessage("确实要舍弃此次操作吗？");
		builder.setTitle("放弃？");
		builder.setPositiveButton("舍   弃", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NearbyAddCustomerActivity.this.finish();
			}
		});
		builder.setNegativeButton("取   消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}

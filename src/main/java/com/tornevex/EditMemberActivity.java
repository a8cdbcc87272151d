/*
 * Lets a member edit their profile fields and upload a new avatar. onCreate binds the views, fills
 * them from the launching intent's extras and installs the listeners. The save button sends
 * gender, nickname and email on a worker thread. A camera or gallery result is decoded, shrunk,
 * written to a file and uploaded on a second worker thread. Both threads report back through one
 * Handler by message code (0 and 1 for the avatar, 2 and 3 for the profile), which shows toasts on
 * the main thread and sets BaseApp's member refresh flag before finishing.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.util.Log;
import com.manager.CommonAccount;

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

/**修改个人信息
 */
public class EditMemberActivity extends Activity {
	private ImageView btn_backTo;                          // 返回按钮
	private ImageView btn_save;							   // 保存按钮
	private ImageView btn_person_head;                     // 个人头像
	private EditText edit_nickname;						   // 昵称
	private EditText edit_email;							   // 邮箱
	private RadioButton member_male;					      //男       
	private RadioButton member_female;					  //女
	private RadioGroup  member_sex_group;				  //性别组
	private RelativeLayout edit_member_layout;		       //拍照，图库上传头像
	/**
	 * True means male. It starts true, is set from the "sex" extra in setDatas and then follows
	 * the radio group; the save button turns it into "M" or "F".
	 */
	private boolean sexType=true;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera result from a gallery pick.
	 */
	private final int REQ_CODE_CAMERA=1;				  // 拍照
	private final int REQ_CODE_PICTURE=0;				  //     从图库里选择
	private ProgressBar edit_personinfo_bar;             // 风火轮
	private Bitmap bitmap;							      //上传头像原照
	private Bitmap newBitmap;							// 上传压缩后图片
	private AsyncImageLoader asyncImageLoader;
	private Bundle bundle;              
	/**
	 * Bounds used only to pick the gallery decode sample size; the final resize passes 100 by 100
	 * directly rather than reading these fields.
	 */
	private int IMAGE_MAX_WIDTH=100;	               // 图片上传  宽
	private int IMAGE_MAX_HEIGHT=100;                  // 图片上传  高
	/**
	 * Written by SavePersonInfoThread from the server's "msg" and "status" fields and read by the
	 * Handler after message 2, so they must be set before that message is sent.
	 */
	private String save_result_toast="";              // 保存结果说明
	private String save_result_status="";             // 保存结果 状态
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_member);
		// setDatas reads the bundle and views that setViews assigns, and the listeners use them
		// too, so the three calls must stay in this order.
		setViews();
		setDatas();
		setOnListener();
	}
	
	private void setViews(){
		btn_backTo = (ImageView)findViewById(R.id.btn_backTo);
		btn_person_head = (ImageView)findViewById(R.id.btn_person_head);
		btn_save=(ImageView)findViewById(R.id.btn_save);
		edit_email=(EditText)findViewById(R.id.edit_email);
		edit_nickname=(EditText)findViewById(R.id.edit_nickname);
		edit_member_layout = (RelativeLayout)findViewById(R.id.edit_member_layout);
		member_female=(RadioButton)findViewById(R.id.member_female);
		member_male=(RadioButton)findViewById(R.id.member_male);
		member_sex_group=(RadioGroup)findViewById(R.id.member_sex_group);
		edit_personinfo_bar=(ProgressBar)findViewById(R.id.edit_personinfo_bar);
		asyncImageLoader=new AsyncImageLoader();
		bundle = this.getIntent().getExtras();
	}
	
	private void setDatas(){
		// Any value other than "M", null included, checks the female button and clears sexType.
		String sex=bundle.getString("sex");
		if ("M".equals(sex)) {
			member_male.setChecked(true);
		}else {
			member_female.setChecked(true);
			sexType=false;
		}
		edit_email.setText(bundle.getString("email"));
		// An email that already exists is made non-focusable so it cannot be typed over, and its
		// click listener then shows a toast instead; only an empty email stays editable.
		if (bundle.getString("email")==null||"".equals(bundle.getString("email"))) {
			edit_email.setFocusable(true);
		}else {
			edit_email.setFocusable(false);
		}
		edit_nickname.setText(bundle.getString("nickname"));
		String headImg=bundle.getString("image");
        if (headImg!=null&&!"".equals(headImg)) {
        	// A non-null return is a cached drawable shown at once; otherwise AsyncImageCallback
        	// sets the image when loading ends.
        	Drawable cacheImage = asyncImageLoader.loadDrawable(headImg, new AsyncImageCallback());
    		if (cacheImage != null) {
    			btn_person_head.setImageDrawable(cacheImage);
    		} 
		}else {
			btn_person_head.setImageResource(R.drawable.default_head_listview_img);
		}
	}
	
	/**
	 * Falls back to the default head image when loading yields no drawable.
	 */
	private class AsyncImageCallback implements AsyncImageLoader.ImageCallback {
		@Override
		public void imageLoaded(Drawable imageDrawable, String imageUrl) {
			if (imageDrawable != null) {
				btn_person_head.setImageDrawable(imageDrawable);
			} else {
				btn_person_head.setImageResource(R.drawable.default_head_listview_img);
			}
		}
	}	
	
	private void setOnListener(){
		btn_backTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving without saving clears the refresh flag so the calling screen does not
				// reload the member data.
				BaseApp.setMemberIsRefresh(false);
				finish();
			}
		});
		//性别选择
		member_sex_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==member_female.getId()) {
					member_female.setChecked(true);
					sexType=false;
				}else if (checkedId==member_male.getId()) {
					member_male.setChecked(true);
					sexType=true;
				}
			}
		});
		edit_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// An empty field is still editable, so the click passes silently; a filled, locked
				// field gets a toast explaining why it cannot be changed.
				if (edit_email.getText()==null||"".equals(edit_email.getText().toString())) {
					return;
				}else {
					Toast.makeText(EditMemberActivity.this, R.string.edit_email_toast, Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner stays visible until the Handler gets message 2 or 3. The map sends
				// the user_id extra unchanged, gender as "M" or "F", and blank strings for null
				// text.
				edit_personinfo_bar.setVisibility(View.VISIBLE);
				HashMap<String, String> hashMap=new HashMap<String, String>();
				hashMap.put("user_id",bundle.getString("user_id"));
				hashMap.put("gender", sexType?"M":"F");
				hashMap.put("username", edit_nickname.getText()==null?"":edit_nickname.getText().toString());
				hashMap.put("email", edit_email.getText()==null?"":edit_email.getText().toString());
				(new SavePersonInfoThread(hashMap)).start();
			}
		});
		edit_member_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditMemberActivity.this);
				builder.setTitle("上传头像");
				builder.setItems(R.array.update_user_icon, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 of the update_user_icon array opens the camera and item 1
								// opens any app that returns an image; the chosen request code
								// decides the branch in onActivityResult.
								switch (which) {
								case 0:                     // 拍照
									Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(intent_camera, REQ_CODE_CAMERA);
									dialog.dismiss();
									break;
								case 1:                     // 从图库选取
									Intent intent_gallery = new Intent();
									intent_gallery.setType("image/*");
									intent_gallery.addCategory(Intent.CATEGORY_OPENABLE);
									intent_gallery.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intent_gallery, REQ_CODE_PICTURE);
									dialog.dismiss();
									break;
								default:
									break;
								}
							}
						}).create().show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, cancel too, does nothing and leaves this screen open.
		if (resultCode==RESULT_OK) {
			if (requestCode==REQ_CODE_CAMERA) {                    //拍照
	            // Without an output location set on the intent, the camera returns only a small
	            // bitmap under the "data" extra.
	            Bundle bundle = data.getExtras();  
	            bitmap = (Bitmap) bundle.get("data");//获取相机返回的数据，并转换为Bitmap图片格式  
	            //将图片信息保存到SD卡
	            File myCaptureFile=new File("/sdcard/image_head.png");
	            try {
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(myCaptureFile));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					Log.e("图片大小：", "宽："+bitmap.getWidth()+"高："+bitmap.getHeight());
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
			else  if (requestCode==REQ_CODE_PICTURE) {
			try {    
			    Uri uri = data.getData();  
			    Log.e("uri", uri.toString());  
			    ContentResolver cr = this.getContentResolver();  
			    try { 
			        BitmapFactory.Options options = new BitmapFactory.Options();  
			        /**
			         * 最关键在此，把options.inJustDecodeBounds = true;
			         * 这里再decodeStream()，返回的bitmap为空
			         * ，但此时调用options.outHeight时，已经包含了图片的高了
			         */
			        options.inJustDecodeBounds = true;  
			        // This is the bounds pass, which fills only outWidth and outHeight. The stream
			        // is closed and a second one is opened for the real decode.
			        InputStream is = cr.openInputStream(uri);
			        bitmap = BitmapFactory.decodeStream(is,null, options); 
			        is.close();
			        //获取原图长度，判断按多高的倍数去压缩
			        double scale = 1.0;
			        Log.e("width+height:", options.outWidth+"+"+options.outHeight);
			        
			        if (options.outHeight > IMAGE_MAX_HEIGHT || options.outWidth> IMAGE_MAX_WIDTH) {  
			        	// Integer division applies here: a 450 by 300 image gives max(4, 3) = 4,
			        	// while images within 100 by 100 keep scale 1.
			        	scale=Math.max(options.outHeight/IMAGE_MAX_HEIGHT, options.outWidth/IMAGE_MAX_WIDTH);
			        }  
			  
			        //得到返回的bitmap
			        BitmapFactory.Options newOpts = new BitmapFactory.Options();  
			        // A sample size of 4 decodes about a quarter of each side, roughly 112 by 75
			        // for the example above; the decoder may round the value down to a power of
			        // two.
			        newOpts.inSampleSize = (int) scale;  
			        InputStream is2 = cr.openInputStream(uri); 
			        bitmap = BitmapFactory.decodeStream(is2, null, newOpts);  
			        is2.close();
			        Log.e("width+height+scale:", newOpts.outWidth+"+"+newOpts.outHeight+"+"+scale);
			    }
			    catch (FileNotFoundException e ) {  
			        Log.e("Exception", e.getMessage());  
			    }  
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
			// Runs for either request code once bitmap is set. The resized copy, not the original,
			// is written to the upload path and is later shown on success.
			if (bitmap!=null) {
				/**保存图片到用户临时SD卡 
			    */  
				newBitmap=HaoDialog.resizeImage(bitmap, 100, 100);    //压缩后图片操作 
			    File myCaptureFile=new File(BaseApp.getUploadingHeadImgUri());
			    try {
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(myCaptureFile));
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					Log.e("压缩后图片大小：", "宽："+bitmap.getWidth()+"高："+bitmap.getHeight());
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    Log.e("图片大小：", "宽："+newBitmap.getWidth()+"高："+newBitmap.getHeight());
			    Map<String,String> params=new HashMap<String, String>();
			    // The avatar upload uses the id from CommonAccount, while the profile save uses
			    // the user_id extra.
			    params.put("user_id", CommonAccount.getInstance().getId());
			    // The name joins year, month plus one (Calendar months start at zero), day, hour,
			    // minute and millisecond as decimal digits with no separators or padding.
			    Calendar calendar=Calendar.getInstance();
			    //文件名由当前时间组成
			    String fileName=String.valueOf(calendar.get(Calendar.YEAR))
			    		+String.valueOf(calendar.get(Calendar.MONTH)+1)
			    		+String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))
			    		+String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))
			    		+String.valueOf(calendar.get(Calendar.MINUTE))
			    		+String.valueOf(calendar.get(Calendar.MILLISECOND))
			    		+".png";
			    (new UploadingPicThread(fileName,params)).start();
			}
		}
	}
	
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // super runs first so the default back handling still happens; the method then reports
		 // the back key as handled whatever super returned.
		 boolean superHandled = super.onKeyDown(keyCode, event);
	        boolean handled = true;
	        switch (keyCode){
	            case KeyEvent.KEYCODE_BACK:
	            	BaseApp.setMemberIsRefresh(false);
	                break;
	            default:
	                handled = superHandled;
	                break;
	        }
	        return handled;
	}
	
	
	/**
	 * Runs the profile save off the main thread. A null result, including one caused by a thrown
	 * exception, sends 3. Any non-null result sends 2, even when "msg" or "status" is missing,
	 * which leaves the earlier strings in place.
	 */
	private class SavePersonInfoThread extends Thread{
		private HashMap<String, String> params;
		public SavePersonInfoThread(HashMap<String, String> params) {
			this.params=params;
		}
		@Override
		public void run() {
			JSONObject result = null;
			try {
				result = Method.getInstance().EditPersonInfo(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				try {
					save_result_toast=result.getString("msg");
					save_result_status=result.getString("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(2);
			}else{
				handler.sendEmptyMessage(3);
			}
		}
	}	



	private class UploadingPicThread extends Thread{
		private Map<String, String> params;
		private String fileName;
		public UploadingPicThread(String fileName,Map<String, String> params) {
			this.fileName=fileName;
			this.params=params;
		}
		@Override
		public void run() {
			String result = null;
			try {
				result = Method.getInstance().upLoadPic(fileName, params,BaseApp.getUploadingHeadImgUri(),"https://www2.discount.example/wap/include/UpAvatar.php");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				String status="";
				try {
					// Only a "message" value of "1" counts as success. Unparsable JSON or a
					// missing key leaves status empty and sends 0.
					status=new JSONObject(result).getString("message");
				} catch (Exception e) {
				}
				if ("1".equals(status)) {                                   //上传成功
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. The newBitmap
	 * read in case 1 was assigned before the upload thread started.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:            //上传头像失败
				Toast.makeText(EditMemberActivity.this, R.string.member_uploading_fail, Toast.LENGTH_SHORT).show();
				break;
			case 1:       //上传头像成功
				btn_person_head.setImageBitmap(newBitmap);
				Toast.makeText(EditMemberActivity.this, R.string.member_uploadimg_success, Toast.LENGTH_SHORT).show();
				break;
			case 2:          //修改个人信息有返回结果
				edit_personinfo_bar.setVisibility(View.GONE);
				Toast.makeText(EditMemberActivity.this, save_result_toast, Toast.LENGTH_SHORT).show();
				// Only status "1" sets the refresh flag and closes the screen; any other status
				// keeps the form open for another try.
				if ("1".equals(save_result_status)) {          //修改成功，通知界面刷新
					BaseApp.setMemberIsRefresh(true);
					finish();
				} else {
					BaseApp.setMemberIsRefresh(false);
				}
				break;
			case 3:               //修改个人信息失败
				edit_personinfo_bar.setVisibility(View.GONE);
				Toast.makeText(EditMemberActivity.this, R.string.edit_personinfo_fail, Toast.LENGTH_SHORT).show();
				BaseApp.setMemberIsRefresh(false);
				break;
			}
		}
	};
	
}

/*
 * Shows one large image whose URL arrives in the intent extra big_img_url, and lets the user save
 * it to external storage. Loading and saving each run on their own thread, and each thread posts a
 * code to the handler. On the main thread the handler then updates the view and hides the progress
 * bar: 0 means no image, 1 loaded, 2 saved, and 3 save failed.
 */
package com.tornevex;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * 团购页面大图的展示
 */
public class SingleCopounBigImg extends Activity {
	
	private ImageView btn_back;//返回
	private ImageView big_img;//大图
	private ImageButton btn_save;//保存
	private Bundle bundle;
	private ProgressBar myProgressBar;
	/**
	 * Set by the load thread before it sends its message, and read by the handler when code 1
	 * arrives.
	 */
	private Drawable bigImgDrable;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				myProgressBar.setVisibility(View.GONE);
				Toast.makeText(SingleCopounBigImg.this, "暂无图片", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Code 1 is sent only when the drawable was non-null; the check here guards the
				// view call.
				if(bigImgDrable != null){
					big_img.setBackgroundDrawable(bigImgDrable);
				}
				myProgressBar.setVisibility(View.GONE);
				break;
			case 2:
				Toast.makeText(SingleCopounBigImg.this, "图片本地保存成功", Toast.LENGTH_SHORT).show();
				myProgressBar.setVisibility(View.GONE);
				break;
			case 3:
				Toast.makeText(SingleCopounBigImg.this, "图片本地保存失败", Toast.LENGTH_SHORT).show();
				myProgressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_big_img);
		setViews();
		setOnListener();
	}
	/**
	 * 初始化
	 */
	private void setViews(){
		myProgressBar = (ProgressBar)findViewById(R.id.myprogress_bar);
		bundle = getIntent().getExtras();
		btn_back = (ImageView)findViewById(R.id.btn_backTo);
		btn_save = (ImageButton)findViewById(R.id.btn_save);
		big_img = (ImageView)findViewById(R.id.big_img);
		// Requires the starting intent to carry extras that include big_img_url.
		String imgUrl = bundle.getString("big_img_url");
		myProgressBar.setVisibility(View.VISIBLE);
		new LoadImageThead(imgUrl).start();
		
	}
	/**
	 * 设置监听器
	 */
	private void setOnListener(){
		//返回
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//保存
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs mounted external storage; otherwise only a toast is shown and no
				// thread starts.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					myProgressBar.setVisibility(View.VISIBLE);
					// The save thread downloads the URL again rather than reusing bigImgDrable.
					new SaveImgThread(bundle.getString("big_img_url")).start();
				}else{
					Toast.makeText(SingleCopounBigImg.this, "请插入SD卡", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
    private class LoadImageThead extends Thread{
		private String imageUri; 
		public LoadImageThead(String imageUri){
			this.imageUri = imageUri;
		}
    	@Override
    	public void run() {
    		Drawable d = null;
    		// Any exception while loading leaves d null, and a null result is reported as code 0.
    		try {
				d = AsyncImageLoader.loadImageFromUrl(imageUri);
			} catch (Exception e) {
			}
    		bigImgDrable = d;
    		if(d != null){
    			handler.sendEmptyMessage(1);
    		}else{
    			handler.sendEmptyMessage(0);
    		}
    	}
    }
    private class SaveImgThread extends Thread{
		private String imageUri; 
		public SaveImgThread(String imageUri){
			this.imageUri = imageUri;
		}
		@Override
		public void run() {
			try {
				// Writes the image under the external storage root. The loader reports success as
				// a boolean, and both false and a thrown exception lead to code 3.
				boolean b = AsyncImageLoader.loadImageFromUrlAndSave(imageUri,
						Environment.getExternalStorageDirectory().getAbsolutePath());
				if(b){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(3);
			}
		}
    }
}

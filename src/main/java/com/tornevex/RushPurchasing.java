/*
 * Shows a purchase page in a WebView. setViews loads the "urlStr" extra only when its scheme is
 * http or https, and setListener makes the back image close the screen. Links stay inside the
 * WebView, a progress bar tracks each page, and a load error shows a toast and finishes the
 * activity. The back key first steps back through web history.
 */
package com.tornevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class RushPurchasing extends Activity {

	private TextView rushPurchasingTitle;
	private WebView wv;
	private ProgressBar pb;
	private ImageView btnBackTo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rushpurchasing);
		setViews();
		setListener();
	}
	private void setViews(){
		rushPurchasingTitle=(TextView)findViewById(R.id.title);
		rushPurchasingTitle.setText("购买");
		wv=(WebView)findViewById(R.id.wv);
		pb=(ProgressBar)findViewById(R.id.widget);
		btnBackTo=(ImageView)findViewById(R.id.btn_backTo);
		// File access is turned off on the settings before anything is loaded.
		wv.getSettings().setAllowFileAccess(false);
		
		try{
			String url=getIntent().getStringExtra("urlStr");
			String scheme=Uri.parse(url).getScheme();
			// equalsIgnoreCase accepts "HTTPS" too. Any other scheme, or none, leaves the page
			// empty, and an exception while reading or parsing the extra is only logged.
			if("http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme)){
				wv.loadUrl(url);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// INVISIBLE keeps the bar's space in the layout, unlike the GONE used in
				// Productdetail.
				pb.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(RushPurchasing.this, "很抱歉！加载失败", Toast.LENGTH_SHORT).show();
				// Any page error ends the purchase screen rather than leaving a broken page open.
				finish();
			}
			
		}); 	
		
	}
	private void setListener(){
		btnBackTo.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 如果按下返回键
			if (wv.canGoBack()) {
				wv.goBack(); // goBack()表示返回WebView的上一页面
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}

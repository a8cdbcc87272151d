/*
 * Displays a product page in a WebView keyed by the "id" extra and offers a buy button. Page loads
 * drive a progress bar, links open inside the same WebView, and the back key walks web history
 * before leaving. Buying needs a logged-in account. It then builds a payment address from the
 * account id, product id and current city id and hands it to RushPurchasing as "urlStr"; otherwise
 * it opens the login screen.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.manager.City;
import com.manager.CommonAccount;

public class Productdetail extends Activity {
	WebView webView;
	Button buy;
	private ProgressBar pBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productdetail);
		// Final so the buy button's click listener can read the product id later.
		final Bundle bundle=this.getIntent().getExtras();
		webView=(WebView)findViewById(R.id.wv);
		buy=(Button)findViewById(R.id.btn_buy);
		pBar=(ProgressBar)findViewById(R.id.widget);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				pBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(Productdetail.this, "很抱歉！加载失败", Toast.LENGTH_SHORT).show();
			}
			
		});  
		
		// A missing extras bundle throws here and is only logged, leaving the page blank.
		try{
			webView.loadUrl("http://www2.shop.example/wap/include/Productdetail.php?team_id="+bundle.getString("id"));

		}catch(Exception ex){
			ex.printStackTrace();
		}
		buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the shared account singleton at click time, so a login completed after
				// this screen opened is picked up.
				if(CommonAccount.getInstance().isStatus()){
				String uri=("https://www2.shop.example/wap/include/Payment.php?user_id="+CommonAccount.getInstance().getId()+"&id="+bundle.getString("id")+"&city_id="+City.getInstance().getId());
				Intent intent=new Intent(Productdetail.this,RushPurchasing.class);
				intent.putExtra("urlStr", uri);
				startActivity(intent);
				}else{
					Intent intent=new Intent(Productdetail.this,LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 如果按下返回键
			if (webView.canGoBack()) {
				webView.goBack(); // goBack()表示返回WebView的上一页面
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

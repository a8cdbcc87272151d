/*
 * Shows either the user's coupon list or their order list as a web page inside a WebView, chosen
 * by the "type" extra of the launching intent. onCreate sets up a WebViewClient that keeps link
 * navigation inside the view and shows the progress bar while a page loads. The same client closes
 * the screen on any load error. It then builds the page address from the "id" extra and the
 * current City id. The back key walks back through the WebView history before the screen is left,
 * and onResume/onPause report each visit to the analytics agent.
 */
package com.tornevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.City;
import com.mobclick.android.MobclickAgent;

/**
 * 我的订单和我的划算券
 */
public class Mycoupon extends Activity {
	 private WebView webView;
	 private ImageView btn_back; 
	 private ProgressBar pBar;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Window features must be requested before setContentView adds content, or Android
	        // throws, so this order is required.
	        getWindow().requestFeature(Window.FEATURE_PROGRESS); 
	        setContentView(R.layout.mycoupon);
	        // Callers must supply extras with "type" and "id"; a missing bundle or a missing
	        // "type" makes the equals call below throw.
	        Bundle b = getIntent().getExtras();
	        pBar = (ProgressBar) findViewById(R.id.widget);
	        TextView tv= (TextView) findViewById(R.id.title);
	        String url;
	        webView = (WebView) findViewById(R.id.wv);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebViewClient ( new WebViewClient() {
	        	
	        	 @Override
	        	 public  boolean shouldOverrideUrlLoading(WebView  view, String  url) { 
	        		 // Loading the link in this same view and returning true keeps every followed
	        		 // link inside the WebView instead of handing it to another app.
	        		 view.loadUrl(url);
		             return  true; 
	        	 }
	        	    /**
	        	     * 开始加载页面
	        	     */
	        	 @Override
	        	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                    pBar.setVisibility(View.VISIBLE); 
	             }
	        	 
	        	 /**
	        	  * 页面加载完成
	        	  */
	        	  @Override
	        	  public void onPageFinished(WebView view, String url) {
	        		  pBar.setVisibility(View.GONE); 
	        	  }
	        	  
	        	  /**
	        	   * 网络连接错误
	        	   */
	        	  @Override
	        	  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                    // Any load error, including one on a later link, shows a toast and closes
	                    // the screen, so no error page is ever left on display.
	                    Toast.makeText(Mycoupon.this, "很抱歉！加载失败", Toast.LENGTH_SHORT).show();
	                    finish();
	              }
	        	});
	        
	        
	        // Only the exact value "coupon" selects the coupon page; any other type, for example
	        // "order", falls through to the order page.
	        if(b.getString("type").equals("coupon"))
	        {    tv.setText("我的划算券");
	        	  url="http://www2.coupon-shop.example/wap/include/Mycoupon.php?"+"user_id="+b.getString("id")+"&city_id="+String.valueOf(City.getInstance().getId());
	        	
	        }else
	        {
	        	tv.setText("我的订单");
	        	url="http://www2.coupon-shop.example/wap/include/Myorder.php?"+"user_id="+b.getString("id")+"&city_id="+String.valueOf(City.getInstance().getId());
	        }
	        // A failure from loadUrl is only printed, which leaves an empty WebView on screen.
	        try {
				webView.loadUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 设置进度条不显示
			setProgressBarIndeterminateVisibility(false);
			
			//返回键
	        btn_back= (ImageView) findViewById(R.id.btn_backTo);
	        btn_back.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	               Mycoupon.this.finish();
	            }
	        });
			
	    }

	    /**
		 * 友盟统计监测
		 **/
		@Override
		public void onResume() {
			super.onResume();
		    MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
		    MobclickAgent.onPause(this);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			super.onKeyDown(keyCode, event);
			boolean result;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// With page history, the WebView steps back one page and false is returned;
				// without history, true is returned for the back key.
				if (webView.canGoBack()) {
					result = false;
					    webView.goBack();
				}else
				    result= true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
			return result ;
		}


}

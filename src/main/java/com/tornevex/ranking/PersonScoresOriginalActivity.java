/*
 * Shows a user's score history as a web page in a WebView, loaded for the user_id extra with
 * JavaScript on and zoom off. The WebViewClient keeps followed links inside the view, shows the
 * progress bar while a page loads, and hides it when the page finishes or fails, with a toast on
 * failure. The help button opens the score rule screen with intent_type 0, and the back button
 * closes this screen.
 */
package com.tornevex.ranking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tornevex.R;
import com.tornevex.ScoreRuleDetailActivity;

public class PersonScoresOriginalActivity extends Activity{
	
	private ProgressBar proBar; //加载网页的进度条
	private WebView score_wv; //积分流水的webview
	private ImageView btn_backto,btn_scores_help; //返回和积分规则的按钮
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_original);
		setViews();
		setOnListener();
	}
	
	/***
	 * 设置views
	 * */
	private void setViews(){
		proBar = (ProgressBar)findViewById(R.id.proBar);
		score_wv = (WebView)findViewById(R.id.score_wv);
		btn_backto = (ImageView)findViewById(R.id.btn_backTo);
		bundle =getIntent().getExtras();
		// user_id is added to the URL as-is; if the extra is absent, string concatenation inserts
		// the text "null".
		score_wv.loadUrl("http://www.deals-portal.example/wap/include/ScoreParticulars.php?user_id="+bundle.getString("user_id"));
		btn_scores_help = (ImageView)findViewById(R.id.btn_scores_help);
 		WebSettings webSettings = score_wv.getSettings();
 		webSettings.setJavaScriptEnabled(true);
 		webSettings.setSupportZoom(false);
		score_wv.setWebViewClient(new WebViewClient(){    
            // Loading the URL in this view and returning true keeps navigation inside the WebView
            // instead of handing the link to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {    
                view.loadUrl(url);
                return true;    
            } 
            public void onPageStarted(WebView view, String url, Bitmap favicon) {    
            	proBar.setVisibility(View.VISIBLE);    
            } 
            public void onPageFinished(WebView view, String url) {
            	proBar.setVisibility(View.INVISIBLE);    
            } 
            // The failure path hides the bar itself, so a failed load does not leave the spinner
            // showing.
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            	Toast.makeText(PersonScoresOriginalActivity.this, "很抱歉！加载失败", Toast.LENGTH_SHORT).show();
            	proBar.setVisibility(View.INVISIBLE);    
            }
        });  
	
	}
	
	/**
	 * 设置监听器
	 * */
	private void setOnListener(){
		//返回按钮
		btn_backto.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				PersonScoresOriginalActivity.this.finish();
			}
		});
		
		
		//积分帮助按钮
		btn_scores_help.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent  = new Intent(PersonScoresOriginalActivity.this,ScoreRuleDetailActivity.class);
				intent.putExtra("intent_type", 0);
				startActivity(intent);
			}
		});
	}
	


}

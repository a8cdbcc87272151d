/*
 * Shows a product's comment page in a WebView and lets a logged-in user go on to write a comment.
 * onCreate binds the views, reads the intent extras and copies the stored "don't show the
 * score-rule dialog again" flag into BaseApp. It then loads the comment page for the product id
 * and the current account id; onRestart reloads it, so coming back from the comment screen shows
 * fresh content. The comment button sends logged-out users to LoginActivity. Logged-in users
 * either see the score-rule dialog first, whose positive button goes on through ClickHandler, or
 * go straight on; both paths open Icomment when pgroup_id is "2" and Icomment_less otherwise.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevex.app.BaseApp;
import com.manager.CommonAccount;

public class SingleProCommentActivity extends Activity {
	private WebView webView;
	private Bundle bundle;
	private ProgressBar comontProgressBar;
	private ImageButton btn_commont;
	/**
	 * Opened on the same preferences file and key that Singlecoupon uses, so ticking "don't show
	 * again" on either screen hides the dialog on both.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_pro_commont);
		setViews();
		setOnListener();
	}

	private void setViews() {
		comontProgressBar =(ProgressBar)findViewById(R.id.widget);
		btn_commont=(ImageButton)findViewById(R.id.btn_commont);
		webView = (WebView)findViewById(R.id.wv);
		bundle = getIntent().getExtras();
		preferences = getSharedPreferences("HUASUAN_RPEF", Context.MODE_PRIVATE);
		//初始化积分提示框有没有显示
		BaseApp.setScoreRuleDialogShow(preferences.getBoolean("score_rule_dialog", false));
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL into the same view and returning true keeps link clicks inside this
			// WebView instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				comontProgressBar.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				// INVISIBLE rather than GONE keeps the bar's layout space, so the page does not
				// shift when loading ends.
				comontProgressBar.setVisibility(View.INVISIBLE);
			}

			// Any load error closes the activity after the toast, returning the user to the
			// previous screen rather than leaving a broken page.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(SingleProCommentActivity.this, "很抱歉！加载失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		try {
			// team_id comes from the "id" extra and user_id from the current account; an exception
			// is only printed, leaving the WebView blank.
			webView.loadUrl("http://www2.shop.example/wap/include/Productcomment.php?team_id="+bundle.getString("id") +"&user_id="+ CommonAccount.getInstance().getId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setOnListener(){
		btn_commont.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//点评,需要登录
				if(CommonAccount.getInstance().isStatus()){
					//登录
					// 判断积分提示框有没有显示
					if (!BaseApp.isScoreRuleDialogShow()) {

						// The builder comes from BaseApp with an empty message; the inflated rule
						// layout set below supplies the visible content.
						AlertDialog.Builder diaog = BaseApp.showScoreDetailDialog(SingleProCommentActivity.this, "");
						diaog.setIcon(R.drawable.score_balance2);
						// 显示的view
						View textEntryView = ((LayoutInflater) SingleProCommentActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.scoreruledialog, null);
						// 显示的规则内容
						((TextView) textEntryView.findViewById(R.id.scoreRuleTxt)).setText(R.string.score_rule_commont);

						// 选择不再显示checkbox
						final CheckBox ck_show = (CheckBox) textEntryView.findViewById(R.id.score_rule_check);
						// The checkbox and the text label below both drive the same flag, so each
						// writes the preference (commit is synchronous) and BaseApp together to
						// keep them in step.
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

								// setChecked also fires the checkbox listener above, so the same
								// value is written once more through that path.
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
						// Only this button goes on to the comment screen; closing the dialog any
						// other way leaves the user on this page.
						diaog.setPositiveButton("知道了", new ClickHandler());
						diaog.create().show();
						
					}else{
						// Extras are renamed for the comment screens: "id" becomes "team_id" and
						// "url" becomes "uri"; ClickHandler builds the same bundle, so change both
						// together.
						Bundle bun=new Bundle();
						bun.putString("team_id", bundle.getString("id"));
						bun.putString("shopname", bundle.getString("shopname"));
						bun.putString("uri", bundle.getString("url"));
						bun.putString("summary", bundle.getString("summary"));
						// pgroup_id "2" selects Icomment; any other value selects Icomment_less.
						if (bundle.getString("pgroup_id").equals("2")) {
							Intent intent = new Intent(
									SingleProCommentActivity.this,
									Icomment.class);
							intent.putExtras(bun);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									SingleProCommentActivity.this,
									Icomment_less.class);
							intent.putExtras(bun);
							startActivity(intent);
						}
					}
					
				}else{
					Toast.makeText(SingleProCommentActivity.this, "点评前,请先登录！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SingleProCommentActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
			
		});
	}
	/**
	 * Positive-button handler for the score-rule dialog; after dismissing it, it repeats the
	 * bundle building and screen choice of the else branch in onClick.
	 */
	class ClickHandler implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Bundle bun=new Bundle();
			bun.putString("team_id", bundle.getString("id"));
			bun.putString("shopname", bundle.getString("shopname"));
			bun.putString("uri", bundle.getString("url"));
			bun.putString("summary", bundle.getString("summary"));
			if (bundle.getString("pgroup_id").equals("2")) {
				Intent intent = new Intent(
						SingleProCommentActivity.this,
						Icomment.class);
				intent.putExtras(bun);
				startActivity(intent);
			} else {
				Intent intent = new Intent(
						SingleProCommentActivity.this,
						Icomment_less.class);
				intent.putExtras(bun);
				startActivity(intent);
			}
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs when the user returns from the comment or login screen, so a newly posted comment
		// or the new user id is reflected.
		loadWebView();
	}

	private void loadWebView() {
		try {
			webView.loadUrl("http://www2.shop.example/wap/include/Productcomment.php?team_id="+bundle.getString("id") +"&user_id="+ CommonAccount.getInstance().getId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Registers a new account, either plainly or bound to a social login. setViews picks the mode from
 * "register_type" (0 means bind), and setListener wires the register button, agreement link and
 * bind link. Registering collects the form fields, the social access token when binding, and the
 * device id into a parameter map. RegisterThread then sends that map off the UI thread and reports
 * through handler with what 1 for success or 0 for failure. Error text travels through the shared
 * CommonAccount singleton: the thread or click handler sets it before sending 0, and the handler
 * reads it back.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.CommonAccount;
import com.umeng.api.sns.UMSnsService;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private EditText userName,nickName,pwd;
	private TextView agreement,txt_login_bind,rg_title;
	private ImageButton btn_register;
	private ProgressBar myprogress_bar;
	/**
	 * Created with the activity; RegisterThread uses its loginRegister to send the request and get
	 * the resulting account.
	 */
	HaoDialog loginDialog = new HaoDialog(RegisterActivity.this);
	private Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		setViews();
		setListener();
	}

	public  void setViews() {
			userName = (EditText)findViewById(R.id.username);
			nickName = (EditText)findViewById(R.id.pickname);
			pwd = (EditText)findViewById(R.id.password);
			agreement = (TextView)findViewById(R.id.agreement);
			btn_register = (ImageButton)findViewById(R.id.btn_register);
			myprogress_bar = (ProgressBar)findViewById(R.id.myprogress_bar);
			txt_login_bind = (TextView)findViewById(R.id.txt_login_bind);
			rg_title = (TextView) findViewById(R.id.rg_title);
			bundle = getIntent().getExtras();
			// Mode 0 comes from a social login: the nickname is prefilled from the extras and the
			// link to bind an existing account is shown. Any other value gives a plain
			// registration without that link.
			if (bundle.getInt("register_type") == 0){
				nickName.setText(bundle.getString("nickname"));
				rg_title.setText("注册并绑定");
				txt_login_bind.setVisibility(TextView.VISIBLE);
			}else{
				rg_title.setText("注册");
				txt_login_bind.setVisibility(TextView.GONE);
			}
			String source = "<u><font color='blue'>注册协议</font></u>";
			agreement.setText(Html.fromHtml(source));
			String bindTxt="<u><font color='blue'>若 已有示例商城账号，点击这里可以绑定</font></u>";
			txt_login_bind.setText(Html.fromHtml(bindTxt));
	}
		public void setListener() {
			btn_register.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
							if (inputCheck()) {
								HashMap<String, String> parms = new HashMap<String, String>();
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								if (bundle.getInt("register_type") == 0){
									JSONObject jsonObject= null;
									// "coming" names the social source; each of the three gets its
									// own "do" code (2, 1 or 3) and its own access token.
									if ("sina".equals(bundle.getString("coming"))) {
										parms.put("do", "2");
										jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.SINA);
									}else if ("renr".equals(bundle.getString("coming"))){
										parms.put("do","1");
										jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.RENR);
									}else if ("tencent".equals(bundle.getString("coming"))){
										parms.put("do","3");
										jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.TENC);
									}  
									// Every key of the token object is copied into the request as
									// a string, so the server receives the token fields alongside
									// the form fields.
									for(Iterator iterator = jsonObject.keys(); iterator.hasNext();)
				           			{
				           		        String key = (String) iterator.next();
				           		        String value = jsonObject.getString(key);
				           				parms.put(key,value);
				           			}
								}else{
									// Plain registration still sends uid, key and secret, as empty
									// strings.
									parms.put("uid","");
		                     		parms.put("key","");
		                     		parms.put("secret","");
								}
								
								parms.put("email", userName.getText().toString());
								parms.put("username", nickName.getText().toString());
								// The password goes as typed and untrimmed, though inputCheck
								// measured the trimmed length.
								parms.put("password", pwd.getText().toString());
								parms.put("sim", tm.getDeviceId());
								// Shown before the thread starts; both handler cases hide it
								// again.
								myprogress_bar.setVisibility(View.VISIBLE);
					 			new RegisterThread(parms).start();
								
							}
							}catch(Exception e){
								// No token for the source, or no device id: registering fails and says so.
								CommonAccount.getInstance().setError("很抱歉,手机端注册失败,请到示例商城官网注册!");
								handler.sendEmptyMessage(0);
							}
						}
					});
			agreement.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse("http://www2.shop.example/wap/include/Rule.php");   
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
						}
					});
			txt_login_bind.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  // Builds the same "do" code and token pairs as a bind registration, without any
				  // form fields, and passes them to BindActivity as the "params" extra.
				  HashMap<String, String> parms = new HashMap<String, String>();
				  try{
						JSONObject jsonObject = null;
						if ("sina".equals(bundle.getString("coming"))) {
							parms.put("do", "2");
							jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.SINA);
						}else if ("renr".equals(bundle.getString("coming"))){
							parms.put("do","1");
							jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.RENR);
						}else if ("tencent".equals(bundle.getString("coming"))){
							parms.put("do","3");
							jsonObject = UMSnsService.getAccessToken(RegisterActivity.this, UMSnsService.SHARE_TO.TENC);
						}
				  for(Iterator iterator = jsonObject.keys(); iterator.hasNext();)
	   			  {
	   		         String key = (String) iterator.next();
	   		         String value = jsonObject.getString(key);
	   			     parms.put(key,value);
	   			  }
				  }catch(Exception e){
					// No token for the source: the bind screen would have nothing to bind.
					Toast.makeText(RegisterActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
					return;
				  }
				    Intent  it = new Intent(RegisterActivity.this,BindActivity.class);
				    it.putExtra("params", parms);
					startActivity(it);
			  }
			});
			
		}
	/**
	 * Created on the UI thread with the activity, so messages from RegisterThread run here, where
	 * views and toasts may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				myprogress_bar.setVisibility(View.GONE);
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				// Success closes the registration screen, returning to whatever started it.
				RegisterActivity.this.finish();

				break;
			case 0:
				myprogress_bar.setVisibility(View.GONE);
				Toast.makeText(RegisterActivity.this, CommonAccount.getInstance().getError(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private class RegisterThread extends Thread{
		private HashMap<String, String> map;
		public RegisterThread(HashMap<String, String> params){
			map = params;
		}
		public void run(){
			super.run();
			try {
				CommonAccount c = loginDialog.loginRegister("https://www2.shop.example/wap/include/Register.php", map);
				// A non-null account with status true counts as success. A null result stores a
				// generic failure message, while a returned account with false status keeps the
				// error the singleton already holds.
				if (c != null && c.isStatus()) {
					handler.sendEmptyMessage(1);
				}else{
					if(c == null){
						CommonAccount.getInstance().setError("很抱歉,手机端注册失败,请到示例商城官网注册!");
					}
					handler.sendEmptyMessage(0);
				}
			}catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		}
	}

	// 检查注册输入
	private boolean inputCheck() {
		// Checks run in order and stop at the first failure, which gets a toast and focus: the
		// field sent as email, then nickname, then password.
		boolean val = true;
		if ("".equals(userName.getText().toString().trim())) {
			Toast.makeText(RegisterActivity.this, "请输入用户名!", Toast.LENGTH_SHORT).show();
			userName.requestFocus();
			val = false;
		} else if ("".equals(nickName.getText().toString().trim())) {
			Toast.makeText(RegisterActivity.this, "请输入昵称!", Toast.LENGTH_SHORT).show();
			nickName.requestFocus();
			val = false;
		} else {
			String pwdStr = pwd.getText().toString();
			if(!"".equals(pwdStr.trim())){
				int strLength = pwdStr.trim().length();
				
				// A trimmed length of 5 or less fails; e.g. "abc12" fails and "abc123" passes.
				if(strLength <= 5){
					Toast.makeText(RegisterActivity.this, "密码长度应为6—12位！", Toast.LENGTH_SHORT).show();
					pwd.requestFocus();
					val = false;
				}
			}else{
				Toast.makeText(RegisterActivity.this, "密码长度应为6—12位！", Toast.LENGTH_SHORT).show();
				pwd.requestFocus();
				val = false;
			}
		}
		return val;
	
}	
}

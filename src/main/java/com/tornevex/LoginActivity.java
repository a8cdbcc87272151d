/*
 * Signs a user in either with a typed username and password or with a token from one of three
 * UMSnsService login targets, doing each network call on a worker thread. A click shows the
 * progress bar and starts LoginThread or CheckThread. The thread reports back only by sending a
 * code to handler, which hides the bar and acts on the main thread. CheckThread leaves the server
 * reply in resultMap before sending codes 1 to 3, and handler reads it there; codes 4 to 6 carry
 * no data. A successful login closes the screen, while a social login the server does not accept
 * opens RegisterActivity instead.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarilor.Method;
import com.manager.CommonAccount;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LoginActivity extends Activity{
	
    
	private EditText userName,pwd;
	private RelativeLayout sina_layout,rr_layout,tencent_layout;
	private ImageButton btn_login,btn_register;
	private ProgressBar myProgressBar;
	/**
	 * Built during field setup with this activity; LoginThread calls it from its own thread for
	 * the password login.
	 */
	HaoDialog dialog=new HaoDialog(LoginActivity.this);
	
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.login_view);
          // setViews must run before setListener, because the listeners are attached to the views
          // it looks up.
          setViews(); 
          setListener(); 
     }
     
     public void setViews()
     {
    	 btn_login = (ImageButton)findViewById(R.id.btn_login);
    	 btn_register = (ImageButton)findViewById(R.id.btn_register);
    	 userName = (EditText)findViewById(R.id.username);
    	 pwd = (EditText)findViewById(R.id.password);
    	 sina_layout = (RelativeLayout)findViewById(R.id.sina_layout);
    	 rr_layout = (RelativeLayout)findViewById(R.id.rr_layout);
    	 tencent_layout = (RelativeLayout)findViewById(R.id.tencent_layout);
         myProgressBar = (ProgressBar)findViewById(R.id.myprogress_bar);
     }
     
     public void setListener()
     {
    	 btn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// register_type 1 marks a plain sign-up; the social paths in handler send 0
				// together with a source name and a nickname.
				intent.putExtra("register_type", 1);
				startActivity(intent);
			}
		});
    	 
    	 btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 myProgressBar.setVisibility(View.VISIBLE);
				 // The fields are read as they are, with no trimming and no check for empty input.
				 // The keys username and password are what LoginThread posts and later hands to
				 // addAcccounts.
				 String name = userName.getText().toString();
				 String pass = pwd.getText().toString();
				 HashMap<String, String> parms = new HashMap<String, String>();
				 parms.put("username", name);
				 parms.put("password", pass);
				 
				 new LoginThread(parms).start();
				 
				 
			}
		});
    	 
    	 sina_layout.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				// An already authorized target reuses its stored token at once; otherwise
 				// oauthSina runs first and the same steps follow in onComplete. The code "2"
 				// becomes the do parameter and also the handler message for this target.
 				if(UMSnsService.isAuthorized(LoginActivity.this, UMSnsService.SHARE_TO.SINA)){
 					JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.SINA);
                    myProgressBar.setVisibility(View.VISIBLE);
 					new CheckThread("2", obj).start();
 				}else{	
 					UMSnsService.oauthSina(LoginActivity.this, new UMSnsService.OauthCallbackListener() {
 					
 					@Override
 					public void onError(UMSNSException e, UMSnsService.SHARE_TO share_to) {
 					}
 					
 					@Override
 					public void onComplete(Bundle bundle, UMSnsService.SHARE_TO share_to) {
 						JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.SINA);
                        myProgressBar.setVisibility(View.VISIBLE);
 						new CheckThread("2", obj).start();
 						
 					}
 				});
 				}
 			}
 		});
    	 
    	 rr_layout.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				// Same flow as the handler above, with code "1" for the SHARE_TO.RENR target.
  				if(UMSnsService.isAuthorized(LoginActivity.this, UMSnsService.SHARE_TO.RENR)){
 					JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.RENR);
                     myProgressBar.setVisibility(View.VISIBLE);
 					new CheckThread("1", obj).start();
 				}else{
 					UMSnsService.oauthRenr(LoginActivity.this, new UMSnsService.OauthCallbackListener() {
 					
 					@Override
 					public void onError(UMSNSException e, UMSnsService.SHARE_TO share_to) {
 					}
 					
 					@Override
 					public void onComplete(Bundle bundle, UMSnsService.SHARE_TO share_to) {
 						JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.RENR);
                        myProgressBar.setVisibility(View.VISIBLE);
 						new CheckThread("1", obj).start();
 						
 					}
 				});
 				}
  			}

  		});
    	 
    	 tencent_layout.setOnClickListener(new View.OnClickListener() {
   			
   			@Override
   			public void onClick(View v) {
   				// Same flow again, with code "3" for the SHARE_TO.TENC target.
   				if(UMSnsService.isAuthorized(LoginActivity.this, UMSnsService.SHARE_TO.TENC)){
 					JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.TENC);
                     myProgressBar.setVisibility(View.VISIBLE);
 					new CheckThread("3", obj).start();
 				}else{
 					UMSnsService.oauthTenc(LoginActivity.this, new UMSnsService.OauthCallbackListener() {
 					
 					@Override
 					public void onError(UMSNSException e, UMSnsService.SHARE_TO share_to) {
 					}
 					
 					@Override
 					public void onComplete(Bundle bundle, UMSnsService.SHARE_TO share_to) {
 						JSONObject obj = UMSnsService.getAccessToken(LoginActivity.this, UMSnsService.SHARE_TO.TENC);
                        myProgressBar.setVisibility(View.VISIBLE);
 						new CheckThread("3", obj).start();
 						
 					}
 				});
 				}
   			}

   		});
    	 
     }
     
     
 	/**
 	 * Written by CheckThread on its own thread and read by handler once the message arrives; a
 	 * later CheckThread overwrites it.
 	 */
 	private HashMap<String,String> resultMap;
	  /**
	   * Sends one social login to the server: it flattens the token JSON into a string map, gets
	   * the server's reply and maps the outcome to a handler code.
	   */
	  public class CheckThread extends Thread{
			private JSONObject obj;
			private String loginType;
			public CheckThread(String type,JSONObject obj){
				this.loginType = type;
				this.obj = obj;
			}
			
			@Override
			public void run() {
				
				super.run();
				try {
					HashMap<String, String> map = new HashMap<String, String>();
					// Each token key becomes a form field with its value read as a string. For a
					// token with keys a and b, the map ends with a, b, do and from. A null obj
					// throws here and ends in code 4.
					Iterator<String> it = obj.keys();
					while(it.hasNext()){
						String key = it.next();
						String value = obj.getString(key);
						map.put(key, value);
					}
					map.put("do", loginType);
					map.put("from", "android");
					// For example, type "2" gives code 2 on a non-null reply and 4 on null. Types
					// outside 1 to 3 send nothing, so the progress bar stays shown.
					switch (Integer.parseInt(loginType)) {
					case 1:
						resultMap = Method.getInstance().queryManyCustomerSynchInfo("https://www2.shop.example/wap/include/open/callback.php", map);
						if(resultMap!=null){
							handler.sendEmptyMessage(1);
						}else{
							handler.sendEmptyMessage(4);
						}
						break;
					case 2:
						resultMap = Method.getInstance().queryManyCustomerSynchInfo("https://www2.shop.example/wap/include/open/callback.php", map);
						if(resultMap!=null){
							handler.sendEmptyMessage(2);
						}else{
							handler.sendEmptyMessage(4);
						}
						break;
					case 3:
						resultMap = Method.getInstance().queryManyCustomerSynchInfo("https://www2.shop.example/wap/include/open/callback.php", map);
						if(resultMap!=null){
							handler.sendEmptyMessage(3);
						}else{
							handler.sendEmptyMessage(4);
						}
						break;

					default:
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, such as a type string parseInt cannot read or a JSON read
					// error, reports code 4.
					handler.sendEmptyMessage(4);
				}
			}
	  	}	   
	 /**
	  * Created while the activity is built on the main thread, so messages from both worker
	  * threads are handled there, where views may be touched.
	  */
	 private Handler handler = new Handler(){
	      public void handleMessage(android.os.Message msg) {
	    	  super.handleMessage(msg);
	    	  try {
				switch (msg.what) {
				case 1:  //人人登录
					myProgressBar.setVisibility(View.GONE);
					// Only the exact string "true" counts as success; null or any other value
					// sends the user to RegisterActivity with register_type 0, the source name and
					// the target's nickname. degree goes through parseInt, so a missing or
					// non-numeric value throws into the catch below after the earlier fields are
					// already set.
					if("true".equals(resultMap.get("status"))){						
						CommonAccount acc = CommonAccount.getInstance();
						acc.setStatus(true);
						acc.setId(resultMap.get("id"));
						acc.setUsername(resultMap.get("username"));
						acc.setEmail(resultMap.get("email"));
						acc.setDegree(Integer.parseInt(resultMap.get("degree")));
						acc.setScores(resultMap.get("score"));
						acc.setMobile(resultMap.get("mobile"));		
						acc.setMoney(resultMap.get("money"));
						
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
						LoginActivity.this.finish();
					}else{
						Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
						intent.putExtra("register_type", 0);
						intent.putExtra("coming", "renr");
						intent.putExtra("nickname", UMSnsService.getUserNickname(LoginActivity.this, UMSnsService.SHARE_TO.RENR));
						startActivity(intent);
					}
					break;
				case 2:  //sina登录
					myProgressBar.setVisibility(View.GONE);
					// Same handling as code 1, with the source name sina and the SHARE_TO.SINA
					// nickname.
					if("true".equals(resultMap.get("status"))){
						CommonAccount acc = CommonAccount.getInstance();
						acc.setStatus(true);
						acc.setId(resultMap.get("id"));
						acc.setUsername(resultMap.get("username"));
						acc.setEmail(resultMap.get("email"));
						acc.setDegree(Integer.parseInt(resultMap.get("degree")));
						acc.setScores(resultMap.get("score"));
						acc.setMobile(resultMap.get("mobile"));	
						acc.setMoney(resultMap.get("money"));
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
						LoginActivity.this.finish();
						}else{
							Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
							intent.putExtra("register_type", 0);
							intent.putExtra("coming", "sina");
							intent.putExtra("nickname", UMSnsService.getUserNickname(LoginActivity.this, UMSnsService.SHARE_TO.SINA));
							startActivity(intent);
						}
					break;
				case 3:  //腾讯登录
					myProgressBar.setVisibility(View.GONE);
					// Same handling as code 1, with the source name tencent and the SHARE_TO.TENC
					// nickname.
					if("true".equals(resultMap.get("status"))){
						CommonAccount acc = CommonAccount.getInstance();
						acc.setStatus(true);
						acc.setId(resultMap.get("id"));
						acc.setUsername(resultMap.get("username"));
						acc.setEmail(resultMap.get("email"));
						acc.setDegree(Integer.parseInt(resultMap.get("degree")));
						acc.setScores(resultMap.get("score"));
						acc.setMobile(resultMap.get("mobile"));	
						acc.setMoney(resultMap.get("money"));
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
						LoginActivity.this.finish();
					}else{
						Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
						intent.putExtra("register_type", 0);
						intent.putExtra("coming", "tencent");
						intent.putExtra("nickname", UMSnsService.getUserNickname(LoginActivity.this, UMSnsService.SHARE_TO.TENC));
						startActivity(intent);
					}
					break;
				case 4:  //登录失败
					// Shared by every CheckThread failure, whatever the target.
					Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
					myProgressBar.setVisibility(View.GONE);
					break;
				case 5:  
					// Password login success; unlike codes 1 to 3, no account fields are set here.
					myProgressBar.setVisibility(View.GONE);
					LoginActivity.this.finish();
					Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					break;
				case 6:  
					myProgressBar.setVisibility(View.GONE);
					// Code 6 covers both a rejected login and any exception inside LoginThread.
					Toast.makeText(LoginActivity.this, "登录失败,请检查账号密码是否正确！", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
	      }
	};	 
	  /**
	   * Runs the password login through dialog.loginRegister. Success needs a non-null account
	   * whose isStatus is true; the same username and password map then goes to addAcccounts
	   * before code 5 is sent.
	   */
	  private class LoginThread extends Thread{
		  private HashMap<String, String> map;

		  public LoginThread(HashMap<String, String> map) {
              super();
              this.map = map;
		  }

		  @Override
		 public void run() {
			 super.run();
			 try {
					CommonAccount dialogacc = dialog.loginRegister("https://www2.shop.example/wap/include/Login.php", map);
					if(dialogacc!=null&&dialogacc.isStatus()){
						Method.getInstance().addAcccounts(map);
						handler.sendEmptyMessage(5);
					}else{
						handler.sendEmptyMessage(6);
					}
			 } catch (Exception e) {
				 e.printStackTrace();
				 handler.sendEmptyMessage(6);
			 }
		 }
	  }
}

/*
 * Lets a signed-in user post a short review with only an overall star rating, an average price and
 * free text. The star listener overwrites the enjoy string that the submit handler later reads, so
 * "3" is sent if the bar is never touched. Submitting posts on a worker thread and shows the
 * server's message on the UI thread. It then starts a SynchThread to share the text to linked
 * social accounts and finishes the activity.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.HttpComm;
import com.manager.CommonAccount;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;

import dalvik.system.VMRuntime;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Icomment_less extends Activity {
	
	private EditText et;
	private RatingBar star;
	private Bundle bun;
	/**
	 * Holds the bar's progress as a string, and keeps the default "3" until the user moves the
	 * bar.
	 */
	private String enjoy="3";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f); 
		try {	
			setContentView(R.layout.commentless);
			bun=this.getIntent().getExtras();
			star=(RatingBar)findViewById(R.id.ratingBar1);  
			et=(EditText)findViewById(R.id.et_comment);
	
			TextView tv = (TextView) findViewById(R.id.tv_title);
	        if(bun != null && bun.getString("shopname") != null){
	        	String title = bun.getString("shopname");
				tv.setText(title);
	        }						
			setOnlistener();
		} catch (RuntimeException e) {
			// A runtime failure during layout setup shows a retry hint and closes the screen; the
			// return skips the code after the try.
			Toast.makeText(this, "加载出错请退出重试！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
			return;
		}	
		bun = this.getIntent().getExtras();
		star=(RatingBar)findViewById(R.id.ratingBar1);  
		et=(EditText)findViewById(R.id.et_comment);

        if(bun != null && bun.getString("shopname") != null){
        	TextView tv = (TextView) findViewById(R.id.tv_title);
        	tv.setText(bun.getString("shopname"));
        }						
		setOnlistener();
    }
	
   private void setOnlistener(){
	   
        star.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            	// getProgress gives the integer step count, not the float rating, so the value
            	// depends on the bar's step size.
            	enjoy =String.valueOf(ratingBar.getProgress()) ;         	  
            }
        });
      
        findViewById(R.id.btn_submit).setOnClickListener(
                new View.OnClickListener() {
                	public void onClick(View v) {                		
                		final String msg=et.getText().toString();
                		// Only an exactly empty string blocks the post; whitespace-only text is
                		// sent.
                		if(msg.equals("")){
                			Toast.makeText(getApplicationContext(), "请输入点评内容", Toast.LENGTH_SHORT).show();
                		}
                		else{
                			final Map<String,String> map=new HashMap();
                			map.put("user_id", CommonAccount.getInstance().getId());
                			// team_id takes precedence, and partner_id is put only when team_id is
                			// absent.
                			if(bun.getString("team_id")!=null)
                				map.put("team_id",bun.getString("team_id"));
                			else
                				map.put("partner_id",bun.getString("partner_id"));
                			map.put("enjoy",enjoy);
        					map.put("content",msg);
        					// The price field is looked up again on each submit instead of kept in
        					// a field, and its text is sent as typed.
        					map.put("avgprice",((EditText)findViewById(R.id.avgprice)).getText().toString());
        					map.put("from","android");//来自手机
        					// Disabled before the thread starts so a second tap cannot send a
        					// duplicate; it is never re-enabled because the activity finishes.
        					v.setEnabled(false);//只提交一次
        					new Thread() {
        						public void run() {
        					HttpComm htc=new HttpComm();
        					final JSONObject jsonObject=htc.httpPosttoJson("http://www2.shop.example/wap/include/Review.php", map);
        					// The reply is handled on the main thread so the toast and finish are
        					// not called from the worker.
        					runOnUiThread(new Runnable() {
        						public void run() {
        					String mes="";
        					// No toast on a null reply. A missing message key is caught and leaves
        					// mes as "", so an empty toast is shown.
        					if(jsonObject!=null){
        						try {
        							mes = jsonObject.getString("message");
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        						Toast.makeText(getApplicationContext(),mes,Toast.LENGTH_LONG).show();            				
        					}
        					
        					// Sharing starts regardless of the server's answer, with uri and
        					// summary from the extras as link and title.
        					new SynchThread(msg,bun.getString("uri"),bun.getString("summary")).start();
        					Icomment_less.this.finish();
        						}
        					});
        						}
        					}.start();

                		}
                	}
                });
    }
    /**
     * Runs the share calls on its own thread. Content, url and title are copied in at
     * construction, so the thread can still run after finish.
     */
    private class SynchThread extends Thread{
    	private String content,url,title;
    	public SynchThread(String content,String url,String title) {
    		this.content = content;
    		this.url=url;
    		this.title=title;
    	}
    	/**
    	 * Each authorized target gets its own update, with a different key for the text, and one
    	 * catch wraps all three, so an exception on an earlier target skips the later ones.
    	 */
    	public void run() {
    		super.run();
    		try{
    			if (UMSnsService.isAuthorized(Icomment_less.this,UMSnsService.SHARE_TO.SINA) ){
    				HashMap<String, String> data = new HashMap<String, String>();
    				data.put("sina", content);
    				data.put("url", url);
    				data.put("title", title);
    				UMSnsService.update(Icomment_less.this, UMSnsService.SHARE_TO.SINA,data, UMSnsService.getDefaultMsg(Icomment_less.this, UMSnsService.SHARE_TO.SINA));
    			}
    			if (UMSnsService.isAuthorized(Icomment_less.this,UMSnsService.SHARE_TO.RENR) ){
    				HashMap<String, String> data = new HashMap<String, String>();
    				data.put("rr", content);
    				data.put("url", url);
    				data.put("title", title);
    				UMSnsService.update(Icomment_less.this, UMSnsService.SHARE_TO.RENR, data, UMSnsService.getDefaultMsg(Icomment_less.this, UMSnsService.SHARE_TO.RENR));
    			}
    			if (UMSnsService.isAuthorized(Icomment_less.this,UMSnsService.SHARE_TO.TENC) ){
    				HashMap<String, String> data = new HashMap<String, String>();
    				data.put("tencent", content);
    				data.put("url", url);
    				data.put("title", title);
    				UMSnsService.update(Icomment_less.this, UMSnsService.SHARE_TO.TENC, data, UMSnsService.getDefaultMsg(Icomment_less.this, UMSnsService.SHARE_TO.TENC));
    			}  			
    		}catch(Exception e){
    			e.printStackTrace();
    		}    
    	}
    }
    /**
     * MobclickAgent.onResume here and onPause below are paired so each visible period is reported.
     */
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
}

/*
 * Serves as either an information-correction form or a feedback form, chosen by the errorType
 * extra: "1" shows the correction submit button and texts, anything else the feedback ones.
 * setViews fills the contact field from the intent, and setOnListener attaches a handler to each
 * submit button. Both handlers run the same steps: require non-blank content and contact, send
 * them with the userid and partnerid extras through errorCheck, then react to the returned status.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.Method;

import java.util.Map;

public class NearbyInfoError extends Activity {
	 private EditText nearby_error_email,nearby_error_propurse_edit;
	 private Intent intent;
	 private ImageView nearby_error_submit,nearby_feedback_submit;
	 private TextView infoErroTitle,propurse_txt_top;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_info_error);
		setViews();
		setOnListener();
	}
	//初始化UI
	private void setViews(){
		nearby_error_email = (EditText)findViewById(R.id.nearby_error_email);
		nearby_error_submit = (ImageView)findViewById(R.id.nearby_error_submit);
		nearby_error_propurse_edit = (EditText)findViewById(R.id.nearby_error_propurse_edit);
		nearby_feedback_submit = (ImageView)findViewById(R.id.nearby_feedback_submit);
		infoErroTitle = (TextView)findViewById(R.id.infoErroTitle);
		propurse_txt_top = (TextView)findViewById(R.id.propurse_txt_top);
		try {
			intent = getIntent();
			// Only one of the two submit buttons is made visible, so only that button's listener
			// can be reached.
			if("1".equals(intent.getStringExtra("errorType"))){//信息纠错
				nearby_error_submit.setVisibility(View.VISIBLE);
				nearby_feedback_submit.setVisibility(View.GONE);
				infoErroTitle.setText("信息补充/纠错");
				propurse_txt_top.setText(getResources().getString(R.string.nearby_error_propurse));
				nearby_error_propurse_edit.setHint(getResources().getString(R.string.error_hint));
			}else{
				nearby_feedback_submit.setVisibility(View.VISIBLE);
				nearby_error_submit.setVisibility(View.GONE);
				infoErroTitle.setText("意见反馈");
				propurse_txt_top.setText(getResources().getString(R.string.feedback_tips));
				nearby_error_propurse_edit.setHint(getResources().getString(R.string.feedback_hint));
			}
			//用户联系方式填写
			String contact = intent.getStringExtra("tel");
			if(!"".equals(intent.getStringExtra("email")))
				contact = intent.getStringExtra("email");
			nearby_error_email.setText(contact);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//设置监听，为页面变换控件设置监听回调函数 
	private void setOnListener(){
		nearby_error_submit.setOnClickListener(new View.OnClickListener() {//信息纠错提交
			@Override
			public void onClick(View v) {
				try {
					String propurse = "",email ="";
					// Whitespace-only input counts as empty. The kept text is trimmed below, so
					// both values sent are trimmed.
					if(nearby_error_propurse_edit.getText()!=null&&!"".equals(nearby_error_propurse_edit.getText().toString().trim())){
						propurse = nearby_error_propurse_edit.getText().toString();
					}
					if(nearby_error_email.getText()!=null&&!"".equals(nearby_error_email.getText().toString().trim())){
						email = nearby_error_email.getText().toString();
					}
					propurse = propurse.trim();
					email = email.trim();
					if(!"".equals(propurse)&&!"".equals(email)){
						// The call is made on the UI thread, and its reply is read by the keys
						// status and message. YES clears the fields and closes the screen, NO
						// shows the server's message, and any other status does nothing.
						Map<String,String> result = Method.getInstance().errorCheck(intent.getStringExtra("userid"), intent.getStringExtra("partnerid"), propurse, email);
						if("YES".equals(result.get("status"))){
							nearby_error_email.setText("");
							nearby_error_propurse_edit.setText("");
							Toast.makeText(NearbyInfoError.this, "提交成功", Toast.LENGTH_LONG).show();
							finish();
						}else if("NO".equals(result.get("status"))){
							Toast.makeText(NearbyInfoError.this, result.get("message"), Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(NearbyInfoError.this, "意见内容或联系方式不能为空！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(NearbyInfoError.this, "服务器异常提交失败！", Toast.LENGTH_LONG).show();
				}
			}
		});
		// Runs the same steps as the correction handler, including the errorCheck call with the
		// same arguments.
		nearby_feedback_submit.setOnClickListener(new View.OnClickListener() {//意见反馈提交
			@Override
			public void onClick(View v) {
				try {
					String propurse = "",email ="";
					if(nearby_error_propurse_edit.getText()!=null&&!"".equals(nearby_error_propurse_edit.getText().toString().trim())){
						propurse = nearby_error_propurse_edit.getText().toString();
					}
					if(nearby_error_email.getText()!=null&&!"".equals(nearby_error_email.getText().toString().trim())){
						email = nearby_error_email.getText().toString();
					}
					propurse = propurse.trim();
					email = email.trim();
					if(!"".equals(propurse)&&!"".equals(email)){
						Map<String,String> result = Method.getInstance().errorCheck(intent.getStringExtra("userid"), intent.getStringExtra("partnerid"), propurse, email);
						if("YES".equals(result.get("status"))){
							nearby_error_email.setText("");
							nearby_error_propurse_edit.setText("");
							Toast.makeText(NearbyInfoError.this, "提交成功", Toast.LENGTH_LONG).show();
							finish();
						}else if("NO".equals(result.get("status"))){
							Toast.makeText(NearbyInfoError.this, result.get("message"), Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(NearbyInfoError.this, "意见内容或联系方式不能为空！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(NearbyInfoError.this, "服务器异常提交失败！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
}

/*
 * Binds an account. It reads a user name and password, checks them, and adds them to the parameter
 * map carried by the launching intent. BindThread then posts that map through
 * HaoDialog.loginRegister. On success it stores the map through Method and sends message 1; on
 * failure or an exception it sends 0. The handler hides the progress bar, shows a toast, and
 * finishes the screen on success.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarilor.Method;
import com.manager.CommonAccount;

import java.util.HashMap;

public class BindActivity extends Activity {
	private ProgressBar myProgressBar;
	private ImageButton btn_bind;
	private EditText userName, pwd;
	private Bundle bundle;
	/**
	 * Built with this activity as its argument while the activity itself is still being
	 * constructed.
	 */
	HaoDialog loginDialog=new HaoDialog(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_view);
		setViews();
		setListener();
	}

	public void setViews() {
		userName = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.password);
		myProgressBar = (ProgressBar) findViewById(R.id.myprogress_bar);
		btn_bind = (ImageButton) findViewById(R.id.btn_bind);
		// The launching intent must carry extras holding a "params" HashMap, because onClick casts
		// that entry and writes into the same map.
		bundle=getIntent().getExtras();
	}

	public void setListener(){
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (inputCheck()) {
						HashMap<String, String> params=(HashMap<String, String>) bundle.get("params");
						String name=userName.getText().toString();
						String pass=pwd.getText().toString();
						// The untrimmed texts are stored, even though inputCheck tests trimmed
						// ones.
						params.put("username", name);
						params.put("password", pass);
						new BindThread(params).start();
					}
			}
		});
	}
	
	private boolean inputCheck() {
		if ("".equals(userName.getText().toString().trim())) {
			Toast.makeText(BindActivity.this, "请输入用户名!", Toast.LENGTH_SHORT)
					.show();
			userName.requestFocus();
			return false;
		} else {
			String pwdStr = pwd.getText().toString();
			// The password passes only if its trimmed length is at least 6: "12345" is rejected
			// and "123456" is accepted.
			if ("".equals(pwdStr.trim()) || pwdStr.trim().length() <= 5) {
				Toast.makeText(BindActivity.this, "密码长度应为6—12位！",
						Toast.LENGTH_SHORT).show();
				pwd.requestFocus();
				return false;
			}
		}
		return true;
	}

	private class BindThread extends Thread {
		private HashMap<String, String> map;
		public BindThread(HashMap<String, String> params) {
			map=params;
		}
		@Override
		public void run() {
			super.run();
				try {
					CommonAccount comm=loginDialog.loginRegister(
							"https://www2.deals.example/wap/include/Login.php",
							map);
					// A null result and a false status both count as failure.
					if (comm != null && comm.isStatus()) {
						Method.getInstance().addAcccounts(map);
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}

		}
	}

	/**
	 * Created during construction on the main thread, so messages sent from BindThread are handled
	 * there and can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
			public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				myProgressBar.setVisibility(View.GONE);
				Toast.makeText(BindActivity.this, "绑定失败,请检查账号密码是否正确！", Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				myProgressBar.setVisibility(View.GONE);
				// finish only schedules the screen to close, so the toast after it still appears.
				BindActivity.this.finish();
				Toast.makeText(BindActivity.this, "绑定成功", Toast.LENGTH_SHORT)
				.show();
				break;
			default:
				break;
			}
		}
	};

}

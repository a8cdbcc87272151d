/*
 * Collects details for a new nearby shop entry and submits them, uploading the shop's picture
 * alongside. onCreate binds views and category ids, fills the category and subcategory spinners,
 * then attaches listeners; this order matters because getSubCate indexes cateid with cate_index.
 * Subcategories are read from the local DBHelper database; when none are stored they are fetched
 * from the server on a worker thread, stored, and swapped into the spinner on the UI thread.
 * Submitting starts the picture upload and a separate form post, and each reports back through
 * runOnUiThread.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.db.DBHelper;
import com.manager.CommonAccount;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyAddDetail extends Activity {
	private EditText price, tel,address,summary;
	private String[] a_cate;
	private Button submit;
	private Spinner cate,sub_cate;
	/**
	 * Position of the selected top-level category. It indexes both a_cate and cateid, so those two
	 * arrays are expected to line up. It starts at 0 to match the spinner's initial selection.
	 */
	private int cate_index = 0;
	private DBHelper dbh;
	/**
	 * Cursor currently backing the subcategory spinner; it is replaced on every category change.
	 */
	private Cursor cursor;
	String[] cateid;
	private String name,picname;
	private TextView shop;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_add_detail);
		findView();
		initView();
		setOnlistener();
	}
	private void setOnlistener(){
		cate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner reports position 0 when first laid out. Because cate_index already
				// starts at 0, that first callback does not query again after getSubCate has run.
				if(cate_index!=position){
					cate_index = position;
					cursor = dbh.select(cateid[cate_index]);
					int rows_num = cursor.getCount(); 
					// With stored rows the adapter is built here directly; otherwise getSubCate
					// loads the rows and installs its own adapter.
					if (rows_num != 0) {
						SimpleCursorAdapter cursoradapter=new SimpleCursorAdapter(NearbyAddDetail.this,
								android.R.layout.simple_spinner_item,cursor,new String[]{"name"},new int[]{android.R.id.text1});
						cursoradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sub_cate.setAdapter(cursoradapter);
					} else {
						// 本地没有该分类的子分类：同打开时一样从服务器取
						getSubCate();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		sub_cate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// Builds the picture name from year, month (Calendar months start at 0, hence the
				// +1), day, hour, minute and millisecond with no padding, then .png. The same name
				// goes into the form as imgname.
				picname = new StringBuilder().append(String.valueOf(cal.get(Calendar.YEAR))).append(cal.get(Calendar.MONTH)+1).append(cal.get(Calendar.DAY_OF_MONTH)).append(cal.get(Calendar.HOUR_OF_DAY)).append(cal.get(Calendar.MINUTE)).append(cal.get(Calendar.MILLISECOND)).append(".png").toString();
				// The upload starts before the form post and runs independently of it. picname is
				// assigned first because ThreadUploadPic reads that field.
				new ThreadUploadPic().start();
				final Map<String,String> params = new HashMap<String,String>();
				params.put("cmd", "add");
				params.put("user_id", CommonAccount.getInstance().getId());
				params.put("address", address.getText().toString());
				params.put("tel", tel.getText().toString());
				params.put("a_c", BaseApp.getUsed_nearby_cityid());
				params.put("a_c_s", BaseApp.area_id);
				params.put("p_c", cateid[cate_index]);
				// The subcategory spinner is backed by a cursor adapter, so its selected item is
				// the cursor moved to that row. With no rows it is null and an empty value is
				// sent.
				Cursor sub = (Cursor) sub_cate.getSelectedItem();
				params.put("p_c_s", sub == null ? "" : sub.getString(cursor.getColumnIndex("id")));
				params.put("sname", name);
				params.put("avgprice", price.getText().toString());
				params.put("description", summary.getText().toString());
				params.put("imgname", picname);
				params.put("latlng", BaseApp.getLatlong());
				// The post runs off the UI thread, and its result comes back through runOnUiThread
				// because Toasts and finish must run there. A non-null reply is shown as is and
				// closes the screen; null keeps the form open for another try.
				new Thread() {
					public void run() {
						final String result = new HttpComm().httpPost("http://www2.shop-portal.example/wap/include/PartnerAdd.php", params);
						runOnUiThread(new Runnable() {
							public void run() {
								if(result !=null){
									Toast.makeText(NearbyAddDetail.this, result, Toast.LENGTH_SHORT).show();
									finish();
								}else
									Toast.makeText(NearbyAddDetail.this, "网络出错了，请稍候再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.start();
			}
		});
		
	}
	/**
	 * Reads the shop name from the launching intent's extras, prefills the address from BaseApp's
	 * city and detail address, and loads the subcategories for the initial category.
	 */
	private void initView() {
		name = getIntent().getExtras().getString("shopname");
		shop.setText(name);
		address.setText(BaseApp.getCity()+BaseApp.getDetailAddress());
		a_cate = getResources().getStringArray(R.array.nearby_items_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, a_cate);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cate.setAdapter(adapter);
		getSubCate();
	}
	private void getSubCate(){
		// Created lazily so that either initView or the category listener can be the first caller.
		if(dbh==null){
			dbh = new DBHelper(this);
		}
		cursor = dbh.select(cateid[cate_index]);
		int rows_num = cursor.getCount(); 
		if (rows_num == 0) {
			// 子分类在后台从服务器取，存好后再显示
			new Thread() {
				public void run() {
					getCateFromServer();
					runOnUiThread(new Runnable() {
						public void run() {
							cursor = dbh.select(cateid[cate_index]);
							((SimpleCursorAdapter) sub_cate.getAdapter()).changeCursor(cursor);
						}
					});
				}
			}.start();
		}
		SimpleCursorAdapter cursoradapter=new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item,cursor,new String[]{"name"},new int[]{android.R.id.text1});
		cursoradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sub_cate.setAdapter(cursoradapter);
	}
	/**
	 * Runs on a worker thread. The request carries no category, and each returned object is stored
	 * through dbh.insert with its pid, name and sid. A JSON error stops the loop, but rows
	 * inserted before it stay. A null or empty reply stores nothing.
	 */
	private void getCateFromServer(){
		Map<String,String> params = new HashMap<String, String>();
		params.put("cmd", "partner");
		params.put("flag", "sub");
		JSONArray result = new HttpComm().httpPosttoJsonArray("http://www2.shop-portal.example/wap/include/PartnerAdd.php", params);
		if(result!=null){
			int length = result.length();
			if (length > 0) {
				try {
					JSONObject obj;
					for (int i = 0; i < length; i++) {
						obj = result.getJSONObject(i);
						dbh.insert(obj.getString("pid"), obj.getString("name"), obj
								.getString("sid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void findView() {
		// cateid holds the id for each entry of the category spinner and is indexed by cate_index.
		cateid = getResources().getStringArray(R.array.nearby_filter_items);
		shop = (TextView) findViewById(R.id.tv_shopname);
		price = (EditText) findViewById(R.id.et_price);
		tel = (EditText) findViewById(R.id.et_tel);
		address = (EditText)findViewById(R.id.et_address);
		summary = (EditText) findViewById(R.id.et_summary);
		submit = (Button) findViewById(R.id.submit);
		cate = (Spinner) findViewById(R.id.cate);
		sub_cate = (Spinner)findViewById(R.id.sub_cate);
	}
	 //根据按下返回键的行为判断是否提示用户是否放弃本次操作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode,event);
        // The back key opens the confirmation dialog instead of leaving at once; the method
        // returns false for every key.
        switch (keyCode) {
        //根据返回键的按键，进入对话框
            case KeyEvent.KEYCODE_BACK:
                openGaveInDialog();
                break;
        }
        return false;
    }
    /**
     * Asks whether to discard the form. Only the positive button finishes the activity; the
     * negative one just closes the dialog.
     */
    private void openGaveInDialog() {
             AlertDialog.Builder builder = new AlertDialog.Builder(NearbyAddDetail.this);    
            //设置对话框的图标
            builder.setIcon(R.drawable.exit);    
            //设置对话框的内容
            builder.setMessage("确实要舍弃此次操作吗？");    
            //设置对话框的标题
            builder.setTitle("放弃？");    
           //设置对话框的按钮
            builder.setPositiveButton("舍   弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    NearbyAddDetail.this.finish();   
                }
            });
            builder.setNegativeButton("取   消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });  
            builder.create().show();
        }
	/**
	 * Uploads the picture at the intent's filepath extra under picname, then shows the server
	 * reply, or a failure message when the reply is null. Any exception ends the thread with no
	 * message.
	 */
	class ThreadUploadPic extends Thread{
		@Override
		public void run(){
			try{
				final String uploadResult = Method.getInstance().upLoadPic(picname,null, getIntent().getExtras().getString("filepath"),  "http://dp.shop-portal.example/pic_upload.php");
				// Toasts must be shown on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(uploadResult!=null){
							Toast.makeText(NearbyAddDetail.this,uploadResult, Toast.LENGTH_SHORT).show();
							System.out.println(uploadResult);
						}else{
							Toast.makeText(NearbyAddDetail.this, "很抱歉，图片上传失败！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}catch (Exception e) {}
		}
	}
}

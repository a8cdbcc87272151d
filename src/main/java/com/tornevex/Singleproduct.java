/*
 * Shows the details of one deal and lets the user buy, call, open a map, add it to favorites,
 * share it, see more, comment, or enlarge the cover image. All product fields live in the intent's
 * Bundle. When intent_type is 1 the caller has already filled that Bundle, so the screen is drawn
 * at once. Otherwise LoadDataThread fetches the product JSON by lotery_id and copies every key
 * into the same Bundle. It then posts message 1 to the handler, which runs initView on the UI
 * thread and dismisses the progress dialog. findView must run before initView and setOnlistener,
 * since both use the views it binds.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilor.HttpComm;
import com.drarilor.Method;
import com.drarilor.ProductHandler;
import com.tornevex.app.BaseApp;
import com.manager.City;
import com.manager.CommonAccount;
import com.manager.Dection;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品信息主类
 */
public class Singleproduct extends Activity
{
    /**
     * The views below are bound in findView; initView and every click listener assume they are
     * already set.
     */
    private TextView summary;
    private TextView oriprice;
    private TextView price;
    private TextView discount;
    private Button qiangou;
    private Button tel, map, like, share,more;
    private TextView shop;
    private TextView high;
    private TextView tip;
    private TextView number;
    private ImageButton comment;

    /**
     * Fetches the cover image and hands it back through a callback in initView.
     */
    private AsyncImageLoader asyncImageLoader;
    /**
     * Written by LoadDataThread on its background thread with the last fetched product JSON.
     */
    private JSONObject jsonObj;
    /**
     * Created only on the fetch path of onCreate, so it stays null when intent_type is 1.
     */
    private ProgressDialog m_progressDlg;
    Field mBottomLeftStrip,mBottomRightStrip;

    /**
     * Last cover image that loaded, passed to the enlarge dialog when the image is tapped; null
     * until a load succeeds.
     */
    private Drawable draw;

    /**
     * The intent extras, which every display step and listener reads from; LoadDataThread adds the
     * fetched keys to it.
     */
    private Bundle bundle;

    private ImageView img;

    /**
     * Helper that rounds the cover bitmap's corners and shows the enlarged image dialog.
     */
    HaoDialog haoDialog = new HaoDialog(this);

    private boolean isload = false;
    
    /**
     * Holds the "score_rule_dialog" flag; true means sharing skips the score-rule dialog.
     */
    private SharedPreferences preferences;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        asyncImageLoader = new AsyncImageLoader();
        setContentView(R.layout.singleproduct);
        
        bundle = getIntent().getExtras();
        // Copies the saved flag into BaseApp so the share listener can check it without reading
        // preferences again.
        preferences=getSharedPreferences("HUASUAN_RPEF", MODE_PRIVATE);
        BaseApp.setScoreRuleDialogShow(preferences.getBoolean("score_rule_dialog", false));
        // A missing intent_type reads as 0, so any value other than 1 takes the fetch path below.
        if (1 == bundle.getInt("intent_type"))
        {
     
            findView();
            initView();
            setOnlistener();
        }
        else
        {
            // Listeners are attached before the data arrives; they read the bundle at click time,
            // so they see the fetched keys once the thread has stored them.
            findView();
            setOnlistener();
            // The dialog is created before the thread starts so the handler has something to
            // dismiss.
            m_progressDlg = BaseApp.createProgressBar(this);
            new LoadDataThread(bundle.getString("lotery_id")).start();
         }
    }

    @SuppressWarnings("rawtypes")
    private void initView()
    {
        // 设置产品信息
        if (bundle.getString("summary") != null)
        {
            summary.setText(bundle.getString("summary"));
            
        }
        // String.valueOf lets a missing summary log as "null" instead of failing.
        Log.e("summary", String.valueOf(bundle.getString("summary")));

        if (bundle.getString("market_price") != null)
        {
            oriprice.setText(bundle.getString("market_price"));
        }
        if (bundle.getString("team_price") != null)
        {
            // For example, team_price "39" shows as "¥39".
            price.setText("¥" + bundle.getString("team_price"));
        }
        if (bundle.getString("discount") != null)
        {
            discount.setText(bundle.getString("discount"));
        }
        if (bundle.getString("now_number") != null)
        {
            // For example, now_number "120" shows as "已有120人购买".
            number.setText("已有" + bundle.getString("now_number") + "人购买");
        }
        if (bundle.getString("address") != null)
        {
            shop.setText(bundle.getString("address").trim());
        }
        if (bundle.getString("highlights") != null)
        {
            high.setText(bundle.getString("highlights").trim());
        }
        if (bundle.getString("tips") != null)
        {
            tip.setText(bundle.getString("tips").trim());
        }

        // 设置图片
        String imgURL = bundle.getString("image");
        // On success the drawable is kept in draw, turned into a bitmap and given a corner radius
        // of 10; a null result or a missing URL shows the default image.
        if (imgURL != null)
        {
       
            asyncImageLoader.loadDrawable(imgURL, new AsyncImageLoader.ImageCallback() {    
                public void imageLoaded(Drawable imageDrawable, String imageUrl) {           
                	
                     if(imageDrawable   !=   null){
                    	 draw=imageDrawable;
                      Bitmap temp  =  haoDialog.drawableToBitmap(imageDrawable);
                      temp  = haoDialog.getRoundedCornerBitmap(temp, 10f);
                      img.setImageBitmap(temp);
                     }else
                    	 img.setImageResource(R.drawable.defaultimg);
                     	
                     	
                }            });   

       }   
        else
        {
            img.setImageResource(R.drawable.defaultimg);
        }

     
    }


    /**
     * Every handler reads the bundle when clicked, not when attached.
     */
    private void setOnlistener()
    {
        // 直接抢购
        qiangou.setOnClickListener(new View.OnClickListener()
        {
         
            public void onClick(View v)
            {
            	
            // Only acts when "isbook" is absent; when present, the button does nothing here and
            // findView has swapped its background.
            if(bundle.getString("isbook")==null){
            	
            
                // A logged-in user goes to RushPurchasing with a payment page URL built from user
                // id, product id and city id; otherwise the login screen opens.
                if (CommonAccount.getInstance().isStatus())
                {
                
                    String uri = "https://www2.deals.example/wap/include/Payment.php?user_id="+CommonAccount.getInstance().getId()+"&id="+bundle.getString("id")+"&city_id="+City.getInstance().getId();
                    Intent intent = new Intent(Singleproduct.this, RushPurchasing.class);
                    intent.putExtra("urlStr",uri);
                    startActivity(intent);

                }
                else
                {
                    Intent intent = new Intent(Singleproduct.this, LoginActivity.class);
                    startActivity(intent);

                }
            }
            }
        });

        // 点击打电话
        tel.setOnClickListener(new View.OnClickListener()
        {
          
            public void onClick(View v)
            {
                if (bundle.getString("phone") != null)
                {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves the call
                    // to the user.
                    Uri uri = Uri.parse("tel:" + bundle.getString("phone"));
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(it);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "暂无电话信息", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // 点击进入地图
        map.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // Both longlat and shopname are needed. For example, longlat "30.1,120.2" with
                // shopname "A" gives "geo:30.1,120.2?q=30.1,120.2(A)", a pin labeled with the shop
                // name.
                if (bundle.getString("longlat") != null && bundle.getString("shopname") != null)
                {
                    Uri uri = Uri.parse("geo:" + bundle.getString("longlat") + "?q=" + bundle.getString("longlat") + "(" + bundle.getString("shopname") + ")");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "暂无地图信息", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // 喜欢就去收藏
        like.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Checks run in order: logged in, then network, then the favorite request.
                if (CommonAccount.getInstance().isStatus())
                {
                    if (Dection.isConnected(Singleproduct.this))
                    {
                        toFavorite();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "检测不到网络信号", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(Singleproduct.this, "收藏前,请先登录!", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Singleproduct.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        // 分享出去
        share.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// With the flag false, the score-rule dialog is shown first and sharing starts
            	// only from its positive button; with it true, the share chooser opens at once.
            	if(!BaseApp.isScoreRuleDialogShow()){
   				    AlertDialog.Builder diaog = BaseApp.showScoreDetailDialog(Singleproduct.this, "");
   					diaog.setIcon(R.drawable.score_balance1);
   					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
       				View textEntryView = inflater.inflate(R.layout.scoreruledialog, null);
       				
       				((TextView)textEntryView.findViewById(R.id.scoreRuleTxt)).setText(R.string.score_rule_shareCustomer);
          			final CheckBox  ck_show= (CheckBox)textEntryView.findViewById(R.id.score_rule_check);
          	        // Each change is saved to preferences and BaseApp right away; it affects the
          	        // next tap on share, not the dialog now showing.
          	        ck_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
       				{
       					@Override
       					public void onCheckedChanged(
       							CompoundButton buttonView,
       							boolean isChecked) 
       					{
       						if(isChecked)
       						{
       							preferences.edit().putBoolean("score_rule_dialog", true).commit();
       							BaseApp.setScoreRuleDialogShow(true);
       						}
       						else
       						{
       							preferences.edit().putBoolean("score_rule_dialog", false).commit();
       							BaseApp.setScoreRuleDialogShow(false);
       						}
       					}
       				});
       				
          	      TextView show_text = (TextView)textEntryView.findViewById(R.id.score_rule_show);
          	      // Tapping the label flips the checkbox and stores the new value, so users can
          	      // toggle it by its text.
          	      show_text.setOnClickListener(new View.OnClickListener() 
       				{
       					@Override
       					public void onClick(View v) 
       					{
       						if(!ck_show.isChecked())
       						{
       							ck_show.setChecked(true);
       							BaseApp.setScoreRuleDialogShow(true);
       							preferences.edit().putBoolean("score_rule_dialog", true).commit();
       						}
       						else
       						{
       							ck_show.setChecked(false);
       							BaseApp.setScoreRuleDialogShow(false);
       							preferences.edit().putBoolean("score_rule_dialog", false).commit();
       						}
       					}
       				});
   					diaog.setView(textEntryView);
   					diaog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

   						@Override
   						public void onClick(DialogInterface dialog, int which) {
   							dialog.dismiss();
   							Intent intent = new Intent(Intent.ACTION_SEND);
   							intent.setType("text/plain");
   							intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");
   							// A promotion text, when present, replaces the summary; the url is
   							// appended directly with no separator.
   							if(bundle.getString("promotion")==null)
   							intent.putExtra(Intent.EXTRA_TEXT, bundle.getString("summary")+bundle.getString("url"));
               			else
               				intent.putExtra(Intent.EXTRA_TEXT, bundle.getString("promotion")+bundle.getString("url"));
   							// The chooser is titled with this activity's title.
   							startActivity(Intent.createChooser(intent, getTitle()));
   						}
   					});
   					diaog.create().show();
            	}
            	else{
	                Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("text/plain");
	                intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");
	                if(bundle.getString("promotion")==null)
	    			intent.putExtra(Intent.EXTRA_TEXT, bundle.getString("summary")+bundle.getString("url"));
	    			else
	    				intent.putExtra(Intent.EXTRA_TEXT, bundle.getString("promotion")+bundle.getString("url"));
		
	                startActivity(Intent.createChooser(intent, getTitle()));
            	}
            }
        });

        // 更多优惠
        more.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                // Productdetail receives only the product id.
                Bundle bun = new Bundle();
                bun.putString("id", bundle.getString("id"));
                Intent intent = new Intent(Singleproduct.this, Productdetail.class);
                intent.putExtras(bun);
                startActivity(intent);
            }
        });

        // 去评论
        comment.setOnClickListener(new View.OnClickListener()
        {
           
            public void onClick(View v)
            {
                // Forwards the fields the comment screen needs from this bundle.
                Intent intent = new Intent(Singleproduct.this, SingleProCommentActivity.class);
                intent.putExtra("id", bundle.getString("id"));
                intent.putExtra("shopname", bundle.getString("shopname"));
                intent.putExtra("url", bundle.getString("url"));
                intent.putExtra("summary", bundle.getString("summary"));
                intent.putExtra("pgroup_id", bundle.getString("pgroup_id"));
                startActivity(intent);
            	
            }
        });
        
        // 点击放大图封面
        img.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
            {
            	// draw is null here if the cover has not loaded yet.
            	haoDialog.ImageDialog(draw, findViewById(R.id.imageView1));
            }
        });
    }

    // 执行收藏请求
    protected void toFavorite()
    {
        // user_id and team_id identify the favorite. The request runs on a new thread, and the
        // reply message is shown on the UI thread.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", CommonAccount.getInstance().getId());
        map.put("team_id", bundle.getString("id"));

        new Thread()
        {
            public void run()
            {
        HttpComm http = new HttpComm();
        final JSONObject jsonObject = http.httpGet("http://www2.deals.example/wap/include/Favorite.php", map);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
        String mes = "";
        try
        {
            // If the response is null or has no "message", the toast shows empty text.
            if (jsonObject != null)
            mes = jsonObject.getString("message");
        }
        catch (JSONException e)
        {
       
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
            }
        });
            }
        }.start();
    }

    /**
     * Binds every view and must run before initView and setOnlistener.
     */
    private void findView()
    {
        summary = (TextView) findViewById(R.id.summary);
        oriprice = (TextView) findViewById(R.id.tv_oriprice);
        price = (TextView) findViewById(R.id.tv_price);
        discount = (TextView) findViewById(R.id.tv_discount);
        shop = (TextView) findViewById(R.id.tv_shop);
        high = (TextView) findViewById(R.id.tv_highlight);
        tip = (TextView) findViewById(R.id.tips);
        number = (TextView) findViewById(R.id.textView1);
        qiangou = (Button) findViewById(R.id.qiangou);
        tel = (Button) findViewById(R.id.btn_tel);
        map = (Button) findViewById(R.id.btn_map);
        like = (Button) findViewById(R.id.btn_like);
        share = (Button) findViewById(R.id.btn_share);
        more = (Button) findViewById(R.id.btn_more);
        comment = (ImageButton) findViewById(R.id.btn_commont);
        // A booking item gets a different button background; the buy listener ignores clicks in
        // that case.
        if(bundle.getString("isbook")!=null){
        	qiangou.setBackgroundResource(R.drawable.btn_book);
        	
        }
        img = (ImageView) findViewById(R.id.imageView1);
     
    }

    @Override
    public void onResume()
    {
    	 super.onResume();
        // The analytics session is started here and paired with the onPause call below.
        MobclickAgent.onResume(this); 
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    
    /**
     * Created on the main thread during construction, so handleMessage runs on the UI thread; 0
     * means no data or a failed load, 1 means the bundle is filled.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case 0:
                if (m_progressDlg != null || m_progressDlg.isShowing())
                {
                    m_progressDlg.dismiss();
                }
                Toast.makeText(Singleproduct.this, "没有详细信息！", Toast.LENGTH_LONG).show();
                break;
            case 1:
                // The view is filled from the updated bundle before the progress dialog is
                // dismissed.
                initView();
                if (m_progressDlg == null && !m_progressDlg.isShowing())
                {

                }
                else
                {
                    m_progressDlg.dismiss();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Fetches one product by id off the UI thread and reports back only through handler messages.
     */
    class LoadDataThread extends Thread
    {
        private String lotery_id;

        public LoadDataThread(String lotery_id)
        {
            super();
            this.lotery_id = lotery_id;

        }

        @Override
        @SuppressWarnings("rawtypes")
        public void run()
        {

            super.run();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("team_id", lotery_id);
            try
            {
                // Sends team_id to the detail endpoint; a null result counts as no data.
                jsonObj = Method.getInstance().queryLotteryInfo("http://www2.deals.example/wap/include/ProductDetailList.php", params);
                if (jsonObj != null)
                {
                    // Every top-level key is stored as a string via "" + value, so numbers and
                    // nested objects become their text; same-named keys overwrite the intent
                    // extras.
                    Iterator<?> itr = jsonObj.keys();
                    while (itr.hasNext())
                    {
                        String key = (String) itr.next();
                        bundle.putString(key, "" + jsonObj.get(key));
                    }
                    if (bundle.getString("summary") != null)
                    bundle.putString("summary", ProductHandler.StringFilter(bundle.getString("summary")));
                    handler.sendEmptyMessage(1);
                }
                else
                {
                    handler.sendEmptyMessage(0);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
            }
        }
    }
    
}

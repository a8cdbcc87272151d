/*
 * Shows a user's uploaded images as a strip of thumbnails with one large preview, a title and an
 * upload date. onCreate looks up the views and intent extras, then LoadCustomerImgThread fetches
 * the list off the main thread and signals handler, which builds CustomerImgAdapter over that same
 * list. Thumbnails load through AsyncImageLoader. Once loaded, the item at position 0 also fills
 * the preview, and a click on any item replaces it. The large image URL is the thumbnail URL cut
 * at its last underscore with .png added, and thumbnails that fail are dropped from the shared
 * list.
 */
package com.tornevex;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilor.Method;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberCenterCustomerImageActivity extends Activity {

	private Gallery myGallery;
	private ImageView big_up_img,btn_back;
	private TextView up_image_time,txt_image_title;
	private Bundle bundle;
	/**
	 * Filled by LoadCustomerImgThread and handed to the adapter as the same object, so removals
	 * made by the adapter also shift the positions the click listener reads.
	 */
	private List<HashMap<String, Object>> list;
	private AsyncImageLoader asyncImageLoader;
	private CustomerImgAdapter customerImgAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membercentercustomerimage);
		setViews();
		setOnListener();
		// Must follow setViews, which reads the extras into bundle. The intent must carry extras
		// or bundle is null here; a missing user_id is passed on as null.
		new LoadCustomerImgThread(bundle.getString("user_id")).start();
	}
	
	private void setViews()
	{
		asyncImageLoader = new AsyncImageLoader();
		bundle = this.getIntent().getExtras();
		myGallery = (Gallery)findViewById(R.id.member_mage_gallery);
		big_up_img = (ImageView)findViewById(R.id.img_uploading_pic);
		up_image_time = (TextView)findViewById(R.id.up_image_time);
		txt_image_title = (TextView)findViewById(R.id.txt_image_title);
		btn_back = (ImageView)findViewById(R.id.btn_backTo);
	}
	
	private void setOnListener()
	{
		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the shared list, which may have shrunk after failed thumbnails;
				// the gallery shows that same list, so the two stay in step.
				Map<String,Object> map = list.get(position);
			    String imageUrl = map.get("image").toString();
			    if(imageUrl!=null){
			    	// For example, .../abc_s.jpg gives end at the last underscore and the large
			    	// URL .../abc.png. With no underscore, nothing on screen changes.
			    	int end = imageUrl.lastIndexOf("_"); //从此处将路径截断
			    	if(end!=-1){
			    	   String big_img_url = imageUrl.substring(0, end) + ".png";
                       // An image not yet cached is downloaded; one that can't be had shows
                       // defaultimg.
                       Drawable bigDrawable = asyncImageLoader.loadImageFromCache(big_img_url);
                       if (bigDrawable == null) bigDrawable = AsyncImageLoader.loadImageFromUrl(big_img_url);
			    	   if (bigDrawable != null) {
							// The cast relies on the loader returning a BitmapDrawable.
							BitmapDrawable bd = (BitmapDrawable)bigDrawable;
							big_up_img.setImageBitmap(bd.getBitmap());
			    		}else{
			    			
			    			big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.defaultimg));
			    		}
			    	    txt_image_title.setText(map.get("name")==null?"":map.get("name").toString());
						up_image_time.setText(map.get("date")==null?"":("上传于:"+map.get("date").toString()));
						
			    	}
			    }
			}				
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MemberCenterCustomerImageActivity.this.finish();
			}
		});
	}
	
	
	/**
	 * Binds each map's image URL to a gallery cell and reports the count and items straight from
	 * the list it was given.
	 */
	class CustomerImgAdapter extends BaseAdapter {
		
		int mGalleryItemBackground;
		private Context mContext;
		private List<HashMap<String, Object>> list;
		
		public CustomerImgAdapter(Context c,List<HashMap<String, Object>> l) {
			mContext = c;
			list = l;
			// Reads galleryItemBackground from the activity theme, with 0 when it is absent, which
			// leaves items without that background.
			TypedArray a = obtainStyledAttributes(R.styleable.imageGalleryAtrr);
			mGalleryItemBackground = a.getResourceId(R.styleable.imageGalleryAtrr_android_galleryItemBackground, 0);
			a.recycle();
		}
		
		
		public List<HashMap<String, Object>> getList() {
			return list;
		}


		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}


		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Positions double as ids, so ids change when items are removed.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
            
			   LayoutInflater mInflater = (LayoutInflater)
		       	mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   RecentViewHolder holder;
				// Cells are reused through a holder kept in the view tag, so findViewById runs
				// only for new cells.
				if(convertView==null){
					convertView = mInflater.inflate(R.layout.nearby_customer_img_item, null);
					holder = new RecentViewHolder();
					holder.smallImage = (ImageView)convertView.findViewById(R.id.nearby_customer_gallery_img);
					convertView.setTag(holder);
				}else{
					holder = (RecentViewHolder)convertView.getTag();
				}
			   final HashMap<String,Object> map = list.get(position);	
			    final ImageView imgv = holder.smallImage;
		        // The placeholder resets a recycled cell before its own image arrives, and the tag
		        // records which URL the cell now shows.
		        imgv.setImageResource(R.drawable.pic_loading);
		        imgv.setTag((String)map.get("image"));
		        Drawable cacheImg = asyncImageLoader.loadDrawable((String)map.get("image"), new AsyncImageLoader.ImageCallback() {
						
					
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable!=null) {
							imgv.setImageDrawable(imageDrawable);
							// The first item also fills the large view. The large image loads in the
							// background and falls back to bg_xiangkuang when there is no image or
							// no underscore.
							if(position==0){
						      int end = imageUrl.lastIndexOf("_"); //从此处将路径截断
						      if(end!=-1){
						    	   String big_img_url = imageUrl.substring(0, end) + ".png";
						    	   asyncImageLoader.loadDrawable(big_img_url, new AsyncImageLoader.ImageCallback() {
						    	   	public void imageLoaded(Drawable bigDrawable, String bigUrl) {
						    	   		if (bigDrawable != null) {
						    	   			BitmapDrawable bd = (BitmapDrawable)bigDrawable;
						    	   			big_up_img.setImageBitmap(bd.getBitmap());
						    	   		}else{
						    	   			big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.bg_xiangkuang));
						    	   		}
						    	   	}
						    	   });
						      }else{
						    	   big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.bg_xiangkuang));
						      }
							  txt_image_title.setText(map.get("name")==null?"":map.get("name").toString());
							  up_image_time.setText(map.get("date")==null?"":("上传于:"+map.get("date").toString()));
							}
							
						}else{
							imgv.setImageDrawable(getResources().getDrawable(R.drawable.bg_xiangkuang));
							// A thumbnail that fails to load is removed from the shared list and
							// the gallery is refreshed, so later items move down one position. It
							// is removed as itself: an earlier removal may have moved it.
							if(list.remove(map)){
							    customerImgAdapter.notifyDataSetChanged();
							}
						}
						
					}
				});
		        // A non-null return is drawn at once; otherwise only the callback sets the image.
		        if (cacheImg != null) {
		        	imgv.setImageDrawable(cacheImg);
				}		
			    imgv.setScaleType(ImageView.ScaleType.FIT_XY);
			    imgv.setBackgroundResource(mGalleryItemBackground);
				return convertView;
		}
		private class RecentViewHolder{
			private ImageView smallImage;					    
		}
	}
	
	private class LoadCustomerImgThread extends Thread {
    	
    	private String customer_id;
    	
		public LoadCustomerImgThread(String customerId) {
			super();
			this.customer_id = customerId;
		}

		public void run() {
            // A null list sends code 0, which handler ignores, so the gallery stays empty.
            list = Method.getInstance().getCustomerImgs(customer_id);
            if(list==null){	
    		    handler.sendEmptyMessage(0);
            }else{
    		    handler.sendEmptyMessage(1);
            }
            
              
        }
    	
    }
	
	/**
	 * Only code 1 is acted on. It sets customerImgAdapter, which the getView callbacks later use
	 * for notifyDataSetChanged.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
		    switch (msg.what) {
			case 1:
				customerImgAdapter = new CustomerImgAdapter(MemberCenterCustomerImageActivity.this, list);
			   	myGallery.setAdapter(customerImgAdapter);
				break;
		   default:
			break;
		   }
	    };
	};
}

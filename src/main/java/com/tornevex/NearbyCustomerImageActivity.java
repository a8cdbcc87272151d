/*
 * Shows a customer's pictures in a Gallery, with a large preview above it. onCreate binds views
 * first because the bundle they read is needed to start LoadCustomerImgThread. That thread fetches
 * the picture list in the background and signals the main-thread handler to build the adapter. The
 * large image URL is derived from a thumbnail URL by cutting at the last underscore and appending
 * .png, both for the initial image and for each tapped item. Thumbnails load through
 * AsyncImageLoader, and any that fail to load are removed from the shared list.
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

import com.drarilor.Method;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyCustomerImageActivity extends Activity {
	private Gallery myGallery;
	private List<HashMap<String, Object>> list;
	private Bundle bundle;
	private ImageView big_up_img;
	private CustomerImgAdapter customerImgAdapter;
	private AsyncImageLoader asyncImageLoader;
	
	/**
	 * Created while the activity is constructed, so it delivers on the main thread. Message 1
	 * means list was filled and the adapter can be built; message 0 (no list) leaves the gallery
	 * empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				customerImgAdapter = new CustomerImgAdapter(NearbyCustomerImageActivity.this,list);
				myGallery.setAdapter(customerImgAdapter);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearbycustomerimage);
		setViews();
		setOnListener();
		new LoadCustomerImgThread(bundle.getString("customer_id"), 
				bundle.getString("image_url")).start();
	}

	private void setViews() {
		asyncImageLoader = new AsyncImageLoader();
		bundle = getIntent().getExtras();
		myGallery = (Gallery) findViewById(R.id.nearby_customer_image_gallery);
		big_up_img = (ImageView) findViewById(R.id.img_uploading_pic);
		
		String imageUrl = bundle.getString("image_url");
		// For example, x/p_1.jpg gives x/p.png. A URL without an underscore gets the default
		// picture instead.
		int end = imageUrl.lastIndexOf("_");
		if(end!=-1){
			String big_img_url = new StringBuilder(imageUrl.substring(0, end)).append(".png").toString(); 
			// The large picture is fetched in the background and shown when it arrives.
			asyncImageLoader.loadDrawable(big_img_url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable drawable, String url) {
					if(drawable!=null){
						BitmapDrawable bitmapDrawable=(BitmapDrawable) drawable;
						big_up_img.setImageBitmap(bitmapDrawable.getBitmap());
					}else{
						big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.defaultimg));
					}
				}
			});
		}else{
			big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.defaultimg));
		}
	      
	}
    private void setOnListener(){
    	myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from the same list object the adapter holds, so positions match what the
				// gallery shows after failed thumbnails are removed.
				String imageUrl = list.get(position).get("image").toString();
				if(imageUrl!=null){
					int end = imageUrl.lastIndexOf("_");
					if(end!=-1){
						String big_img_url = new StringBuilder(imageUrl.substring(0, end)).append(".png").toString(); 
						// Tries the loader's cache first and otherwise calls loadImageFromUrl
						// directly on this thread; a null result shows the default picture. A URL
						// without an underscore leaves the preview unchanged.
						Drawable drawable = asyncImageLoader.loadImageFromCache(big_img_url);
						if(drawable==null) drawable = AsyncImageLoader.loadImageFromUrl(big_img_url);
						if(drawable!=null){
							BitmapDrawable bitmapDrawable=(BitmapDrawable) drawable;
							big_up_img.setImageBitmap(bitmapDrawable.getBitmap());
						}else{
							big_up_img.setImageDrawable(getResources().getDrawable(R.drawable.defaultimg));
						}
					}
				}
			}
		});
    	
    }
	private class LoadCustomerImgThread extends Thread {
		private String customer_id, image_url;

		public LoadCustomerImgThread(String id, String url) {
			this.customer_id = id;
			this.image_url = url;
		}

		@Override
		public void run() {
			// Assigns the activity's list field from this worker thread; the handler uses it only
			// after the message is delivered.
			list = Method.getInstance().getCustomerImgs(
					customer_id, image_url);
			if (list == null) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

	class CustomerImgAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;
		private List<HashMap<String, Object>> list;

		/**
		 * Reads the galleryItemBackground attribute once and recycles the TypedArray. It falls
		 * back to 0 when the attribute is not set.
		 */
		public CustomerImgAdapter(Context c,List<HashMap<String, Object>> list) {
			this.mContext = c;
			this.list = list;
			TypedArray typedArray = obtainStyledAttributes(R.styleable.imageGalleryAtrr);
			mGalleryItemBackground = typedArray.getResourceId(R.styleable.imageGalleryAtrr_android_galleryItemBackground, 0);
			typedArray.recycle();
		}

		public List<HashMap<String, Object>> getList() {
			return list;
		}

		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, which shift when failed items are removed.
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RecentViewHolder holder;
			// Reuses the holder stored in a recycled view's tag, so findViewById runs only for
			// newly inflated views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.nearby_customer_img_item,null);
				holder = new RecentViewHolder();
				holder.smallImage = (ImageView) convertView.findViewById(R.id.nearby_customer_gallery_img);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			Map<String, Object> map = list.get(position);
			final ImageView imgv = holder.smallImage;
			// The loading placeholder is set first so a recycled view does not keep the previous
			// item's picture while this one loads. The URL is stored as the view's tag.
			imgv.setImageResource(R.drawable.pic_loading);
			imgv.setTag((String) map.get("image"));
			// A non-null return is shown immediately below; the callback handles the image that is
			// delivered through it.
			Drawable drawable = asyncImageLoader.loadDrawable(
					(String) map.get("image"), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {
									imgv.setImageDrawable(imageDrawable);
							}else{
								// A thumbnail that fails to load is dropped from the list, which
								// is the same object as the activity's list, and the gallery is
								// refreshed. The size check skips positions that are already gone.
								if(list.size()>position){
									list.remove(position);
									customerImgAdapter.notifyDataSetChanged();
								}
							}
						}
					});
			if (drawable != null) {
				imgv.setImageDrawable(drawable);
			} 
			imgv.setScaleType(ImageView.ScaleType.FIT_XY);
			imgv.setBackgroundResource(mGalleryItemBackground);
			return convertView;
		}
		private class RecentViewHolder {
			ImageView smallImage;
		}
	}
}

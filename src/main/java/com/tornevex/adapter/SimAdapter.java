/*
 * Adapts a list of maps to rows, pairing each key in from with the view id at the same index in
 * to. getView reuses convertView when given one. A TextView gets the value as text, and an
 * ImageView goes to bindImage. bindImage shows an Integer as a resource id and anything not
 * starting with "http" as defaultimg. For an http url it shows the cached picture or pic_loading,
 * then swaps in the loaded picture if the view's tag still names that url.
 */
package com.tornevex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevex.AsyncImageLoader;
import com.tornevex.R;

import java.util.List;
import java.util.Map;

/**
 * Binds the caller's own list (null counts as empty; later changes show on notifyDataSetChanged)
 * like SimpleAdapter: values go into TextViews as text and into ImageViews as a resource id or,
 * for an http url, as the picture AsyncImageLoader loads.
 */
public class SimAdapter extends BaseAdapter {
	private List<? extends Map<String, ?>> list;
	private int layout;
	private String[] from;
	private int[] to;
	private LayoutInflater inflater;
	/**
	 * Each adapter has its own loader, but the loader's picture cache is static and shared.
	 */
	private AsyncImageLoader loader = new AsyncImageLoader();

	public SimAdapter(Context context, List<? extends Map<String, ?>> list, int layout, String[] from, int[] to) {
		this.list = list;
		this.layout = layout;
		this.from = from;
		this.to = to;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		Map<String, ?> map = list.get(position);
		// The loop runs over to, so from needs at least as many entries. An id missing from the
		// row gives null, which matches neither branch and is skipped.
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			Object value = map.get(from[i]);
			if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value.toString());
			} else if (v instanceof ImageView) {
				bindImage((ImageView) v, value);
			}
		}
		return view;
	}

	private void bindImage(final ImageView image, Object value) {
		if (value instanceof Integer) {
			image.setImageResource((Integer) value);
			return;
		}
		final String url = value == null ? "" : value.toString();
		// The tag records which url a possibly recycled view wants now, so the callback can drop a
		// late result for an earlier row.
		image.setTag(url);
		if (!url.startsWith("http")) {
			image.setImageResource(R.drawable.defaultimg);
			return;
		}
		// loadDrawable posts the callback even on a cache hit, so a cached picture is set here at
		// once and set again when the callback runs.
		Drawable cached = loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// A reply for a url the view no longer shows is ignored. Otherwise an old row's
				// picture would overwrite the new one.
				if (!imageUrl.equals(image.getTag()))
					return;
				if (imageDrawable != null)
					image.setImageDrawable(imageDrawable);
				else
					image.setImageResource(R.drawable.defaultimg);
			}
		});
		if (cached != null)
			image.setImageDrawable(cached);
		else
			image.setImageResource(R.drawable.pic_loading);
	}
}

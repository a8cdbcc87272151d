package com.tornevex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures by url into a cache shared by every instance. loadDrawable answers at once with
 * the cached picture (or null) and hands the picture to the callback on the main thread, loading
 * it in the background when it is not cached (null when it can't be had).
 */
public class AsyncImageLoader {
	private static final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		final Drawable cached = loadImageFromCache(imageUrl);
		if (cached != null || imageUrl == null || imageUrl.length() == 0) {
			deliver(callback, cached, imageUrl);
			return cached;
		}
		new Thread() {
			@Override
			public void run() {
				deliver(callback, loadImageFromUrl(imageUrl), imageUrl);
			}
		}.start();
		return null;
	}

	public Drawable loadImageFromCache(String imageUrl) {
		if (imageUrl == null)
			return null;
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(imageUrl);
			return ref == null ? null : ref.get();
		}
	}

	/* Synchronous; a BitmapDrawable, or null when the url gives no picture. */
	public static Drawable loadImageFromUrl(String url) {
		byte[] data = download(url);
		if (data == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
			return null;
		Drawable drawable = new BitmapDrawable(bitmap);
		synchronized (cache) {
			cache.put(url, new SoftReference<Drawable>(drawable));
		}
		return drawable;
	}

	/* Saves the picture at url under dirPath with the url's file name. */
	public static boolean loadImageFromUrlAndSave(String url, String dirPath) {
		byte[] data = download(url);
		if (data == null)
			return false;
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			String name = url.substring(url.lastIndexOf('/') + 1);
			int q = name.indexOf('?');
			if (q >= 0)
				name = name.substring(0, q);
			if (name.length() == 0)
				name = System.currentTimeMillis() + ".png";
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void deliver(final ImageCallback callback, final Drawable drawable, final String imageUrl) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.imageLoaded(drawable, imageUrl);
			}
		});
	}

	private static byte[] download(String url) {
		if (url == null || url.length() == 0)
			return null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			conn.disconnect();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

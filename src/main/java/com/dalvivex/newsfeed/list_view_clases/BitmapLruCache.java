/*
 * Keeps decoded bitmaps keyed by URL for Volley's ImageLoader, evicting least recently used ones
 * when their summed kilobytes pass the limit, by default one eighth of the heap.
 */
package com.dalvivex.newsfeed.list_view_clases;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return bitmapSize(key, value);
	}

	public static int defaultCacheSizeKb() {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		return maxMemory / 8;
	}

	public BitmapLruCache() {
		this(defaultCacheSizeKb());
	}

	public BitmapLruCache(int sizeInKiloBytes) {
		super(sizeInKiloBytes);
	}

	protected int bitmapSize(String key, Bitmap value) {
		// Truncated kilobytes: 1600-byte rows times 400 rows is 640000 bytes, counted as 625.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}

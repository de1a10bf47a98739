// Stand-in for the image-loading library's manager: memory cache, disk cache, HTTP download.
package android.httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpImageManager {
	private static final int THREADS = 3;
	private static final int TIMEOUT_MS = 15000;

	private final LruCache<String, Bitmap> cache;
	private final FileSystemPersistence persistence;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, r -> {
		Thread t = new Thread(r, "HttpImageManager");
		t.setDaemon(true);
		return t;
	});

	public HttpImageManager(LruCache<String, Bitmap> cache, FileSystemPersistence persistence) {
		this.cache = cache;
		this.persistence = persistence;
	}

	/** A memory cache sized to 1/8 of the max heap, counted in bytes. */
	public static LruCache<String, Bitmap> createDefaultMemoryCache() {
		long max = Runtime.getRuntime().maxMemory() / 8;
		int size = (int) Math.max(1024 * 1024, Math.min(Integer.MAX_VALUE, max));
		return new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Returns the cached bitmap at once if any; else returns null and downloads it,
	 * delivering it to the request's ImageView (UI thread) or listener (worker thread).
	 */
	public Bitmap loadImage(LoadRequest r) {
		String key = r.getUri().toString();
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		if (persistence != null) {
			bitmap = persistence.loadData(key);
			if (bitmap != null) {
				cache.put(key, bitmap);
				return bitmap;
			}
		}
		executor.execute(() -> download(r, key));
		return null;
	}

	/** Puts an app-made bitmap in the memory cache. */
	public void cacheLocalImage(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	/** Returns an app-made bitmap from the memory cache, or null. */
	public Bitmap loadLocalCachedImage(String key) {
		return cache.get(key);
	}

	private void download(LoadRequest r, String key) {
		Bitmap bitmap;
		try {
			byte[] data = fetch(r);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				throw new IOException("Cannot decode image from " + key);
			}
			if (persistence != null) {
				persistence.storeData(key, data);
			}
			cache.put(key, bitmap);
		} catch (Throwable e) {
			if (r.listener != null) {
				r.listener.onLoadError(r, e);
			}
			return;
		}
		if (r.listener != null) {
			r.listener.onLoadResponse(r, bitmap);
		} else if (r.imageView != null) {
			final Bitmap result = bitmap;
			uiHandler.post(() -> r.imageView.setImageBitmap(result));
		}
	}

	private static byte[] fetch(LoadRequest r) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + r.getUri());
			}
			long total = conn.getContentLengthLong();
			ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? (int) Math.min(total, 1 << 20) : 8192);
			byte[] buf = new byte[8192];
			long loaded = 0;
			try (InputStream in = conn.getInputStream()) {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					loaded += n;
					if (r.listener != null) {
						r.listener.onLoadProgress(r, total, loaded);
					}
				}
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/** A request for one image, delivered to an ImageView or a listener. */
	public static class LoadRequest {
		private final Uri uri;
		final ImageView imageView;
		final OnLoadResponseListener listener;

		public LoadRequest(Uri uri, ImageView imageView) {
			this.uri = uri;
			this.imageView = imageView;
			this.listener = null;
		}

		public LoadRequest(Uri uri, OnLoadResponseListener listener) {
			this.uri = uri;
			this.imageView = null;
			this.listener = listener;
		}

		public Uri getUri() {
			return uri;
		}
	}

	/** Callbacks for listener requests; all are called off the UI thread. */
	public interface OnLoadResponseListener {
		void onLoadResponse(LoadRequest r, Bitmap data);

		void onLoadProgress(LoadRequest r, long totalContentSize, long loadedContentSize);

		void onLoadError(LoadRequest r, Throwable e);
	}
}

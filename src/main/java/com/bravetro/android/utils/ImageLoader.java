/*
 * displayImage serves from a shared LRU cache when it can; otherwise it shows the placeholder and
 * fetches on a two-thread pool, caching any decoded bitmap and posting back to the main thread.
 * Before setting the image, the posted step checks pending, so a view that has since asked for
 * another URL ignores the stale image. The cache, pool, handler and pending map are static and
 * shared by every instance; an instance holds only its placeholder.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images (flags, maps) from their URLs on a background thread and shows them in image
 * views, keeping recent ones in memory.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * At most two downloads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The limit is 4 MiB of bitmap bytes, since sizeOf counts each entry with getByteCount. A 512
     * by 512 ARGB_8888 bitmap takes exactly 1 MiB, so four such fill the cache, and a single
     * bitmap larger than the limit is evicted as soon as it is put.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The URL each view waits for; a recycled list row shows only its latest request. */
    private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

    private final Context context;
    private int placeholderRes;

    public ImageLoader(Context context) {
        // Only the application context is kept, so a loader held past an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
    }

    public static void load(String url, ImageView imageView) {
        new ImageLoader(imageView.getContext()).displayImage(url, imageView);
    }

    /** Shown while an image loads and when it cannot be loaded; 0 for none. */
    public void setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    public void displayImage(final String url, final ImageView imageView) {
        // Both paths below register the view before returning, so a cache hit also makes any
        // download still running for an older URL on that view drop its result.
        Bitmap cached = cache.get(url);
        synchronized (pending) {
            pending.put(imageView, url);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Without a placeholder the view keeps its old image, possibly a recycled row's, until the
        // fetch ends.
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // fetch answers null for a non-2xx status, undecodable data or a caught exception.
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    // A failure is not cached, so the next request for that URL fetches again.
                    cache.put(url, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            // Matched by URL, not by request: with two requests for one URL on one
                            // view, the first result to arrive removes the entry, and the second
                            // is then dropped.
                            if (!url.equals(pending.get(imageView))) {
                                return;
                            }
                            // Removed once served, so the map holds no URL for a view whose image
                            // is already shown.
                            pending.remove(imageView);
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Integer division by 100 keeps only the 2xx statuses: 204 passes, while 304 and 404
            // give null.
            if (connection.getResponseCode() / 100 != 2) {
                Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and that null is then
                // handled like a failed fetch.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Keeps one application-wide instance reachable statically, and lazily builds a single Volley
 * request queue and an image loader that shares it. getInstance returns null until onCreate has
 * run, so callers such as list adapters must use it only after the application exists. Both
 * objects are created on first request and then reused. The image loader's cache lives in memory
 * only and is lost with the process.
 */
package kr.e777.MomoCallSales;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the app's one Volley queue and the image loader over it.
 */
public class AppController extends Application {
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // The platform creates the Application before any activity, so screens calling getInstance
        // see this value.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context, so the queue holds no activity alive for its
            // lifetime.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // In-memory bitmap cache of about 1/8 of the heap, counted in kilobytes.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are counted in kilobytes to match the cache's capacity unit; for
                    // example, a 400×300 ARGB bitmap of 480000 bytes counts as 468.
                    return bitmap.getByteCount() / 1024;
                }
            };
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}

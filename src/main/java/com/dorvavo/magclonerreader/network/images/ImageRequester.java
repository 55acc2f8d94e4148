/*
 * Answers an image load in up to three stages, each on the main thread. First comes the memory
 * cache, looked up by a size-specific key. Next a disk copy is decoded on one shared background
 * thread. Last comes a Volley request. The ImageResponse handed back is shared by all stages: its
 * cancelled flag silences later answers, and its request field lets cancel stop a network fetch. A
 * loaded bitmap is always put in the cache, even when the load was cancelled.
 */
package com.dorvavo.magclonerreader.network.images;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images through a memory and disk cache, fetching the missing ones with Volley's
 * ImageRequest. Like Volley's ImageLoader, a call answers at once (isImmediate) with the
 * memory-cached bitmap, or with none so the caller can show a placeholder; a bitmap found on
 * disk or fetched from the network follows later, on the main thread.
 */
public class ImageRequester {

    /** The memory cache is keyed by getCacheKey (URL and size), the disk cache by URL. */
    public interface ImageCache {
        Bitmap getBitmap(String key);

        /**
         * May return null; get then falls back to the network.
         */
        Bitmap getResized(String url, int width, int height);

        boolean existsOnDisk(String url);

        /**
         * Takes both the URL and the sized key so it can store the bitmap in both caches.
         */
        void put(String url, String key, Bitmap bitmap);
    }

    public interface ResponseListener extends Response.ErrorListener {
        void onResponse(ImageResponse response, boolean isImmediate);
    }

    /** One image load; cancelling it stops the request and any later answer. */
    public static class ImageResponse {
        /**
         * Read on the main thread by deliver, by the error listener and before a network fetch
         * that follows a failed disk read.
         */
        public boolean cancelled;
        private final String url;
        private Bitmap bitmap;
        private Request<?> request;

        ImageResponse(String url) {
            this.url = url;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getUrl() {
            return url;
        }

        /**
         * While a disk read is under way request is still null, so only the flag stops the later
         * answer.
         */
        public void cancel() {
            cancelled = true;
            if (request != null) {
                request.cancel();
            }
        }

        public void cancelRequest() {
            cancel();
        }
    }

    /**
     * One thread shared by every instance runs disk decodes one at a time in submission order. As
     * a daemon it does not keep the process alive.
     */
    private static final ExecutorService diskReader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageRequester disk");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final RequestQueue queue;
    private final ImageCache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageRequester(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // For example, "a.jpg" bounded to 200 by 100 gives "#W200#H100a.jpg", so each size of one
        // URL has its own memory entry.
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    public ImageResponse get(String url, ResponseListener listener) {
        // A bound of 0 leaves that side unscaled.
        return get(url, listener, 0, 0);
    }

    /** maxWidth and maxHeight bound the decoded size; 0 leaves it free. */
    public ImageResponse get(final String url, final ResponseListener listener, final int maxWidth, final int maxHeight) {
        final String key = getCacheKey(url, maxWidth, maxHeight);
        final ImageResponse response = new ImageResponse(url);
        response.bitmap = cache.getBitmap(key);
        // The listener hears at once even on a miss, with a null bitmap. With a null or empty URL
        // this is the only answer it gets.
        listener.onResponse(response, true);
        if (response.bitmap != null || url == null || url.length() == 0) {
            return response;
        }
        if (cache.existsOnDisk(url)) {
            diskReader.execute(new Runnable() {
                @Override
                public void run() {
                    // Decoded off the main thread; only the result is posted back.
                    final Bitmap bitmap = cache.getResized(url, maxWidth, maxHeight);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                deliver(response, listener, url, key, bitmap);
                            } else if (!response.cancelled) {
                                fetch(response, listener, url, key, maxWidth, maxHeight);
                            }
                        }
                    });
                }
            });
        } else {
            fetch(response, listener, url, key, maxWidth, maxHeight);
        }
        return response;
    }

    private void fetch(final ImageResponse response, final ResponseListener listener, final String url, final String key,
                       int maxWidth, int maxHeight) {
        // Keeping the returned request lets cancel stop it.
        response.request = queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                deliver(response, listener, url, key, bitmap);
            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!response.cancelled) {
                    listener.onErrorResponse(error);
                }
            }
        }));
    }

    private void deliver(ImageResponse response, ResponseListener listener, String url, String key, Bitmap bitmap) {
        // Caching comes before the cancelled check, so a cancelled load still serves later calls.
        cache.put(url, key, bitmap);
        if (!response.cancelled) {
            response.bitmap = bitmap;
            listener.onResponse(response, false);
        }
    }
}

/*
 * Keeps one shared loader that fetches images through a Volley request queue and an ImageRequester
 * backed by a two-level cache: an in-memory LruCache counted in bitmap bytes and a DiskImageCache
 * keyed by the URL's hash. Every view-oriented load overload funnels into one that requests the
 * bitmap at the view's size and, when it arrives, crossfades, fades in or sets it on the
 * ImageView, falling back to the placeholder on errors. A callback variant and a raw-listener
 * variant perform the same fetch without the view handling.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorvavo.magclonerreader.downloaders.cache.DiskImageCache;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.network.images.ImageRequester;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageCache;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ImageResponse;
import com.dorvavo.magclonerreader.network.images.ImageRequester.ResponseListener;
import com.dorvavo.magclonerreader.ui.ViewUtils;
import com.dorvavo.magclonerreader.util.TraceLog;

/**
 * Loads images into views through a memory and disk cache.
 *
 */
public class ImageLoader {

    public static final String LOG_TAG = "ImageLoaderStatic";

    /**
     * 250 MB, which is 262,144,000 bytes, for the regular store cache.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 250;//250MB
    /**
     * 2000 MB is 2,097,152,000 bytes, just under Integer.MAX_VALUE (2,147,483,647), so the int
     * product does not overflow.
     */
    public static final int DISK_CACHE_SIZE_GALLERY = 1024 * 1024 *2000;//2GB

	private static final int TRANSITION_DURATION_MS = 400;

    private static final int PLACEHOLDER_RES = com.dorvavo.magclonerreader.AppResources.drawable.placeholder;

    private static ImageLoader instance = null;

	public static ImageLoader getInstance(Context c, int memoryPercentageToUse, boolean ignoreCache){

        return getInstance(c, memoryPercentageToUse, ignoreCache, false);
    }

    public static ImageLoader getInstance(Context c, int memoryPercentageToUse, boolean ignoreCache, boolean isGallery){

        // Asking for the other gallery mode builds a new loader with its own caches and queue, so
        // alternating modes drops the memory cache each time. The application context is kept
        // because the static instance outlives activities.
        if(instance==null||isGallery!=instance.isGallery) {
            instance = new ImageLoader(c.getApplicationContext(), isGallery);
            TraceLog.verbose("test","Creating new imageloader instance");
        }
        return instance;
	}

    private RequestQueue requestQueue;
    private ImageRequester loader;

    private MemoryAndDiskCache cache;

    private boolean isGallery;

    // use the getInstance() method above
    protected ImageLoader(Context c, boolean isGallery){
        this.isGallery=isGallery;
		final int memClass =
				((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
						.getMemoryClass();
		// getMemoryClass is in megabytes, so this is a quarter of it in bytes: a 64 MB class gives
		// 16,777,216 bytes.
		int cacheSize = 1024 * 1024 * memClass / 4;
		cache = new MemoryAndDiskCache(cacheSize, c, isGallery);
        requestQueue = Volley.newRequestQueue(c);
        loader = new ImageRequester(requestQueue, cache);

    }

	/**
	 * Checks only the memory cache, under the key for zero width and height, which is the size the
	 * callback load requests; failures return null.
	 */
	public Bitmap getCachedBitmap(final String imageUrl, final String unusedParam){

		Bitmap bitmap = null;
		try{

			String key = ImageRequester.getCacheKey(imageUrl, 0, 0);

			bitmap = cache.getBitmap(key);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmap;
	
	}
	
    
    /**
     * The overloads fill in defaults (transition on, no placeholder) and fall through to the full
     * version; because they synchronize on the singleton, the nested calls re-enter the same lock.
     */
    public synchronized ImageResponse load(final String imageUrl, final ImageView imageView){
    	return load(imageUrl, imageView, true);
    }
    
    public synchronized ImageResponse load(final String imageUrl, final ImageView imageView, boolean createTransition){
    	return load(imageUrl, imageView, createTransition, false);
    }
    
    public synchronized ImageResponse load(final String imageUrl, final ImageView imageView, boolean createTransition, boolean showPlaceHolder){
      
    	int widthPixels = 0;
    	int heightPixels = 0;

		// Without a view the size stays 0x0, and a view that has not been laid out also reports 0
		// for both.
		if(imageView!=null){
			widthPixels = imageView.getWidth();
			heightPixels = imageView.getHeight();
		}
		
		return load(imageUrl, imageView, createTransition, widthPixels, heightPixels, showPlaceHolder);
    }
    
    public synchronized ImageResponse load(final String imageUrl, final ImageView imageView, boolean createTransition, int widthPixels, int heightPixels){
        return load(imageUrl, imageView, createTransition, widthPixels, heightPixels, false);
    }

    public synchronized ImageResponse load(final String imageUrl, final ImageView imageView, boolean createTransition, int widthPixels, int heightPixels, boolean showPlaceHolder){

		return loader.get(imageUrl, new ResponseListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
				// Errors always show the placeholder, whatever showPlaceHolder says.
				if(imageView!=null)
                imageView.setImageResource(PLACEHOLDER_RES);
            }

            @Override
            public void onResponse(ImageResponse response, boolean isImmediate) {

                if(response.cancelled==false){
					if(response.getBitmap()!=null){
						// With no view to receive it, the bitmap is recycled at once.
						if(imageView==null){
							TraceLog.verbose("test","Received bitmap with no imageview");
							response.getBitmap().recycle();
						}else{
						// Only opaque bitmaps are crossfaded, since the earlier layer is drawn
						// beneath the new one and would show through transparent pixels.
						if(response.getBitmap().hasAlpha()==false&&createTransition){
                            try {
                                Drawable drawable = imageView.getDrawable();
                                // Empty views and nine-patch drawables skip the crossfade and get
                                // the bitmap directly.
                                if (drawable != null && !(drawable instanceof NinePatchDrawable)) {
                                    Drawable placeholder = drawable;
                                    // When an earlier load left a TransitionDrawable, its second
                                    // layer, the image shown last, becomes the start, so
                                    // transitions never nest.
                                    if (drawable instanceof TransitionDrawable) {
                                        placeholder = ((TransitionDrawable) imageView.getDrawable()).getDrawable(1);
                                    }
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = placeholder;
                                    try {
                                        layers[1] = new BitmapDrawable(response.getBitmap());
                                        TransitionDrawable td = new TransitionDrawable(layers);
                                        imageView.setImageDrawable(td);
                                        td.startTransition(TRANSITION_DURATION_MS);
                                    } catch (Exception e) {
                                        applyBitmap(imageView, response.getBitmap(), isImmediate);
                                    }
                                }else{
                                    applyBitmap(imageView, response.getBitmap(), isImmediate);
                                }
                            } catch(Exception e){
                                applyBitmap(imageView, response.getBitmap(), isImmediate);
                            }
						}else{
							applyBitmap(imageView, response.getBitmap(), isImmediate);
						}
						}

					}
					else{
						// A response without a bitmap shows the placeholder or clears the view,
						// depending on showPlaceHolder.
						if(imageView!=null) {
                            if(showPlaceHolder)
                                imageView.setImageResource(PLACEHOLDER_RES);
                            else
                                imageView.setImageBitmap(null);
						}
					}
                }
            }
        }, widthPixels, heightPixels);
    }
    
	/**
	 * Requests the image at 0x0; each delivered response or error ends in exactly one of
	 * onBitmapLoaded or onFailure, and cancelled or empty responses count as failures.
	 */
	public synchronized ImageResponse load(final String imageUrl, final ImageCallback callback){
        return loader.get(imageUrl, new ResponseListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
				callback.onFailure();
            }

            @Override
            public void onResponse(ImageResponse response, boolean isImmediate) {
                if(response.getBitmap()!=null&&response.cancelled==false){
					callback.onBitmapLoaded(response.getBitmap());
                }else{
					callback.onFailure();
				}

            }
        }, 0, 0);
    }

    /**
     * Results that arrive later (isImmediate false) fade in, and immediate ones appear at once; if
     * setting the bitmap fails, the placeholder is shown.
     */
    private void applyBitmap(ImageView imageView, Bitmap bitmap, boolean isImmediate){
        try{
            imageView.setImageBitmap(bitmap);

            if(isImmediate==false)
                ViewUtils.fadeIn(imageView);

        }
        catch(Exception e){
            if(imageView!=null)
                imageView.setImageResource(PLACEHOLDER_RES);
        }
    }

    /**
     * Passes the listener straight to the requester, with no size, no view handling and no
     * synchronization.
     */
    public ImageResponse load(final String imageUrl, ResponseListener listener){
        return loader.get(imageUrl, listener);
    }
    /**
     * Only the disk entry, found by the URL's hash, is removed; any copy in the memory cache stays
     * until the LRU evicts it.
     */
    public void evict(final String imageUrl){
        try{
            cache.remove(imageUrl);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public interface ImageCallback {

        void onFailure();

        void onBitmapLoaded(Bitmap bitmap);
    }
    /**
     * Memory entries use the requester's key, which can differ per requested size, while disk
     * entries use only the URL's hash, so one disk file serves every size of a URL.
     */
    private class MemoryAndDiskCache implements ImageCache
    {

        private LruCache<String, Bitmap> memoryCache;
        private DiskImageCache diskCache;

        public MemoryAndDiskCache(int maxMemoryCache, Context context, boolean isGallery) {
            memoryCache = new LruCache<String, Bitmap>(maxMemoryCache) {

                // Entries are counted in bytes to match maxMemoryCache; a 1000x800 ARGB_8888
                // bitmap counts as 3,200,000.
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                protected int sizeOfBitmap(String key, Bitmap value) {
                    return value.getByteCount();

                }

            };

            // In gallery mode the cache sits in the CacheDirectory path with the 2000 MB cap,
            // where GalleryImageUtils looks for files; otherwise a "store_cache" cache of 250 MB
            // is used.
            if(isGallery)
                diskCache = new DiskImageCache(context, DISK_CACHE_SIZE_GALLERY, 100, CacheDirectory.getPath(context));
            else
                diskCache = new DiskImageCache(context, "store_cache", DISK_CACHE_SIZE,100);
        }

        /**
         * Reads memory only; an OutOfMemoryError requests garbage collection and counts as a miss.
         */
        @Override
        public Bitmap getBitmap(final String url)
        {
            Bitmap bitmap = null;
            try{
                bitmap = memoryCache.get(url);
            }
            catch(OutOfMemoryError e){
                System.gc();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void put(final String url, final String key, final Bitmap bitmap) {
            // Null bitmaps are ignored, and the disk write is skipped when the URL already has a
            // file, so the disk keeps the first bitmap stored for that URL.
            if(bitmap!=null) {
                TraceLog.verbose(LOG_TAG,"Putting bitmap in cache: "+ url);
                memoryCache.put(key, bitmap);
                if (!existsOnDisk(url)) {
                    diskCache.put(String.valueOf(url.hashCode()), bitmap);
                }
            }
        }

        @Override
        public boolean existsOnDisk(final String url){
            boolean exists = false;
            try {
                // An IllegalArgumentException from the disk cache counts as absent.
                exists = diskCache.contains(String.valueOf(url.hashCode()));
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            return exists;
        }

        @Override
        public Bitmap getResized(final String url, final int reqWidth, final int reqHeight){
            // Decodes the disk copy at the requested size rather than reading from memory.
            return diskCache.getBitmap(String.valueOf(url.hashCode()), reqWidth, reqHeight);
        }

        public void remove(String imageUrl){
            diskCache.remove(String.valueOf(imageUrl.hashCode()));
        }

    }
}

package com.dorvavo.magclonerreader.downloaders.storage;

import android.content.Context;

import com.dorvavo.magclonerreader.util.AppPrefs;

import java.io.File;

/**
 * Where the app keeps its files: one storage folder (the storage location setting, by default the
 * app's external files folder) holding a folder per title with a folder per issue, the store's
 * image cache (store_cache) and the gallery images (galleries).
 */
public class CacheDirectory {

    private static final String GALLERIES = "galleries";

    /** Creates the storage and gallery folders. */
    public static void prepare(Context context) {
        new File(getPath(context)).mkdirs();
    }

    public static File getDefaultStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getStorageDir(Context context) {
        return new File(AppPrefs.getStorageLocation(context));
    }

    /** The storage folder, as scanned for downloaded issues. */
    public static File getDirectory(Context context) {
        return getStorageDir(context);
    }

    /** The storage folder, as measured and cleared by the cache settings. */
    public static File getCacheDir(Context context) {
        return getStorageDir(context);
    }

    /** The gallery images folder. */
    public static String getPath(Context context) {
        return new File(getStorageDir(context), GALLERIES).getPath();
    }

    public static String getCacheDirectory(Context context) {
        return getPath(context);
    }
}

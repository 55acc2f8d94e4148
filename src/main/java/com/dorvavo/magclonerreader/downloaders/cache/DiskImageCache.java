package com.dorvavo.magclonerreader.downloaders.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps on disk, one file per key named key + ".0" (GalleryImageUtils finds gallery images by
 * that name). Images with alpha are kept as PNG, others as JPEG at the given quality. When the
 * folder grows past its size, the least recently written files are deleted.
 */
public class DiskImageCache {

    private final File dir;
    private final long maxSize;
    private final int quality;

    /** A cache in the given folder. */
    public DiskImageCache(Context context, int maxSize, int quality, String path) {
        this.dir = new File(path);
        this.maxSize = maxSize;
        this.quality = quality;
        dir.mkdirs();
    }

    /** A cache in the named folder of the storage folder. */
    public DiskImageCache(Context context, String uniqueName, int maxSize, int quality) {
        this(context, maxSize, quality, new File(CacheDirectory.getDirectory(context), uniqueName).getPath());
    }

    private File getFile(String key) {
        return new File(dir, key + ".0");
    }

    public boolean contains(String key) {
        return getFile(key).exists();
    }

    public synchronized void put(String key, Bitmap bitmap) {
        File file = getFile(key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            file.delete();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        trim();
    }

    /**
     * Decoded at the largest power-of-two reduction that keeps both sides at least as big as asked;
     * 0 for a side means no limit. Null when absent or unreadable.
     */
    public Bitmap getBitmap(String key, int reqWidth, int reqHeight) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        while ((reqWidth > 0 || reqHeight > 0)
                && (reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public synchronized void remove(String key) {
        getFile(key).delete();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        if (size <= maxSize) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}

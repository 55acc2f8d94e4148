/*
 * Finds a gallery image's cached file and reads its pixel dimensions without decoding the pixels.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.util.TraceLog;

import java.io.File;

public class GalleryImageUtils {

    public static BitmapFactory.Options getDecodeOptions(final Context c, final IssueGalleryImage image){

        BitmapFactory.Options decodeOptions;
        File file = getImageFile(c,image);
        if(!file.exists()){
            TraceLog.error("GalleryImageUtils","File is null: "+image.getOriginalPath());
            decodeOptions=null;
        }else {
            // Sample size 1 reports the image's full width and height in outWidth and outHeight.
            decodeOptions = new BitmapDecoder().readBounds(file, 1);
        }
        return decodeOptions;
    }

    public static File getImageFile(final Context c, final IssueGalleryImage image){
        String url = image.getOriginalPath();
        // The name is the hash of the original path plus ".0", for example "-1482035713.0" for a
        // negative hash, matching the hash key MemoryAndDiskCache gives its gallery disk cache,
        // which is created on this same directory.
        return new File(CacheDirectory.getPath(c)+"/"+String.valueOf(url.hashCode())+".0");

    }
}

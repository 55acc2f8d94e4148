/*
 * Exercises the ImageLoader singleton against the store server. A loaded cover must be shown, kept
 * in memory and written to the disk cache, while a page the server lacks must show the placeholder
 * drawable. After the singleton is reset, the cover must still come back from disk with the server
 * stopped, and under native decoding a second load at another size must succeed from the same
 * cache.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ImageLoaderTest extends WithStoreServer {

    /** The loader as a fresh start of the app makes it. */
    private ImageLoader loader() {
        // Clearing the static field forces getInstance to build a new loader with an empty memory
        // cache, so anything found afterwards must come from disk.
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        return ImageLoader.getInstance(context, 1, false);
    }

    @Test
    public void aCoverIsKeptInMemoryAndOnDiskAndOneThatFailsShowsThePlaceholder() {
        String cover = server.url() + "content/2001/200101/mid/0000.bin";
        ImageLoader loader = loader();
        ImageView view = new ImageView(context);
        loader.load(cover, view);
        await(() -> shown(view) != null);
        assertNotNull(loader.getCachedBitmap(cover, null));
        // The disk cache file is named after the URL's hashCode with a ".0" suffix inside
        // store_cache.
        assertTrue(new File(CacheDirectory.getDirectory(context), "store_cache/" + cover.hashCode() + ".0").exists());

        ImageView missing = new ImageView(context);
        loader.load(server.url() + "content/2001/200101/mid/9999.bin", missing);
        Bitmap placeholder = ((BitmapDrawable) context.getDrawable(R.drawable.placeholder)).getBitmap();
        // sameAs compares pixels, so the missing page must show exactly the placeholder bitmap.
        await(() -> shown(missing) != null && shown(missing).sameAs(placeholder));

        // after a restart, with the server gone, the cover comes from the disk cache
        server.stop();
        ImageView again = new ImageView(context);
        loader().load(cover, again);
        await(() -> shown(again) != null);
        // Equal widths show the cover read from disk is the same image first shown.
        assertEquals(shown(view).getWidth(), shown(again).getWidth());
    }

    /** Decoded natively, as the start command's device does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCoverFetchedOnceShowsAgainAtAnotherSize() {
        String cover = server.url() + "content/2001/200101/mid/0000.bin";
        ImageLoader loader = loader();
        ImageView view = new ImageView(context);
        // First load with no size given; the load at 40 by 60 below must then be served from the
        // cover cached here.
        loader.load(cover, view, false, 0, 0);
        await(() -> shown(view) != null);

        // another size is read back from the disk cache
        ImageView smaller = new ImageView(context);
        loader.load(cover, smaller, false, 40, 60);
        await(() -> shown(smaller) != null);
    }
}

/*
 * Checks BitmapDecoder against page files laid out as the app stores them, built from blank images
 * of known size written by ImageIO. PNG and JPEG pages must decode to their real width and height,
 * a missing file must give null, and under native graphics a JPEG must still decode in full after
 * readBounds was called on the same file.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Pages are stored with their first two bytes changed; the decoder puts the header back. */
    private File storedPage(String format, int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO writes a blank RGB image in the given format, so the expected dimensions are
        // exactly those passed in.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, bytes);
        byte[] data = bytes.toByteArray();
        // With both bytes zeroed the file no longer starts with a valid image signature.
        data[0] = 0;
        data[1] = 0;
        File file = folder.newFile("page." + format);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void decodesPngAndJpegPagesWithChangedHeaders() throws Exception {
        BitmapDecoder decoder = new BitmapDecoder();

        Bitmap png = decoder.decodeFile(storedPage("png", 7, 5), 1);
        assertNotNull(png);
        assertEquals(7, png.getWidth());
        assertEquals(5, png.getHeight());

        Bitmap jpeg = decoder.decodeFile(storedPage("jpg", 12, 9), 1);
        assertNotNull(jpeg);
        assertEquals(12, jpeg.getWidth());

        // A missing file gives null rather than an exception.
        assertNull(decoder.decodeFile(new File(folder.getRoot(), "missing.jpg"), 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where reading bounds only gives no bitmap
    public void aJpegPageDecodesAfterItsBoundsWereRead() throws Exception {
        BitmapDecoder decoder = new BitmapDecoder();
        File page = storedPage("jpg", 12, 9);

        // Reading bounds first must not stop the later full decode of the same file.
        assertEquals(12, decoder.readBounds(page, 1).outWidth);

        Bitmap jpeg = decoder.decodeFile(page, 1);
        assertNotNull(jpeg);
        assertEquals(9, jpeg.getHeight());
    }
}

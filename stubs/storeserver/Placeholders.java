// Replacement store server (development and tests): the placeholder content it makes itself (solid-colour page images, a zipped HTML page, a silent sound).
package storeserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Generated stand-ins for covers, pages, gallery images and picker media, kept once made. */
class Placeholders {

    private static final Map<String, byte[]> made = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A JPEG of one colour, picked from the issue and page, so neighbouring pages differ. */
    static byte[] image(int issueId, int page, int width, int height) {
        return made.computeIfAbsent("img/" + issueId + "/" + page + "/" + width + "x" + height, key -> {
            float hue = (issueId * 0.618034f) % 1f;
            Color colour = Color.getHSBColor(hue, page == 0 ? 0.75f : 0.35f, page == 0 ? 0.8f : 0.7f + (page % 4) * 0.075f);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** An HTML embed as the reader downloads it: a zip holding index.html. */
    static byte[] htmlZip(String title) {
        return made.computeIfAbsent("zip/" + title, key -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write(("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** One second of silence, 8 kHz mono 8-bit WAV. */
    static byte[] silentWav() {
        return made.computeIfAbsent("wav", key -> {
            int samples = 8000;
            byte[] wav = new byte[44 + samples];
            put(wav, 0, "RIFF");
            putInt(wav, 4, 36 + samples);
            put(wav, 8, "WAVEfmt ");
            putInt(wav, 16, 16);
            wav[20] = 1;            // PCM
            wav[22] = 1;            // mono
            putInt(wav, 24, 8000);  // sample rate
            putInt(wav, 28, 8000);  // byte rate
            wav[32] = 1;            // block align
            wav[34] = 8;            // bits per sample
            put(wav, 36, "data");
            putInt(wav, 40, samples);
            java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
            return wav;
        });
    }

    /** Not a playable video: only the file-type box of an MP4, so downloads of it succeed. */
    static byte[] videoStub() {
        byte[] box = new byte[16];
        box[3] = 16;            // box size, big-endian
        put(box, 4, "ftypisom");
        return box;
    }

    private static void put(byte[] to, int at, String ascii) {
        byte[] bytes = ascii.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, to, at, bytes.length);
    }

    private static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }
}

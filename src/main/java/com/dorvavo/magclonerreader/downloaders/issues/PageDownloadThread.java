/*
 * Downloads one page in a worker thread and reports the result to a DownloadCallback. It first
 * fetches the page image, making up to five attempts on a high-res or custom path. Then, when the
 * page has pickers, it fetches gallery images into a disk cache and also fetches audio, video and
 * HTML packages by link type. After a one-second pause it reports success, which depends only on
 * the page image, together with its thread number so the caller can reuse the slot.
 */
package com.dorvavo.magclonerreader.downloaders.issues;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.cache.DiskImageCache;
import com.dorvavo.magclonerreader.downloaders.callbacks.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.pages.PageData;
import com.dorvavo.magclonerreader.downloaders.resources.ResourceDownloader;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.TraceLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PageDownloadThread extends Thread {

    public static final String TAG = "IssuePageDownloader";
    private Context context;
    private PageData pageData;
    /**
     * Assigned by the page download step before any media step runs, so inside run the lazy null
     * checks in the media methods never create a new one. A custom page therefore fetches its
     * media through the downloader built from its custom issue.
     */
    private ResourceDownloader resourceDownloader;
    private DownloadCallback callback;
    /**
     * Passed back unchanged so the caller can start the next page in the same slot.
     */
    private int threadNumber;
    /**
     * Created only in downloadGallery, and only when there is at least one gallery image.
     */
    private DiskImageCache diskCache;
    private BitmapDecoder imageDecoder;

    /**
     * Counts total attempts, not retries after the first: the loops run with c from 0 to 4.
     */
    private static final int MAX_RETRIES = 5;

    public PageDownloadThread(Context inContext, DownloadCallback inCallback, PageData inPageData, int inThreadNumber) {
        context = inContext;
        callback = inCallback;
        pageData = inPageData;
        // MIN_PRIORITY is 1, so the thread runs at priority 2.
        setPriority(Thread.MIN_PRIORITY + 1);
        threadNumber = inThreadNumber;
        TraceLog.verbose("ImagePageDownloader", "Starting thread: " + threadNumber);

    }

    @Override
    public void run() {
        boolean downloaded = false;
        // A page without a custom issue is treated as a regular issue page and fetched from the
        // high-res folder.
        if (pageData.customIssue == null) {
            downloaded = downloadHighRes();
        } else {
            downloaded = downloadCustom();
        }

        // Failures in the gallery and media steps are only logged or printed; they never change
        // the reported result.
        if (pageData.pickers != null && pageData.pickers.size() > 0) {
            downloadGallery();
        }

        // Without a callback, the page is downloaded but nobody is told.
        if (callback != null) {

            // short pause before reporting the finished page
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is restored, but the result is still reported.
                Thread.currentThread().interrupt();
            }

            TraceLog.verbose("ImagePageDownloader", "Finished thread: " + threadNumber);
            // The callback is invoked from this worker thread, not from the thread that started
            // it.
            callback.onPageDownloadFinished(pageData, downloaded, threadNumber);
        }
    }

    private boolean downloadHighRes() {
        boolean downloaded = false;
        resourceDownloader = new ResourceDownloader(pageData.issue);

        for (int c = 0; c < MAX_RETRIES; c++) {
            // Any result other than "Error" counts as success. For example, if the first two
            // attempts return "Error" and the third does not, the loop stops after three attempts
            // and returns true.
            if (!resourceDownloader.downloadPage(context, pageData.pageNumber, "/high/", true).equals("Error")) {
                downloaded = true;
                break;
            }
        }

        return downloaded;
    }

    private boolean downloadCustom() {
        boolean downloaded = false;
        String customPath = "/custom/";
        // The retina folder is used only when the issue offers retina art and the page was built
        // for a high-resolution screen.
        if (pageData.customIssue.getIssue().CustomRetina && pageData.highResolution) {
            customPath = "/custom/retina/";
        }
        resourceDownloader = new ResourceDownloader(pageData.customIssue);

        for (int c = 0; c < MAX_RETRIES; c++) {
            if (!resourceDownloader.downloadPage(context, pageData.pageNumber, customPath, true).equals("Error")) {
                downloaded = true;
                break;
            }
        }

        return downloaded;
    }

    private void downloadGallery() {
        ArrayList<IssueGalleryImage> galleryImages = collectGalleryImages(pageData.pickers);
        if (galleryImages != null && galleryImages.size() > 0) {
            TraceLog.verbose(TAG, "Downloading " + galleryImages.size() + " gallery images");

            imageDecoder = new BitmapDecoder();
            // One decoder and one cache are built per thread and shared by every gallery image of
            // this page.
            diskCache = new DiskImageCache(context, ImageLoader.DISK_CACHE_SIZE_GALLERY, 100, CacheDirectory.getCacheDirectory(context));

            for (IssueGalleryImage image : galleryImages) {
                downloadGalleryImage(image);
            }
        }

        //Now download the picker types
        for (Picker p : pageData.pickers) {
            downloadPickerByType(p);
        }

    }

    /**
     * Walks the pickers depth-first, adding each gallery image before the images nested under it.
     * Pickers of other link types contribute nothing, and an empty input gives an empty list.
     */
    private ArrayList<IssueGalleryImage> collectGalleryImages(ArrayList<Picker> pickers) {
        ArrayList<IssueGalleryImage> galleryImages = new ArrayList<>();

        for (Picker picker : pickers) {
            // link types that carry gallery images
            if (picker.LinkTypeId == 512 ||
                    picker.LinkTypeId == 8) {
                for (IssueGalleryImage galImage : picker.ListIssueGalleryImageAppData) {
                    galleryImages.add(galImage);

                    if (galImage.getListGalleryPickerItems() != null) {
                        ArrayList<IssueGalleryImage> subGalleryImages = collectGalleryImages(galImage.getListGalleryPickerItems());
                        galleryImages.addAll(subGalleryImages);
                    }
                }
            }
        }

        return galleryImages;
    }

    /**
     * Pauses 100 ms before each picker. Link types other than the ones checked below are skipped.
     */
    private void downloadPickerByType(Picker p) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (p.LinkTypeId == 256) {
            downloadAudio(p);
        } else if (p.LinkTypeId == 4 ||
                p.LinkTypeId == 16) {
            downloadVideo(p);
        } else if (p.LinkTypeId == 16384) {
            downloadHtmlPackage(p);
        }
    }

    /**
     * Reads the whole response into memory in 8 KB chunks, decodes it and stores it in the disk
     * cache. Any exception is only printed, and the connection is disconnected in every case.
     */
    private void downloadGalleryImage(IssueGalleryImage image) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;

        try {
            URL imageUrl = new URL(image.getOriginalPath());
            conn = (HttpURLConnection) imageUrl.openConnection();
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[8192];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            byte[] imageBytes = buffer.toByteArray();

            buffer.close();
            is.close();

            bitmap = imageDecoder.decodeBytes(1, imageBytes);
            if (bitmap != null) {

                // The key is the path's hashCode as a decimal string, which can carry a minus
                // sign, for example "-1047".
                String key = String.valueOf(image.getOriginalPath().hashCode());
                diskCache.put(key, bitmap);

                TraceLog.verbose(TAG, "Gallery image added to disk cache");
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bitmap != null) {
                // The bitmap is recycled as soon as put returns, or after a failure, so nothing
                // may use it beyond this method.
                bitmap.recycle();
            }
            // Disconnecting also releases the input stream when reading it failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void downloadVideo(Picker picker) {
        //Only download videos for custom issues, or when the user has chosen to download videos
        if (pageData.customIssue != null || AppPrefs.isDownloadVideos(context)) {
            try {
                if (resourceDownloader == null) {
                    resourceDownloader = new ResourceDownloader(pageData.issue);
                }
                resourceDownloader.downloadVideo(context, picker.Hyperlink);
                saveVideoThumbnail(pageData.issue, picker.Hyperlink);
            } catch (Exception ex) {
                TraceLog.error(TAG, "Error downloading video");
            }
        }
    }

    private void saveVideoThumbnail(Issue issue, String videoUrl) {

        // The thumbnail is written next to the video as the same name plus ".jpg", at JPEG quality
        // 70. When createVideoThumbnail returns null, no file is written.
        String fullPath =
                IssueFiles.getIssuePath(context, issue)
                        + "/video/" + IssueFiles.getBinNameFromUrl(videoUrl);

        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fullPath, MediaStore.Images.Thumbnails.MINI_KIND);

        if (thumb != null) {
            File ouputLoc = new File(fullPath + ".jpg");

            try (FileOutputStream thumbOut = new FileOutputStream(ouputLoc)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 70, thumbOut);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void downloadAudio(Picker picker) {
        //Only download audio files for custom issues, or when the user has chosen to download videos
        if (pageData.customIssue != null || AppPrefs.isDownloadVideos(context)) {
            try {
                if (resourceDownloader == null) {
                    resourceDownloader = new ResourceDownloader(pageData.issue);
                }
                resourceDownloader.downloadAudio(context, picker.Hyperlink);
            } catch (Exception ex) {
                TraceLog.error(TAG, "Error downloading audio");
            }
        }
    }

    private void downloadHtmlPackage(Picker picker) {
        try {
            if (resourceDownloader == null) {
                resourceDownloader = new ResourceDownloader(pageData.issue);
            }
            // The archive is saved under html with its file name taken from the URL. It is then
            // extracted into a folder named after the picker id, which is created first.
            resourceDownloader.downloadHtml(context, picker.Hyperlink);

            String binZipName = IssueFiles.getBinNameFromUrl(picker.Hyperlink);
            String binPath = IssueFiles.getIssuePath(context, pageData.issue);

            //create a destination folder
            File fDestination = new File(binPath + "/html/" + picker.Id + "/");
            fDestination.mkdirs();

            //now extract to here
            unzipFile(
                    binPath + "/html/" + binZipName,
                    binPath + "/html/" + picker.Id + "/");
        } catch (Exception ex) {
            TraceLog.error(TAG, "Error downloading audio");
        }
    }

    /**
     * Returns true only when every entry was read without an IOException. Entries whose canonical
     * path falls outside destLocation, such as "../x", are skipped, directories are created, and
     * missing parent folders are created before each file is written.
     */
    private boolean unzipFile(String zipFileLocation, String destLocation) {
        boolean fileUnzipped = false;
        try (FileInputStream fis = new FileInputStream(zipFileLocation);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fis))) {

            ZipEntry ze;
            byte[] buffer = new byte[1024];

            int count;
            String filename;

            while ((ze = zipIn.getNextEntry()) != null) {
                filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                File fmd = new File(destLocation + filename);

                // skip entries that would be written outside the destination folder
                if (!fmd.getCanonicalPath().startsWith(new File(destLocation).getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    fmd.mkdirs();
                    continue;
                }

                File parentDir = fmd.getParentFile();

                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                try (FileOutputStream fout = new FileOutputStream(destLocation + filename)) {
                    // cteni zipu a zapis
                    while ((count = zipIn.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }

                zipIn.closeEntry();
            }
            fileUnzipped = true;
        } catch (IOException e) {
            TraceLog.error(TAG, "Error unzipping html");
            e.printStackTrace();
        }
        return fileUnzipped;
    }
}

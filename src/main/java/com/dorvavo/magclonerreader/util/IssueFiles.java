/*
 * Maps issues to folders under the storage directory and reports what is on disk there: download
 * progress from the count of page files, whether a video file is present, and the total cache
 * size. Paths come from getIssuePath, which also renames a folder in the older name-based layout
 * to the id-based one whenever the older folder still exists. Deleting an issue resets its reading
 * position in AppPrefs, evicts its gallery images from the image cache, clears its stored
 * hyperlinks and then removes its files recursively, keeping any magazine.bin. Several methods
 * swallow exceptions and return 0, "" or "error" instead.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.os.Environment;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;

import java.io.File;

@SuppressWarnings("unused")
public class IssueFiles {

    /**
     * Counts the entries in the issue's high/ folder and multiplies by 100 / NumberOfPages,
     * truncating: 10 files of a 40-page issue give 10 × 2.5 = 25. Any exception, such as list()
     * returning null, yields 0.
     */
    public static int getDownloadPercent(Context context, Issue issue) {
        int percentDownloaded = 0;
        try {
            if (context != null) {
                File issuePath = new File(getIssuePath(context, issue));

                if (issuePath.exists()) {
                    File comicDir = new File(issuePath.toString() + "/high/");

                    if (comicDir.exists()) {
                        float onePercent = 100.0f / issue.NumberOfPages;
                        percentDownloaded = (int) (long) (comicDir.list().length * onePercent);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return percentDownloaded;
    }

    /**
     * Reads the same folder as getDownloadPercent but returns the raw entry count; 0 when the
     * folder is missing or on any error.
     */
    public static int getDownloadedPageCount(Context context, Issue issue) {
        int pages = 0;
        try {
            if (context != null) {
                File issuePath = new File(getIssuePath(context, issue));

                if (issuePath.exists()) {
                    File comicDir = new File(issuePath.toString() + "/high/");

                    if (comicDir.exists()) {
                        pages = comicDir.list().length;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return pages;
    }

    /**
     * Looks in the issue's video/ folder for the name getBinNameFromUrl derives; for a URL it
     * can't parse, it checks for a file named "error" there instead.
     */
    public static boolean hasVideo(Context context, Issue issue, String movieFilename) {
        File videoFile = new File(getIssuePath(context, issue) + "/video/" + IssueFiles.getBinNameFromUrl(movieFilename));
        return videoFile.exists();
    }

    /**
     * The hyperlinks are fetched before clearHyperlinks runs, because eviction needs their gallery
     * paths; the custom and regular sets are both handled. The custom last-page key is reset only
     * for custom issues.
     */
    public static boolean deleteIssue(Context context, Issue issue) {
        AppPrefs.setLastPageRead(context, issue, 0, false);
        if (issue.Custom) { AppPrefs.setLastPageRead(context, issue, 0, true); }

        HyperlinkFetcher hyperlinkFetcher = HyperlinkFetcher.getInstance(context);

        GetIssueHyperlinks customHyperlinks = hyperlinkFetcher.getHyperlinks(context, issue, true);
        GetIssueHyperlinks hyperlinks = hyperlinkFetcher.getHyperlinks(context, issue, false);

        if (customHyperlinks != null) evictGalleryImages(context, customHyperlinks);
        if (hyperlinks != null) evictGalleryImages(context, hyperlinks);

        hyperlinkFetcher.clearHyperlinks(context, issue, true);
        hyperlinkFetcher.clearHyperlinks(context, issue, false);

        // getIssuePath first moves any legacy-named folder to this path, so that folder is deleted
        // too.
        File directoryToDelete = new File(getIssuePath(context, issue));

        return deleteRecursively(directoryToDelete);
    }

    /**
     * Returns true when the target is absent or a directory was walked, and false for null or an
     * ordinary file; it does not report whether each delete succeeded. A directory that still
     * holds a kept magazine.bin stays, since File.delete fails on a non-empty directory.
     */
    private static boolean deleteRecursively(File downloadDir) {
        boolean cacheEmptied = false;

        if (downloadDir != null) {
            if (!downloadDir.exists()) {
                cacheEmptied = true;
            } else if (downloadDir.isDirectory()) {
                String[] children = downloadDir.list();

                if (children != null) {
                    for (String child : children) {
                        File childFile = new File(downloadDir, child);

                        if (childFile.isDirectory()) {
                            deleteRecursively(childFile);
                        } else {
                            // The test is on the whole path string, so any file whose path
                            // contains "magazine.bin" is kept.
                            if (!childFile.toString().contains("magazine.bin")) { // Keep magazine.bin files
                                childFile.delete();
                            }
                        }
                    }
                }
                downloadDir.delete();
                cacheEmptied = true;
            }
        }

        return cacheEmptied;
    }

    /**
     * Integer division by 1,048,576 (1024 × 1024) rounds down, so 1,572,864 bytes reports 1.
     */
    public static long getCacheSizeMb(Context context) {
        File downloadDir = CacheDirectory.getCacheDir(context);
        long dirSize = getDirectorySize(downloadDir);
        return dirSize / 1048576;
    }

    /**
     * Adds file lengths and descends into subdirectories; a missing directory counts as 0.
     */
    private static long getDirectorySize(File dir) {
        long size = 0;

        if (!dir.exists()) {
            size = 0;
        } else {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    size = size + getDirectorySize(file);
                } else {
                    size = size + file.length();
                }
            }
        }

        return size;
    }

    /**
     * Empties the whole cache directory, keeping magazine.bin files as deleteRecursively does.
     */
    public static boolean clearCache(Context context) {
        File downloadDir = CacheDirectory.getCacheDir(context);
        return deleteRecursively(downloadDir);
    }

    public static boolean deleteDirectory(File downloadDir) {
        return deleteRecursively(downloadDir);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media report false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds storage/TitleGuid/Id/, so TitleGuid "abc" and Id 42 give "<storage>/abc/42/". If the
     * name-based folder exists, it is renamed to this path and the rename result is ignored. An
     * exception before the path is built returns "".
     */
    public static String getIssuePath(Context context, Issue issue) {
        String issueDir = "";

        try {
            String outputDir = CacheDirectory.getStorageDir(context).getPath();
            issueDir = outputDir + "/" + issue.TitleGuid + "/" + issue.Id + "/";

            String legacyPath = getLegacyIssuePath(context, issue);
            File legacyDir = new File(legacyPath);

            if (legacyDir.exists()) { // Move the old issue folder to the new path using ID
                legacyDir.renameTo(new File(issueDir));
            }
        } catch (Exception ex) {

        }

        return issueDir;
    }

    private static String getLegacyIssuePath(Context context, Issue issue) {
        String issueDir = "";

        try {
            String outputDir = CacheDirectory.getStorageDir(context).getPath();

            // The folder name is the issue Name with colons removed, so "Vol: 2" becomes "Vol 2".
            // A null Name throws inside the try and leaves "", which matches no folder, so
            // getIssuePath renames nothing.
            issueDir = outputDir + "/" + issue.TitleGuid + "/" + stripColons(issue.Name) + "/";
        } catch (Exception ex) {

        }

        return issueDir;
    }

    private static String stripColons(String input) {
        return input.replace(":","");
    }

    /**
     * Like getDownloadPercent but reads the folder the custom pages go to ("custom", or
     * "custom/retina" for a retina edition on a high-resolution device, as the downloader and
     * ReadMagazineCustom choose) and the custom issue's own page count. Errors print a stack trace
     * and return 0.
     */
    public static int getCustomDownloadPercent(Context context, CustomIssue customIssue) {
        int percentDownloaded = 0;
        try {
            if (context != null && customIssue != null) {
                int totalCustomPages = customIssue.getNumDownloadPages();
                File issuePath = new File(getIssuePath(context, customIssue.getIssue()));

                boolean retina = customIssue.getIssue().CustomRetina && AppUtils.getDisplayTier(context) == AppUtils.DisplayTier.HIGHRES;

                if (issuePath.exists()) {
                    File comicDir = new File(issuePath.toString() + (retina ? "/custom/retina/" : "/custom/"));

                    if (comicDir.exists()) {
                        // One entry in "custom", the edition's magazine.bin, is not a page;
                        // "custom/retina" holds pages only.
                        int totalDownloaded = comicDir.list().length - (retina ? 0 : 1);
                        // Example: 20 pages with 11 entries in custom/ counts 10 pages, giving 5 ×
                        // 10 = 50.
                        float onePercent = (float)100 / (float)totalCustomPages;
                        percentDownloaded = (int)(onePercent * (float)totalDownloaded);
                        TraceLog.verbose("CustomIssueDownload", "Downloaded: " + percentDownloaded);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return percentDownloaded;
    }

    /**
     * Evicts both the sized and the original path of every image in gallery pickers; exceptions
     * are swallowed so deleteIssue carries on.
     */
    private static void evictGalleryImages(Context context, GetIssueHyperlinks hyperlinks) {
        try {
            ImageLoader imageLoader = ImageLoader.getInstance(context, 1, false, true);

            for (Picker picker : hyperlinks.value) {
                // 8 = gallery
                if (picker.LinkTypeId == 8) {
                    for (IssueGalleryImage galleryImage : picker.ListIssueGalleryImageAppData) {
                        imageLoader.evict(galleryImage.getPath());
                        imageLoader.evict(galleryImage.getOriginalPath());
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Takes the text from the last "/", which is kept, up to the last ".", then appends ".bin":
     * "a/b/intro.mp4" gives "/intro.bin". The bare scheme string checked first, a URL with no dot
     * after its last slash, and null all give "error".
     */
    public static String getBinNameFromUrl(String downloadUrl) {
        String binFile = "error";

        try {
            TraceLog.verbose("url", downloadUrl);
            if (downloadUrl.equals("http://")) {
                binFile = "error";
            } else {
                binFile = downloadUrl.substring(downloadUrl.lastIndexOf("/"), downloadUrl.lastIndexOf(".")) + ".bin";
            }
        } catch (Exception ex) {

        }

        return binFile;
    }

    /**
     * Zero-pads to four digits by prefixing four zeros and keeping the last four characters: 7
     * becomes "0007.bin". Above 9999 only the last four digits survive, so 12345 becomes
     * "2345.bin".
     */
    public static String getPageFileName(int pageNumber) {
        String pageName = "0000" + pageNumber;
        pageName = pageName.substring(pageName.length() - 4, pageName.length());
        pageName += ".bin";

        return pageName;
    }

    /**
     * Five-digit variant: 7 becomes "00007.bin" and 123456 becomes "23456.bin".
     */
    public static String getLongPageFileName(int pageNumber) {
        String pageName = "00000" + pageNumber;
        pageName = pageName.substring(pageName.length() - 5, pageName.length());
        pageName += ".bin";

        return pageName;
    }
}

/*
 * Creates files of set sizes under an issue's folder and checks IssueFiles' cache size in
 * megabytes and which files clearCache removes.
 */
package com.dorvavo.magclonerreader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IssueFilesTest {

    /**
     * setLength gives the file its size without writing any data; the parent folders are made
     * first.
     */
    private static File file(String path, long length) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(length);
        out.close();
        return file;
    }

    @Test
    public void cacheSizeInWholeMegabytesAndClearKeepsMagazineBin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Issue issue = new Issue();
        issue.Id = 7;
        issue.TitleGuid = "title";
        String issuePath = IssueFiles.getIssuePath(context, issue);
        File page = file(issuePath + "high/" + IssueFiles.getPageFileName(1), 1572864);
        File kept = file(issuePath + "custom/magazine.bin", 1048576);

        // 1,572,864 + 1,048,576 bytes is 2.5 MiB, reported as 2, so the size is rounded down.
        assertEquals(2, IssueFiles.getCacheSizeMb(context));
        assertTrue(IssueFiles.clearCache(context));
        assertFalse(page.exists());
        assertTrue(kept.exists());
        // Only magazine.bin's 1,048,576 bytes remain after clearing, which gives 1.
        assertEquals(1, IssueFiles.getCacheSizeMb(context));
    }
}

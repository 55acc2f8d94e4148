package com.dorvavo.magclonerreader.storage.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentIssueStoreTest {

    @Test
    public void recordedIssueIsFoundAgainInItsFolder() {
        Context context = RuntimeEnvironment.getApplication();
        Issue issue = new Issue();
        issue.Id = 42;
        issue.TitleGuid = "title";
        issue.Name = "Spring";
        issue.NumberOfPages = 24;

        RecentIssueStore.record(context, issue);
        Issue found = RecentIssueStore.loadIssue(new File(IssueFiles.getIssuePath(context, issue), "issue.bin"));

        assertEquals(issue, found);
        assertEquals("Spring", found.Name);
        assertEquals(24, found.NumberOfPages);
    }
}

/*
 * Downloads a regular issue, starting at a chosen page index and wrapping round to the earlier
 * pages, with the shared queue and thread logic of the base class. Each page is paired with the
 * pickers whose page number matches it. Every started download is also recorded in the
 * recent-issue store, and progress and completion are shown through the notifier.
 */
package com.dorvavo.magclonerreader.downloaders.issues;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.pages.PageData;
import com.dorvavo.magclonerreader.storage.recent.RecentIssueStore;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.util.ArrayList;

public class IssueDownload extends BaseIssueDownload<Issue> {

    public IssueDownload(Context context) {
        super(context);
    }

    @Override
    public void startIssueDownload(Issue issue, boolean allowCellularData, int fromPageNumber) {
        RecentIssueStore.record(context, issue);
        super.startIssueDownload(issue, allowCellularData, fromPageNumber);
    }

    @Override
    protected ArrayList<PageData> buildPageData(int fromPageNumber, Issue issue, GetIssueHyperlinks pickerResponse) {
        ArrayList<PageData> newPageData = new ArrayList<>();

        for (int c = fromPageNumber; c < issue.NumberOfPages; c++) {
            //create a list of pickers that match this page
            ArrayList<Picker> pagePickerList = new ArrayList<>();
            if (pickerResponse != null && pickerResponse.success) {

                for (Picker picker : pickerResponse.value) {
                    if (picker.PageNumber == issue.getPageNumber(c)) {
                        pagePickerList.add(picker);
                    }
                }
            }

            newPageData.add(new PageData(issue.getPageNumber(c), issue, pagePickerList));
        }

        for (int c = 0; c < fromPageNumber; c++) {
            //create a list of pickers that match this page
            ArrayList<Picker> pagePickerList = new ArrayList<>();
            if (pickerResponse != null && pickerResponse.success) {

                for (Picker picker : pickerResponse.value) {
                    if (picker.PageNumber == issue.getPageNumber(c)) {
                        pagePickerList.add(picker);
                    }
                }
            }

            newPageData.add(new PageData(issue.getPageNumber(c), issue, pagePickerList));
        }

        return newPageData;
    }

    @Override
    protected int adjustPageIndex(int currentPage) {
        // Steps one index toward the pages that come before in reading order, staying inside the
        // issue. The base class then steps back once more: for a left-to-right issue, 3 becomes 2
        // here and then 1; for a right-to-left issue of 10 pages, 3 becomes 4 here and then 3.
        if (currentIssue.getIsRtl()) {
            if (currentPage + 1 < currentIssue.NumberOfPages) {
                currentPage++;
            }

        } else if (currentPage - 1 > -1) {
            currentPage--;
        }
        return currentPage;
    }

    @Override
    protected boolean isCustom() {
        return false;
    }

    @Override
    protected Issue getIssue() {
        return currentIssue;
    }

    @Override
    protected boolean isPageForIssue(PageData pageData, Issue issue) {
        // After a cancel, currentIssue is null, so equals returns false and the finished page is
        // ignored.
        return pageData.issue.equals(issue);
    }

    @Override
    protected void notifyProgress(Issue issue) {
        int progress = IssueFiles.getDownloadPercent(context, issue);
        notifier.showProgress(context, issue, progress);
    }

    @Override
    protected void notifyFinished(Issue issue) {
        notifier.showComplete(context, issue);
    }
}

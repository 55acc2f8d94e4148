/*
 * Downloads a custom issue, whose pages are listed by its scroll pages, through the shared queue
 * and thread logic of the base class. Each page is paired with the hyperlink pickers for its page
 * number and flagged for retina art on high-resolution screens. Progress and completion go to the
 * download notifier.
 */
package com.dorvavo.magclonerreader.downloaders.issues;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.pages.PageData;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.util.ArrayList;

public class CustomIssueDownload extends BaseIssueDownload<CustomIssue> {

    public CustomIssueDownload(Context context) {
        super(context);
    }

    /**
     * Matches on the Id of the wrapped Issue, so a caller holding only an issue id can test the
     * current download.
     */
    public boolean isDownloadingIssueId(int issueId) {
        return currentIssue != null ? currentIssue.getIssue().Id == issueId : false;
    }


    @Override
    protected ArrayList<PageData> buildPageData(int fromPageNumber, CustomIssue customIssue, GetIssueHyperlinks pickerResponse) {
        ArrayList<PageData> newPageData = new ArrayList<>();

        //The other issues are built by page number but this is already done for the custom issue
        for (CustomScrollPage scrollPage : customIssue.getScrollPages()) {
            for (CustomPage page : scrollPage.getCustomPages()) {
                ArrayList<Picker> pagePickerList = new ArrayList<>();
                if (pickerResponse != null && pickerResponse.success) {

                    for (Picker picker : pickerResponse.value) {
                        if (picker.PageNumber == page.getPage()) {
                            pagePickerList.add(picker);
                        }
                    }
                }

                // The highResolution flag passed here is what lets the page thread pick the retina
                // folder.
                newPageData.add(new PageData(page.getPage(), customIssue, pagePickerList, highResolution));

            }
        }

        return newPageData;
    }

    @Override
    protected int adjustPageIndex(int currentPage) {
        // Returns the index unchanged, so the base class only steps it back by one.
        return currentPage;
    }

    @Override
    protected boolean isCustom() {
        return true;
    }

    @Override
    protected Issue getIssue() {
        // Valid only while a custom issue is current.
        return currentIssue.getIssue();
    }

    @Override
    protected boolean isPageForIssue(PageData pageData, CustomIssue issue) {
        return pageData.customIssue.equals(issue);
    }

    @Override
    protected void notifyProgress(CustomIssue issue) {
        int progress = IssueFiles.getCustomDownloadPercent(context, issue);
        notifier.showProgress(context, issue, progress);
    }

    @Override
    protected void notifyFinished(CustomIssue issue) {
        notifier.showComplete(context, issue);
    }
}

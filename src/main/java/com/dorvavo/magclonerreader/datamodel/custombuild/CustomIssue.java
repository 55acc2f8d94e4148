package com.dorvavo.magclonerreader.datamodel.custombuild;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * The custom (phone) edition of an issue: its scroll pages, each made of one or more custom
 * pages.
 */
public class CustomIssue {

    private Issue issue;
    private ArrayList<CustomScrollPage> scrollPages;

    public CustomIssue(Issue issue, ArrayList<CustomScrollPage> scrollPages) {
        this.issue = issue;
        this.scrollPages = scrollPages;
    }

    public Issue getIssue() {
        return issue;
    }

    public ArrayList<CustomScrollPage> getScrollPages() {
        return scrollPages;
    }

    /** The number of page images to download: every custom page of every scroll page. */
    public int getNumDownloadPages() {
        int pages = 0;
        if (scrollPages != null) {
            for (CustomScrollPage scrollPage : scrollPages) {
                if (scrollPage.getCustomPages() != null) {
                    pages += scrollPage.getCustomPages().size();
                }
            }
        }
        return pages;
    }

    // The same edition when it is for the same issue
    @Override
    public boolean equals(Object other) {
        return other instanceof CustomIssue && issue != null && issue.equals(((CustomIssue) other).issue);
    }

    @Override
    public int hashCode() {
        return issue != null ? issue.hashCode() : 0;
    }
}

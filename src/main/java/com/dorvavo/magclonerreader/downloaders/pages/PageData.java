package com.dorvavo.magclonerreader.downloaders.pages;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;

import java.util.ArrayList;

/**
 * One page to download with the pickers on it. customIssue is null for a normal issue; for a
 * custom issue, issue is its normal issue, whose folder holds the media.
 */
public class PageData {

    public int pageNumber;
    public Issue issue;
    public CustomIssue customIssue;
    public ArrayList<Picker> pickers;
    public boolean highResolution;

    public PageData(int pageNumber, Issue issue, ArrayList<Picker> pickers) {
        this.pageNumber = pageNumber;
        this.issue = issue;
        this.pickers = pickers;
    }

    public PageData(int pageNumber, CustomIssue customIssue, ArrayList<Picker> pickers, boolean highResolution) {
        this(pageNumber, customIssue.getIssue(), pickers);
        this.customIssue = customIssue;
        this.highResolution = highResolution;
    }
}

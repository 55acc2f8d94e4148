package com.dorvavo.magclonerreader.datamodel.pocketmags;

/**
 * An issue that has bookmarks, as the local bookmark database lists it. issueUrl is the issue's
 * folder URL, ending with "/". viewType 0 marks the first issue of a title, which gets a header
 * in the sectioned list.
 */
public class PMBookmarkIssue {

    public String titleGuid;
    public String titleName;
    public String issueGuid;
    public String issueName;
    public String issueUrl;
    public int viewType;

    public int getViewType() {
        return viewType;
    }
}

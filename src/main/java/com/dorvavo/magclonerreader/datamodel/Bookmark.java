package com.dorvavo.magclonerreader.datamodel;

/**
 * A bookmarked page of an issue, kept in the local bookmark database.
 */
public class Bookmark {

    public String issueGuid;
    public int page;
}

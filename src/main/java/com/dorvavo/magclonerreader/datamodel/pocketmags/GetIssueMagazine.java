package com.dorvavo.magclonerreader.datamodel.pocketmags;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * A list of issues, each carrying its title's details (TitleId, TitleName, TitleSynopsis ...).
 */
public class GetIssueMagazine {

    public ArrayList<Issue> value;
}

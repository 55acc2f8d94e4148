package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

/**
 * The pickers (links, media, galleries) on every page of an issue.
 */
public class GetIssueHyperlinks extends BaseJsonResponse {

    public ArrayList<Picker> value;
}

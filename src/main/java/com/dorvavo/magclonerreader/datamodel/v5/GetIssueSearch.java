package com.dorvavo.magclonerreader.datamodel.v5;

import java.util.ArrayList;

/**
 * The pages of an issue whose text holds a search query: each page number with its text.
 */
public class GetIssueSearch extends BaseJsonResponse {

    public ArrayList<PageText> value;

    public static class PageText {
        public int Page;
        public String Text;
    }
}

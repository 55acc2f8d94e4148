package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * The other titles of a title's publisher.
 */
public class GetPublisherTitles {

    public GetPublisherTitlesValue value;

    public static class GetPublisherTitlesValue {
        public ArrayList<Magazine> PublisherTitlesInfo;
    }
}

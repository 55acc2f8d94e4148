package com.dorvavo.magclonerreader.datamodel.pocketmags;

import java.util.ArrayList;

/**
 * Titles recommended to the user.
 */
public class GetRecommendedTitles {

    public ArrayList<RecommendedTitle> value;
}

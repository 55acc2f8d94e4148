package com.dorvavo.magclonerreader.datamodel.pocketmags;

import java.util.ArrayList;

/**
 * The user's store points, one entry per currency.
 */
public class GetPMPointsData {

    public ArrayList<PMPointsData> value;
}

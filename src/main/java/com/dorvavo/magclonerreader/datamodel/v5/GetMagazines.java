/*
 * Response body whose value field carries the returned titles as Magazine objects.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * A list of titles.
 */
public class GetMagazines {

    public ArrayList<Magazine> value;
}

package com.dorvavo.magclonerreader.datamodel.custombuild;

import java.util.ArrayList;

/**
 * One screen of a custom issue, scrolled through vertically: its custom pages in order.
 */
public class CustomScrollPage {

    private ArrayList<CustomPage> CustomPages;

    public ArrayList<CustomPage> getCustomPages() {
        return CustomPages;
    }
}

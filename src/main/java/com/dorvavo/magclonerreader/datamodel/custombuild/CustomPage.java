package com.dorvavo.magclonerreader.datamodel.custombuild;

/**
 * One page image of a custom issue; Page is its number in the custom/ folder.
 */
public class CustomPage {

    private int Page;

    public int getPage() {
        return Page;
    }
}

package com.dorvavo.magclonerreader.datamodel.pocketmags;

/**
 * Store points held in one currency.
 */
public class PMPointsData {

    private int Amount;
    private String CurrencyCode;

    public int getAmount() {
        return Amount;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }
}

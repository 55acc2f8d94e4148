package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * Whether the user has a print subscription to the title.
 */
public class GetPrintSubs {

    public GetPrintSubsValue value;

    public static class GetPrintSubsValue {
        public boolean HasPrintSubscription;
    }
}

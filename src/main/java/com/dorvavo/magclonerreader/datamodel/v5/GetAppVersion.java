package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The current app version in each store.
 */
public class GetAppVersion {

    public GetAppVersionValue value;

    public static class GetAppVersionValue {
        public String Android;
        public String Amazon;
    }
}

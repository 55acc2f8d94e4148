/*
 * Wraps the store's categories: value holds the Categories list, and either may be null.
 */
package com.dorvavo.magclonerreader.datamodel.pocketmags;

import java.util.ArrayList;

/**
 * The store's categories.
 */
public class GetStoreCategories {

    public GetStoreCategoriesValue value;

    public static class GetStoreCategoriesValue {
        public ArrayList<StoreCategory> Categories;
    }
}

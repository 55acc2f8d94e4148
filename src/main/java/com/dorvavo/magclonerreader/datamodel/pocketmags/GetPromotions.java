package com.dorvavo.magclonerreader.datamodel.pocketmags;

import java.util.ArrayList;

/**
 * The promotions shown on the store home page.
 */
public class GetPromotions {

    public GetPromotionsValue value;

    public static class GetPromotionsValue {
        public ArrayList<PmPromotion> Promotions;
    }
}

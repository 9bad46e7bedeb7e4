package com.altero.pugpig.content.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Regions that a feed name can resolve to, each with a parent code string returned by
 * getParentCode.
 */
public enum Region {

    AP("asia-pacific"),
    EU("europe"),
    LA("latin-america"),
    ME("middle-east-africa"),
    NA("north-america"),
    UK("united-kingdom");

    private static Map<String, Region> PROD_FEED_NAME_MAP = new HashMap<>();
    static {
        PROD_FEED_NAME_MAP.put("Asia-Pacific", AP);
        PROD_FEED_NAME_MAP.put("Europe", EU);
        PROD_FEED_NAME_MAP.put("Latin America", LA);
        PROD_FEED_NAME_MAP.put("Middle East and Africa", ME);
        PROD_FEED_NAME_MAP.put("North America", NA);
        PROD_FEED_NAME_MAP.put("United Kingdom", UK);
    }

    Region(String parentCode) {
        this.parentCode = parentCode;
    }

    String parentCode;

    /**
     * Tries two lookups in turn. First, the first constant in declaration order whose name occurs
     * in feedName, case-sensitively, wins: "daily-EU" gives EU. Then an exact match against the
     * display names is tried: "Latin America" gives LA, since it holds no two-capital constant
     * name. Anything else, or null, gives null.
     */
    public static Region getRegionFromFeedName(String feedName) {
        if (feedName == null) {
            return null;
        }
        for (Region region : Region.values()) {
            if (feedName.contains(region.name())) {
                return region;
            }
        }

        Region prodRegion = PROD_FEED_NAME_MAP.get(feedName);
        if (prodRegion != null) {
            return prodRegion;
        }
        return null;
    }

    public String getParentCode() {
       return parentCode;
    }
}

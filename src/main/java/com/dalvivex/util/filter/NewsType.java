/*
 * Enumerates news feed filters, each with a numeric id, an English label and a string resource for
 * its display text. Ids are 1, 2, 4, 5, 6, skipping 3, so an id differs from ordinal()+1 after
 * FOLLOWING.
 */
package com.dalvivex.util.filter;

import com.dalvivex.R;

public enum NewsType {
    ALL(1, "All", R.string.news_type_all),
    FOLLOWING(2, "Following", R.string.news_type_following),
    PREFERENCES(4, "Preferences", R.string.news_type_pref),
    TRADE_OPTIONS(5, "Trade options", R.string.news_type_trade),
    ALERTS(6, "Alerts", R.string.news_type_alerts);

    private Integer id;
    private String label;
    private Integer labelRes;


    private NewsType(Integer id, String label, Integer labelResource) {
        this.id = id;
        this.label = label;
        this.labelRes = labelResource;
    }

    public Integer getId() {
        return this.id;
    }

    public Integer getLabelRes() {
        return labelRes;
    }
}

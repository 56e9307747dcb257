/*
 * Maps each ad placement to a key, an ad id and an optional banner size. Utils builds its
 * start-feed banner from START_FEED_BANNER's id and size. The banner entries use BANNER_HEIGHT_50;
 * only id and size have getters, so key is stored but not read here.
 */
package com.dalvivex.util.filter;

import com.facebook.ads.AdSize;

public enum AdPlacement {
    START_FEED_BANNER("start_feed_banner", "YOUR_START_FEED_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50),
    USER_PROFILE_BANNER("user_profile_banner", "YOUR_USER_PROFILE_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50),
    POST_DETAILS_BANNER("post_details_banner", "YOUR_POST_DETAILS_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50),
    /**
     * The screen placements carry no banner size, so getAdSize returns null for them.
     */
    POST_DETAILS_SCREEN("post_details_screen", "YOUR_POST_DETAILS_SCREEN_PLACEMENT_ID", null),
    LINK_EXPLORER_SCREEN("link_explorer_screen", "YOUR_LINK_EXPLORER_SCREEN_PLACEMENT_ID", null);

    private final String key;
    private final String adId;
    private final AdSize adSize;

    AdPlacement(String key, String adId, AdSize adSize) {
        this.key = key;
        this.adId = adId;
        this.adSize = adSize;
    }

    public String getAdId() {
        return adId;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}

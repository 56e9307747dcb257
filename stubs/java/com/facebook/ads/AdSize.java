package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize (not served here).
 */
public class AdSize {

    /** As wide as its parent, 50dp high. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}

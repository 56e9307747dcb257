package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize (not served here), under the obfuscated name
 * the app uses.
 */
public class e {

    /** BANNER_HEIGHT_50: as wide as its parent, 50dp high. */
    public static final e c = new e(50);

    final int heightDp;

    private e(int heightDp) {
        this.heightDp = heightDp;
    }
}

package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError (not served here). The only error there is
 * here is "no fill": no ad is available.
 */
public class AdError {

    static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}

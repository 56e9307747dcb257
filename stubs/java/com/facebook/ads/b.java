package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError (not served here), under the obfuscated name
 * the app uses. The only error there is here is "no fill": no ad is available.
 */
public class b {

    static final b NO_FILL = new b();

    private b() {
    }
}

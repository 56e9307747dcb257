package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's InterstitialAdListener (not served here), under the
 * obfuscated names the app uses. a(ad) is onAdLoaded and a(ad, error) onError; b to e are the
 * other callbacks (ad clicked, impression logged, interstitial displayed and dismissed), which
 * the stand-in never calls.
 */
public interface i {

    void a(a_2 ad);

    void a(a_2 ad, b error);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void e(a_2 ad);
}

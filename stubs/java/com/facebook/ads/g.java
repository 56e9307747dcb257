package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd (not served here), under the
 * obfuscated names the app uses. There is no ad service: loading reports "no fill" to the
 * listener's onError on the main thread, and the ad never shows.
 */
public class g implements a_2 {

    private i listener;

    public g(Context context, String placementId) {
    }

    /** setAdListener. */
    public void a(i listener) {
        this.listener = listener;
    }

    /** loadAd. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(g.this, b.NO_FILL);
            }
        });
    }

    /** show: no ad is ever loaded, so there is nothing to show. */
    public void b() {
    }
}

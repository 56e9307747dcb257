/*
 * Opens the "url" extra in a WebView that keeps navigation inside the activity. When the caller
 * passes "extra_show_ads" and DefaultApplication.isUserReady() is false, the activity also starts
 * loading a Facebook interstitial for the LINK_EXPLORER_SCREEN placement. The ad is shown as soon
 * as it finishes loading, on top of the page already loading underneath; every other ad callback
 * is ignored.
 */
package com.dalvivex.util.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.util.filter.AdPlacement;

/**
 * In-app browser for the "url" extra. With "extra_show_ads" set, an interstitial is shown over it.
 */
public class LinkExplorerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_explorer);

        WebView webView = (WebView) findViewById(R.id.wvLinkExplorer);
        // Links followed from the page stay in this WebView instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // Scripts on the loaded pages run; without this, pages that build their content in
        // JavaScript would stay blank.
        webView.getSettings().setJavaScriptEnabled(true);
        // URLs typed by users may lack a scheme, e.g. "www.site.example"; guessUrl adds "http://".
        webView.loadUrl(URLUtil.guessUrl(getIntent().getStringExtra("url")));

        // Ads are set up only when the caller asks for them and the application does not report
        // the user as ready, as in PostOfferDetailActivity.
        if (getIntent().getBooleanExtra("extra_show_ads", false)
                && !((DefaultApplication) getApplication()).isUserReady()) {
            // The placement enum supplies the ad unit id, so this screen's ads are counted
            // separately from other screens'.
            final InterstitialAd interstitialAd = new InterstitialAd(this, AdPlacement.LINK_EXPLORER_SCREEN.getAdId());
            // The listener is attached before loadAd is called, so the loaded callback has a
            // receiver when the fetch ends.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    //not used
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    //not used
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    //not used
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The ad appears whenever loading completes, possibly after the page is
                    // already visible. On an error nothing is shown and the page stays as it is.
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    //not used
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    //not used
                }
            });
            // Loading is asynchronous; onCreate returns at once and the browser is usable while
            // the ad is fetched.
            interstitialAd.loadAd();
        }
    }
}

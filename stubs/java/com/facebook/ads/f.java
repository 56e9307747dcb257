package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's AdView (not served here), under the obfuscated names
 * the app uses. There is no ad service, so the banner is a plain grey placeholder of the ad
 * size's height.
 */
public class f extends View {

    private final int heightPx;

    public f(Context context, String placementId, e size) {
        super(context);
        heightPx = Math.round(size.heightDp * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.LTGRAY);
    }

    /** loadAd: there is no ad to load, so the placeholder stays as it is. */
    public void a() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(heightPx, heightMeasureSpec));
    }
}

package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's AdView (not served here). There is no ad service, so
 * the banner is a plain grey placeholder of the ad size's height.
 */
public class AdView extends View {

    private final int heightPx;

    /**
     * placementId is ignored and no ad is requested, unlike Audience Network.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        heightPx = Math.round(size.heightDp * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.LTGRAY);
    }

    /** There is no ad to load, so the placeholder stays as it is. */
    public void loadAd() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(heightPx, heightMeasureSpec));
    }
}

/*
 * Holds one response to an ad request as a SafeParcelable whose fields are final apart from P, c,
 * x, y and I. Each public constructor funnels into the package constructor. They build either a
 * bare result from a response code (optionally with a latency) or a full response tied to an air
 * request. The package constructor wraps three of the URL lists as unmodifiable and recovers the
 * body from a wrapped holder when no plain body is given. writeToParcel may move the body from c
 * into x before handing off to aiv.a, so the request's version decides how the body is sent.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Collections;
import java.util.List;

@ail
public final class aiu extends AbstractSafeParcelable {
    /**
     * CREATOR is an aiv, the same class whose static a performs the writing in writeToParcel.
     */
    public static final Parcelable.Creator<aiu> CREATOR = new aiv();
    @Nullable
    public final aiw G;
    public final boolean K;
    public final boolean u;
    @Nullable
    public final akv C;
    public final boolean p;
    public final String b;
    /**
     * The request this response answers. Only the two constructors taking an air set it, so a
     * response built from a response code alone keeps it null and never has its body rewrapped
     * when written.
     */
    private air P;
    public final boolean F;
    public final long i;
    public final boolean H;
    public final long n;
    public final long g;

    public final String o;
    public final List<String> J;
    public final boolean v;
    public final boolean h;
    public final List<String> f;
    public final int e;
    public final boolean w;
    public final boolean t;
    public final String m;
    public final boolean s;
    public final boolean B;
    public final boolean A;
    public final int a;
    public final long k;
    @Nullable
    public final String L;
    public final String q;
    public final int l;
    @Nullable
    public final List<String> D;
    public final String z;
    @Nullable
    public final List<String> E;
    /**
     * Not final, because the constructor fallback and writeToParcel move the body between c and x.
     */
    public String c;
    public final String r;
    public ajc x;
    public final List<String> d;
    @Nullable
    public String I;
    public final List<String> j;
    public final boolean O;
    public String y;
    @Nullable
    public final String N;
    @Nullable
    public final aky M;

    /**
     * Builds a response carrying only a response code, at version 18. Every list, string and
     * nested object is null, and expiry, refresh interval, latency, delay and orientation are -1.
     * Only shouldUseHtml and isCloseable are true.
     */
    public aiu(final int responseCode) {
        this(18, null, null, null, responseCode, null, -1L, false, -1L, null, -1L, -1, null, -1L, null, false, null, null, false, false, false, true, false, null, null, null, false, false, null, null, null, false, null, false, null, null, false, null, null, null, true);
    }

    /**
     * Uses the same defaults as the single-argument constructor, except that latency takes the
     * given value instead of -1.
     */
    public aiu(final int responseCode, final long latency) {
        this(18, null, null, null, responseCode, null, -1L, false, -1L, null, latency, -1, null, -1L, null, false, null, null, false, false, false, true, false, null, null, null, false, false, null, null, null, false, null, false, null, null, false, null, null, null, true);
    }

    /**
     * Every other constructor calls this one positionally. Many neighbouring parameters share a
     * type, so a swapped pair would still compile and silently store values in the wrong fields.
     */
    aiu(final int versionCode, final String requestId, final String body, final List<String> impressionUrls, final int responseCode, final List<String> clickUrls, final long expiry, final boolean manualImpressionsEnabled, final long refreshInterval, final List<String> trackingUrls, final long latency, final int orientation, final String mediationAdapter, final long delay, final String contentUrl, final boolean cookieEnabled, final String mobileIdentifier, final String webViewUrl, final boolean useBrowser, final boolean isInterstitial, final boolean allowRotation, final boolean shouldUseHtml, final boolean doNotTrack, final ajc contentHolder, final String contentType, final String debugInfo, final boolean isFullscreen, final boolean isHtmlRequired, final akv adSettings, final List<String> debugUrls, final List<String> pendingUrls, final boolean hasAutoRefresh, final aiw adMetadata, final boolean useClickTracking, final String skipMessage, final List<String> blacklistedUrls, final boolean allowCaching, final String mediationType, final aky extraParcel, final String packageName, final boolean isCloseable) {
        this.a = versionCode;
        this.b = requestId;
        this.c = body;
        // impressionUrls, clickUrls and trackingUrls are wrapped as unmodifiable views. These
        // block changes through this object but still show later changes the caller makes to its
        // own list. A null list stays null, while debugUrls, pendingUrls and blacklistedUrls are
        // stored exactly as passed.
        if (impressionUrls != null) {
            this.d = Collections.unmodifiableList(impressionUrls);
        }
        else {
            this.d = null;
        }
        this.e = responseCode;
        if (clickUrls != null) {
            this.f = Collections.unmodifiableList(clickUrls);
        }
        else {
            this.f = null;
        }
        this.g = expiry;
        this.h = manualImpressionsEnabled;
        this.i = refreshInterval;
        if (trackingUrls != null) {
            this.j = Collections.unmodifiableList(trackingUrls);
        }
        else {
            this.j = null;
        }
        this.k = latency;
        this.l = orientation;
        this.m = mediationAdapter;
        this.n = delay;
        this.o = contentUrl;
        this.p = cookieEnabled;
        this.q = mobileIdentifier;
        this.r = webViewUrl;
        this.s = useBrowser;
        this.t = isInterstitial;
        this.u = allowRotation;
        this.v = shouldUseHtml;
        this.w = doNotTrack;
        this.O = isCloseable;
        this.x = contentHolder;
        this.y = contentType;
        this.z = debugInfo;
        // Without a plain body, take it from the wrapped holder if one was sent.
        if (this.c == null && this.x != null) {
            final ajf stringParcel = this.x.a(ajf.CREATOR);
            // A null or empty string in the holder leaves c null, so the body stays unset rather
            // than becoming empty.
            if (stringParcel != null && !TextUtils.isEmpty(stringParcel.a())) {
                this.c = stringParcel.a();
            }
        }
        this.A = isFullscreen;
        this.B = isHtmlRequired;
        this.C = adSettings;
        this.D = debugUrls;
        this.E = pendingUrls;
        this.F = hasAutoRefresh;
        this.G = adMetadata;
        this.H = useClickTracking;
        this.I = skipMessage;
        this.J = blacklistedUrls;
        this.K = allowCaching;
        this.L = mediationType;
        this.M = extraParcel;
        this.N = packageName;
    }

    public aiu(air adRequestInfoParcel, String requestId, String body, List<String> impressionUrls, List<String> clickUrls, long expiry, boolean manualImpressionsEnabled, long refreshInterval, List<String> trackingUrls, long latency, int orientation, String mediationAdapter, long delay, String contentUrl, String webViewUrl, boolean useBrowser, boolean isInterstitial, boolean allowRotation, boolean shouldUseHtml, boolean doNotTrack, String debugInfo, boolean isFullscreen, boolean isHtmlRequired, akv adSettings, List<String> debugUrls, List<String> pendingUrls, boolean hasAutoRefresh, aiw adMetadata, boolean useClickTracking, String skipMessage, List<String> blacklistedUrls, boolean allowCaching, String mediationType, aky extraParcel, String packageName, boolean isCloseable) {
        // Fixes the response code at -2, cookieEnabled at false and mobileIdentifier at null, and
        // starts the holder and content type as null. The request parcel is kept in P afterwards.
        this(18, requestId, body, impressionUrls, -2, clickUrls, expiry, manualImpressionsEnabled, refreshInterval, trackingUrls, latency, orientation, mediationAdapter, delay, contentUrl, false, null, webViewUrl, useBrowser, isInterstitial, allowRotation, shouldUseHtml, doNotTrack, null, null, debugInfo, isFullscreen, isHtmlRequired, adSettings, debugUrls, pendingUrls, hasAutoRefresh, adMetadata, useClickTracking, skipMessage, blacklistedUrls, allowCaching, mediationType, extraParcel, packageName, isCloseable);
        this.P = adRequestInfoParcel;
    }

    public aiu(air adRequestInfoParcel, String requestId, String body, List<String> impressionUrls, List<String> clickUrls, long expiry, boolean manualImpressionsEnabled, long refreshInterval, List<String> trackingUrls, long latency, int orientation, String mediationAdapter, long delay, String contentUrl, boolean cookieEnabled, String mobileIdentifier, String webViewUrl, boolean useBrowser, boolean isInterstitial, boolean allowRotation, boolean shouldUseHtml, boolean doNotTrack, String debugInfo, boolean isFullscreen, boolean isHtmlRequired, akv adSettings, List<String> debugUrls, List<String> pendingUrls, boolean hasAutoRefresh, aiw adMetadata, boolean useClickTracking, String skipMessage, List<String> blacklistedUrls, boolean allowCaching, String mediationType, aky extraParcel, String packageName, boolean isCloseable) {
        // Same as the constructor above, except that cookieEnabled and mobileIdentifier come from
        // the caller.
        this(18, requestId, body, impressionUrls, -2, clickUrls, expiry, manualImpressionsEnabled, refreshInterval, trackingUrls, latency, orientation, mediationAdapter, delay, contentUrl, cookieEnabled, mobileIdentifier, webViewUrl, useBrowser, isInterstitial, allowRotation, shouldUseHtml, doNotTrack, null, null, debugInfo, isFullscreen, isHtmlRequired, adSettings, debugUrls, pendingUrls, hasAutoRefresh, adMetadata, useClickTracking, skipMessage, blacklistedUrls, allowCaching, mediationType, extraParcel, packageName, isCloseable);
        this.P = adRequestInfoParcel;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // For requests at version 9 or later the body travels wrapped in a holder instead of as a plain string.
        if (this.P != null && this.P.a >= 9 && !TextUtils.isEmpty(this.c)) {
            // Example: with P.a at 9 and c "ok", x becomes a holder around "ok" and c is set to
            // null, so the body is written once, inside x. With P.a at 8, or with c empty, c is
            // written as it stands.
            this.x = new ajc(new ajf(this.c));
            // The swap stays on this object after writing. A second write finds c null and skips
            // the block, and code reading c afterwards sees null, with the body held only in x.
            this.c = null;
        }
        // Runs after the swap, so aiv.a writes whichever of c and x now holds the body.
        aiv.a(this, parcel, flags);
    }
}

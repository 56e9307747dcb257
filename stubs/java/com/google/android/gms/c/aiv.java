/*
 * Stand-in for the ad SDK's creator of aiu (ad response parcel), not available under this name.
 * It writes aiu's fields as a safe-parcel object, ids 1 to 41 in the order of aiu's full
 * constructor, and reads them back through that constructor. aiu's request info P is not sent.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;

import java.util.ArrayList;

public class aiv implements Parcelable.Creator<aiu> {

    static void a(aiu response, Parcel parcel, int flags) {
        int headerStart = c.a(parcel);
        c.a(parcel, 1, response.a);
        c.a(parcel, 2, response.b, false);
        c.a(parcel, 3, response.c, false);
        c.b(parcel, 4, response.d, false);
        c.a(parcel, 5, response.e);
        c.b(parcel, 6, response.f, false);
        c.a(parcel, 7, response.g);
        c.a(parcel, 8, response.h);
        c.a(parcel, 9, response.i);
        c.b(parcel, 10, response.j, false);
        c.a(parcel, 11, response.k);
        c.a(parcel, 12, response.l);
        c.a(parcel, 13, response.m, false);
        c.a(parcel, 14, response.n);
        c.a(parcel, 15, response.o, false);
        c.a(parcel, 16, response.p);
        c.a(parcel, 17, response.q, false);
        c.a(parcel, 18, response.r, false);
        c.a(parcel, 19, response.s);
        c.a(parcel, 20, response.t);
        c.a(parcel, 21, response.u);
        c.a(parcel, 22, response.v);
        c.a(parcel, 23, response.w);
        c.a(parcel, 24, response.x, flags, false);
        c.a(parcel, 25, response.y, false);
        c.a(parcel, 26, response.z, false);
        c.a(parcel, 27, response.A);
        c.a(parcel, 28, response.B);
        c.a(parcel, 29, response.C, flags, false);
        c.b(parcel, 30, response.D, false);
        c.b(parcel, 31, response.E, false);
        c.a(parcel, 32, response.F);
        c.a(parcel, 33, response.G, flags, false);
        c.a(parcel, 34, response.H);
        c.a(parcel, 35, response.I, false);
        c.b(parcel, 36, response.J, false);
        c.a(parcel, 37, response.K);
        c.a(parcel, 38, response.L, false);
        c.a(parcel, 39, response.M, flags, false);
        c.a(parcel, 40, response.N, false);
        c.a(parcel, 41, response.O);
        c.a(parcel, headerStart);
    }

    @Override
    public aiu createFromParcel(Parcel parcel) {
        int end = b.b(parcel);
        int versionCode = 0;
        String requestId = null;
        String body = null;
        ArrayList<String> impressionUrls = null;
        int responseCode = 0;
        ArrayList<String> clickUrls = null;
        long expiry = 0;
        boolean manualImpressionsEnabled = false;
        long refreshInterval = 0;
        ArrayList<String> trackingUrls = null;
        long latency = 0;
        int orientation = 0;
        String mediationAdapter = null;
        long delay = 0;
        String contentUrl = null;
        boolean cookieEnabled = false;
        String mobileIdentifier = null;
        String webViewUrl = null;
        boolean useBrowser = false;
        boolean isInterstitial = false;
        boolean allowRotation = false;
        boolean shouldUseHtml = false;
        boolean doNotTrack = false;
        ajc contentHolder = null;
        String contentType = null;
        String debugInfo = null;
        boolean isFullscreen = false;
        boolean isHtmlRequired = false;
        akv adSettings = null;
        ArrayList<String> debugUrls = null;
        ArrayList<String> pendingUrls = null;
        boolean hasAutoRefresh = false;
        aiw adMetadata = null;
        boolean useClickTracking = false;
        String skipMessage = null;
        ArrayList<String> blacklistedUrls = null;
        boolean allowCaching = false;
        String mediationType = null;
        aky extraParcel = null;
        String packageName = null;
        boolean isCloseable = false;
        while (parcel.dataPosition() < end) {
            int header = b.a(parcel);
            switch (b.a(header)) {
                case 1:
                    versionCode = b.d(parcel, header);
                    break;
                case 2:
                    requestId = b.l(parcel, header);
                    break;
                case 3:
                    body = b.l(parcel, header);
                    break;
                case 4:
                    impressionUrls = b.u(parcel, header);
                    break;
                case 5:
                    responseCode = b.d(parcel, header);
                    break;
                case 6:
                    clickUrls = b.u(parcel, header);
                    break;
                case 7:
                    expiry = b.f(parcel, header);
                    break;
                case 8:
                    manualImpressionsEnabled = b.c(parcel, header);
                    break;
                case 9:
                    refreshInterval = b.f(parcel, header);
                    break;
                case 10:
                    trackingUrls = b.u(parcel, header);
                    break;
                case 11:
                    latency = b.f(parcel, header);
                    break;
                case 12:
                    orientation = b.d(parcel, header);
                    break;
                case 13:
                    mediationAdapter = b.l(parcel, header);
                    break;
                case 14:
                    delay = b.f(parcel, header);
                    break;
                case 15:
                    contentUrl = b.l(parcel, header);
                    break;
                case 16:
                    cookieEnabled = b.c(parcel, header);
                    break;
                case 17:
                    mobileIdentifier = b.l(parcel, header);
                    break;
                case 18:
                    webViewUrl = b.l(parcel, header);
                    break;
                case 19:
                    useBrowser = b.c(parcel, header);
                    break;
                case 20:
                    isInterstitial = b.c(parcel, header);
                    break;
                case 21:
                    allowRotation = b.c(parcel, header);
                    break;
                case 22:
                    shouldUseHtml = b.c(parcel, header);
                    break;
                case 23:
                    doNotTrack = b.c(parcel, header);
                    break;
                case 24:
                    contentHolder = b.a(parcel, header, ajc.CREATOR);
                    break;
                case 25:
                    contentType = b.l(parcel, header);
                    break;
                case 26:
                    debugInfo = b.l(parcel, header);
                    break;
                case 27:
                    isFullscreen = b.c(parcel, header);
                    break;
                case 28:
                    isHtmlRequired = b.c(parcel, header);
                    break;
                case 29:
                    adSettings = b.a(parcel, header, akv.CREATOR);
                    break;
                case 30:
                    debugUrls = b.u(parcel, header);
                    break;
                case 31:
                    pendingUrls = b.u(parcel, header);
                    break;
                case 32:
                    hasAutoRefresh = b.c(parcel, header);
                    break;
                case 33:
                    adMetadata = b.a(parcel, header, aiw.CREATOR);
                    break;
                case 34:
                    useClickTracking = b.c(parcel, header);
                    break;
                case 35:
                    skipMessage = b.l(parcel, header);
                    break;
                case 36:
                    blacklistedUrls = b.u(parcel, header);
                    break;
                case 37:
                    allowCaching = b.c(parcel, header);
                    break;
                case 38:
                    mediationType = b.l(parcel, header);
                    break;
                case 39:
                    extraParcel = b.a(parcel, header, aky.CREATOR);
                    break;
                case 40:
                    packageName = b.l(parcel, header);
                    break;
                case 41:
                    isCloseable = b.c(parcel, header);
                    break;
                default:
                    b.b(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new b.a_2("Overread allowed size end=" + end, parcel);
        }
        return new aiu(versionCode, requestId, body, impressionUrls, responseCode, clickUrls, expiry, manualImpressionsEnabled, refreshInterval, trackingUrls, latency, orientation, mediationAdapter, delay, contentUrl, cookieEnabled, mobileIdentifier, webViewUrl, useBrowser, isInterstitial, allowRotation, shouldUseHtml, doNotTrack, contentHolder, contentType, debugInfo, isFullscreen, isHtmlRequired, adSettings, debugUrls, pendingUrls, hasAutoRefresh, adMetadata, useClickTracking, skipMessage, blacklistedUrls, allowCaching, mediationType, extraParcel, packageName, isCloseable);
    }

    @Override
    public aiu[] newArray(int size) {
        return new aiu[size];
    }
}

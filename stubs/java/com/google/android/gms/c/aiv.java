/*
 * Stand-in for the ad SDK's creator of aiu (ad response parcel), not available under this name.
 * It writes aiu's fields as a safe-parcel object, ids 1 to 41 in the order of aiu's full
 * constructor, and reads them back through that constructor. aiu's request info P is not sent.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class aiv implements Parcelable.Creator<aiu> {

    static void a(aiu response, Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, response.a);
        SafeParcelWriter.writeString(parcel, 2, response.b, false);
        SafeParcelWriter.writeString(parcel, 3, response.c, false);
        SafeParcelWriter.writeStringList(parcel, 4, response.d, false);
        SafeParcelWriter.writeInt(parcel, 5, response.e);
        SafeParcelWriter.writeStringList(parcel, 6, response.f, false);
        SafeParcelWriter.writeLong(parcel, 7, response.g);
        SafeParcelWriter.writeBoolean(parcel, 8, response.h);
        SafeParcelWriter.writeLong(parcel, 9, response.i);
        SafeParcelWriter.writeStringList(parcel, 10, response.j, false);
        SafeParcelWriter.writeLong(parcel, 11, response.k);
        SafeParcelWriter.writeInt(parcel, 12, response.l);
        SafeParcelWriter.writeString(parcel, 13, response.m, false);
        SafeParcelWriter.writeLong(parcel, 14, response.n);
        SafeParcelWriter.writeString(parcel, 15, response.o, false);
        SafeParcelWriter.writeBoolean(parcel, 16, response.p);
        SafeParcelWriter.writeString(parcel, 17, response.q, false);
        SafeParcelWriter.writeString(parcel, 18, response.r, false);
        SafeParcelWriter.writeBoolean(parcel, 19, response.s);
        SafeParcelWriter.writeBoolean(parcel, 20, response.t);
        SafeParcelWriter.writeBoolean(parcel, 21, response.u);
        SafeParcelWriter.writeBoolean(parcel, 22, response.v);
        SafeParcelWriter.writeBoolean(parcel, 23, response.w);
        SafeParcelWriter.writeParcelable(parcel, 24, response.x, flags, false);
        SafeParcelWriter.writeString(parcel, 25, response.y, false);
        SafeParcelWriter.writeString(parcel, 26, response.z, false);
        SafeParcelWriter.writeBoolean(parcel, 27, response.A);
        SafeParcelWriter.writeBoolean(parcel, 28, response.B);
        SafeParcelWriter.writeParcelable(parcel, 29, response.C, flags, false);
        SafeParcelWriter.writeStringList(parcel, 30, response.D, false);
        SafeParcelWriter.writeStringList(parcel, 31, response.E, false);
        SafeParcelWriter.writeBoolean(parcel, 32, response.F);
        SafeParcelWriter.writeParcelable(parcel, 33, response.G, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 34, response.H);
        SafeParcelWriter.writeString(parcel, 35, response.I, false);
        SafeParcelWriter.writeStringList(parcel, 36, response.J, false);
        SafeParcelWriter.writeBoolean(parcel, 37, response.K);
        SafeParcelWriter.writeString(parcel, 38, response.L, false);
        SafeParcelWriter.writeParcelable(parcel, 39, response.M, flags, false);
        SafeParcelWriter.writeString(parcel, 40, response.N, false);
        SafeParcelWriter.writeBoolean(parcel, 41, response.O);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public aiu createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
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
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    requestId = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    body = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    impressionUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 5:
                    responseCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    clickUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 7:
                    expiry = SafeParcelReader.readLong(parcel, header);
                    break;
                case 8:
                    manualImpressionsEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    refreshInterval = SafeParcelReader.readLong(parcel, header);
                    break;
                case 10:
                    trackingUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 11:
                    latency = SafeParcelReader.readLong(parcel, header);
                    break;
                case 12:
                    orientation = SafeParcelReader.readInt(parcel, header);
                    break;
                case 13:
                    mediationAdapter = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    delay = SafeParcelReader.readLong(parcel, header);
                    break;
                case 15:
                    contentUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 16:
                    cookieEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 17:
                    mobileIdentifier = SafeParcelReader.createString(parcel, header);
                    break;
                case 18:
                    webViewUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 19:
                    useBrowser = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 20:
                    isInterstitial = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 21:
                    allowRotation = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 22:
                    shouldUseHtml = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 23:
                    doNotTrack = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 24:
                    contentHolder = SafeParcelReader.createParcelable(parcel, header, ajc.CREATOR);
                    break;
                case 25:
                    contentType = SafeParcelReader.createString(parcel, header);
                    break;
                case 26:
                    debugInfo = SafeParcelReader.createString(parcel, header);
                    break;
                case 27:
                    isFullscreen = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 28:
                    isHtmlRequired = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 29:
                    adSettings = SafeParcelReader.createParcelable(parcel, header, akv.CREATOR);
                    break;
                case 30:
                    debugUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 31:
                    pendingUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 32:
                    hasAutoRefresh = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 33:
                    adMetadata = SafeParcelReader.createParcelable(parcel, header, aiw.CREATOR);
                    break;
                case 34:
                    useClickTracking = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 35:
                    skipMessage = SafeParcelReader.createString(parcel, header);
                    break;
                case 36:
                    blacklistedUrls = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 37:
                    allowCaching = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 38:
                    mediationType = SafeParcelReader.createString(parcel, header);
                    break;
                case 39:
                    extraParcel = SafeParcelReader.createParcelable(parcel, header, aky.CREATOR);
                    break;
                case 40:
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                case 41:
                    isCloseable = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new aiu(versionCode, requestId, body, impressionUrls, responseCode, clickUrls, expiry, manualImpressionsEnabled, refreshInterval, trackingUrls, latency, orientation, mediationAdapter, delay, contentUrl, cookieEnabled, mobileIdentifier, webViewUrl, useBrowser, isInterstitial, allowRotation, shouldUseHtml, doNotTrack, contentHolder, contentType, debugInfo, isFullscreen, isHtmlRequired, adSettings, debugUrls, pendingUrls, hasAutoRefresh, adMetadata, useClickTracking, skipMessage, blacklistedUrls, allowCaching, mediationType, extraParcel, packageName, isCloseable);
    }

    @Override
    public aiu[] newArray(int size) {
        return new aiu[size];
    }
}

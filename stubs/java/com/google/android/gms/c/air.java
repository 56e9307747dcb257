/*
 * Stand-in for the ad SDK's ad request info parcel air, not available under this name: the
 * fields that ais writes and reads, by id, and the constructor ais builds it with.
 */
package com.google.android.gms.c;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;

import java.util.List;

public class air {
    public final int a; // id 1
    public final Bundle b; // id 2
    public final aah c; // id 3
    public final aam d; // id 4
    public final String e; // id 5
    public final ApplicationInfo f; // id 6
    public final PackageInfo g; // id 7
    public final String h; // id 8
    public final String i; // id 9
    public final String j; // id 10
    public final amn k; // id 11
    public final Bundle l; // id 12
    public final int m; // id 13
    public final List<String> n; // id 14
    public final Bundle o; // id 15
    public final boolean p; // id 16
    public final Messenger q; // id 17
    public final int r; // id 18
    public final int s; // id 19
    public final float t; // id 20
    public final String u; // id 21
    public final long v; // id 25
    public final String w; // id 26
    public final List<String> x; // id 27
    public final String y; // id 28
    public final add z; // id 29
    public final List<String> A; // id 30
    public final long B; // id 31
    public final aiy C; // id 32
    public final String D; // id 33
    public final float E; // id 34
    public final int F; // id 35
    public final int G; // id 36
    public final boolean H; // id 37
    public final boolean I; // id 38
    public final String J; // id 39
    public final boolean K; // id 40
    public final String L; // id 41
    public final boolean M; // id 42
    public final int N; // id 43
    public final Bundle O; // id 44
    public final String P; // id 45

    /** Arguments in ais's order: id order, except that id 40 comes right after id 34. */
    public air(int versionCode, Bundle bundle, aah adSizeParcel, aam adRequestParcel, String stringField5, ApplicationInfo applicationInfo, PackageInfo packageInfo, String stringField8, String stringField9, String stringField10, amn contextInfoParcel, Bundle bundleField12, int intField13, List<String> listField14, Bundle bundleField15, boolean boolField16, Messenger messenger, int intField18, int intField19, float floatField20, String stringField21, long longField25, String stringField26, List<String> listField27, String stringField28, add debugInfoParcel, List<String> listField30, long longField31, aiy adResponseMetadataParcel, String stringField33, float floatField34, boolean boolField40, int intField35, int intField36, boolean boolField37, boolean boolField38, String stringField39, String stringField41, boolean boolField42, int intField43, Bundle bundleField44, String stringField45) {
        this.a = versionCode;
        this.b = bundle;
        this.c = adSizeParcel;
        this.d = adRequestParcel;
        this.e = stringField5;
        this.f = applicationInfo;
        this.g = packageInfo;
        this.h = stringField8;
        this.i = stringField9;
        this.j = stringField10;
        this.k = contextInfoParcel;
        this.l = bundleField12;
        this.m = intField13;
        this.n = listField14;
        this.o = bundleField15;
        this.p = boolField16;
        this.q = messenger;
        this.r = intField18;
        this.s = intField19;
        this.t = floatField20;
        this.u = stringField21;
        this.v = longField25;
        this.w = stringField26;
        this.x = listField27;
        this.y = stringField28;
        this.z = debugInfoParcel;
        this.A = listField30;
        this.B = longField31;
        this.C = adResponseMetadataParcel;
        this.D = stringField33;
        this.E = floatField34;
        this.K = boolField40;
        this.F = intField35;
        this.G = intField36;
        this.H = boolField37;
        this.I = boolField38;
        this.J = stringField39;
        this.L = stringField41;
        this.M = boolField42;
        this.N = intField43;
        this.O = bundleField44;
        this.P = stringField45;
    }
}

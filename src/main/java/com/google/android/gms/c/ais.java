package com.google.android.gms.c;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Creator for air: a(air, Parcel, int) writes its fields under numeric ids, and a(Parcel) reads
 * them back by those ids.
 */
public class ais implements Parcelable.Creator {
    /**
     * Every id written here needs a case in a(Parcel) that reads the same type into the same
     * constructor slot. Changing only one side breaks the round trip. Ids 22 to 24 are never
     * written and have no reading case.
     */
    static void a(air adRequestInfoParcel, Parcel parcel, int flags) {
        // headerStart is handed back in the last call of this method, so every field write must
        // sit between these two calls.
        int headerStart = com.google.android.gms.common.internal.safeparcel.c.a(parcel);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 1, adRequestInfoParcel.a);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 2, adRequestInfoParcel.b, false);
        // Only the nested parcelable fields (ids 3, 4, 6, 7, 11, 17, 29 and 32) take flags. These
        // match the reader cases that go through a CREATOR.
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 3, adRequestInfoParcel.c, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 4, adRequestInfoParcel.d, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 5, adRequestInfoParcel.e, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 6, adRequestInfoParcel.f, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 7, adRequestInfoParcel.g, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 8, adRequestInfoParcel.h, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 9, adRequestInfoParcel.i, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 10, adRequestInfoParcel.j, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 11, adRequestInfoParcel.k, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 12, adRequestInfoParcel.l, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 13, adRequestInfoParcel.m);
        // Ids 14, 27 and 30 go through c.b rather than c.a, and the reader takes all three as
        // ArrayList<String>.
        com.google.android.gms.common.internal.safeparcel.c.b(parcel, 14, adRequestInfoParcel.n, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 15, adRequestInfoParcel.o, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 16, adRequestInfoParcel.p);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 17, adRequestInfoParcel.q, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 18, adRequestInfoParcel.r);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 19, adRequestInfoParcel.s);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 20, adRequestInfoParcel.t);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 21, adRequestInfoParcel.u, false);
        // Ids jump from 21 to 25 here. Reusing 22 to 24 would need matching cases in the reader
        // and a slot in air's constructor.
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 25, adRequestInfoParcel.v);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 26, adRequestInfoParcel.w, false);
        com.google.android.gms.common.internal.safeparcel.c.b(parcel, 27, adRequestInfoParcel.x, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 28, adRequestInfoParcel.y, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 29, adRequestInfoParcel.z, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.b(parcel, 30, adRequestInfoParcel.A, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 31, adRequestInfoParcel.B);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 32, adRequestInfoParcel.C, flags, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 33, adRequestInfoParcel.D, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 34, adRequestInfoParcel.E);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 35, adRequestInfoParcel.F);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 36, adRequestInfoParcel.G);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 37, adRequestInfoParcel.H);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 38, adRequestInfoParcel.I);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 39, adRequestInfoParcel.J, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 40, adRequestInfoParcel.K);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 41, adRequestInfoParcel.L, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 42, adRequestInfoParcel.M);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 43, adRequestInfoParcel.N);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 44, adRequestInfoParcel.O, false);
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, 45, adRequestInfoParcel.P, false);
        // Pairs with the headerStart captured at the top, so it must stay the last write.
        com.google.android.gms.common.internal.safeparcel.c.a(parcel, headerStart);
    }

    /**
     * Reads an air back. Any id that is not present keeps the default declared below (0, null,
     * false or 0.0f). So data from a writer that sends fewer ids, for example none above 40, still
     * builds an object with those fields left at their defaults.
     */
    public air a(Parcel parcel) {
        // end bounds this object's data. The loop reads headers only while the position is before
        // it.
        int end = com.google.android.gms.common.internal.safeparcel.b.b(parcel);
        int versionCode = 0;
        Bundle bundle = null;
        aah adSizeParcel = null;
        aam adRequestParcel = null;
        String stringField5 = null;
        ApplicationInfo applicationInfo = null;
        PackageInfo packageInfo = null;
        String stringField8 = null;
        String stringField9 = null;
        String stringField10 = null;
        amn contextInfoParcel = null;
        Bundle bundleField12 = null;
        int intField13 = 0;
        ArrayList<String> listField14 = null;
        Bundle bundleField15 = null;
        boolean boolField16 = false;
        Messenger messenger = null;
        int intField18 = 0;
        int intField19 = 0;
        float floatField20 = 0.0f;
        String stringField21 = null;
        long longField25 = 0;
        String stringField26 = null;
        ArrayList<String> listField27 = null;
        String stringField28 = null;
        add debugInfoParcel = null;
        ArrayList<String> listField30 = null;
        long longField31 = 0;
        aiy adResponseMetadataParcel = null;
        String stringField33 = null;
        float floatField34 = 0.0f;
        // boolField40 is declared out of id order because the constructor takes it right after
        // floatField34 and before intField35.
        boolean boolField40 = false;
        int intField35 = 0;
        int intField36 = 0;
        boolean boolField37 = false;
        boolean boolField38 = false;
        String stringField39 = null;
        String stringField41 = null;
        boolean boolField42 = false;
        int intField43 = 0;
        Bundle bundleField44 = null;
        String stringField45 = null;
        while (parcel.dataPosition() < end) {
            // header goes to every reader call below along with the parcel, and the id that picks
            // the case is taken from it.
            int header = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.b.a(header)) {
                case 1:
                    versionCode = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 2:
                    bundle = com.google.android.gms.common.internal.safeparcel.b.n(parcel, header);
                    break;
                case 3:
                    adSizeParcel = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, aah.CREATOR);
                    break;
                case 4:
                    adRequestParcel = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, aam.CREATOR);
                    break;
                case 5:
                    stringField5 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 6:
                    applicationInfo = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, ApplicationInfo.CREATOR);
                    break;
                case 7:
                    packageInfo = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, PackageInfo.CREATOR);
                    break;
                case 8:
                    stringField8 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 9:
                    stringField9 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 10:
                    stringField10 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 11:
                    contextInfoParcel = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, amn.CREATOR);
                    break;
                case 12:
                    bundleField12 = com.google.android.gms.common.internal.safeparcel.b.n(parcel, header);
                    break;
                case 13:
                    intField13 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 14:
                    listField14 = com.google.android.gms.common.internal.safeparcel.b.u(parcel, header);
                    break;
                case 15:
                    bundleField15 = com.google.android.gms.common.internal.safeparcel.b.n(parcel, header);
                    break;
                case 16:
                    boolField16 = com.google.android.gms.common.internal.safeparcel.b.c(parcel, header);
                    break;
                case 17:
                    messenger = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, Messenger.CREATOR);
                    break;
                case 18:
                    intField18 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 19:
                    intField19 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 20:
                    floatField20 = com.google.android.gms.common.internal.safeparcel.b.h(parcel, header);
                    break;
                case 21:
                    stringField21 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 25:
                    longField25 = com.google.android.gms.common.internal.safeparcel.b.f(parcel, header);
                    break;
                case 26:
                    stringField26 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 27:
                    listField27 = com.google.android.gms.common.internal.safeparcel.b.u(parcel, header);
                    break;
                case 28:
                    stringField28 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 29:
                    debugInfoParcel = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, add.CREATOR);
                    break;
                case 30:
                    listField30 = com.google.android.gms.common.internal.safeparcel.b.u(parcel, header);
                    break;
                case 31:
                    longField31 = com.google.android.gms.common.internal.safeparcel.b.f(parcel, header);
                    break;
                case 32:
                    adResponseMetadataParcel = com.google.android.gms.common.internal.safeparcel.b.a(parcel, header, aiy.CREATOR);
                    break;
                case 33:
                    stringField33 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 34:
                    floatField34 = com.google.android.gms.common.internal.safeparcel.b.h(parcel, header);
                    break;
                case 35:
                    intField35 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 36:
                    intField36 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 37:
                    boolField37 = com.google.android.gms.common.internal.safeparcel.b.c(parcel, header);
                    break;
                case 38:
                    boolField38 = com.google.android.gms.common.internal.safeparcel.b.c(parcel, header);
                    break;
                case 39:
                    stringField39 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 40:
                    boolField40 = com.google.android.gms.common.internal.safeparcel.b.c(parcel, header);
                    break;
                case 41:
                    stringField41 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                case 42:
                    boolField42 = com.google.android.gms.common.internal.safeparcel.b.c(parcel, header);
                    break;
                case 43:
                    intField43 = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                case 44:
                    bundleField44 = com.google.android.gms.common.internal.safeparcel.b.n(parcel, header);
                    break;
                case 45:
                    stringField45 = com.google.android.gms.common.internal.safeparcel.b.l(parcel, header);
                    break;
                // Ids with no case here, such as 22 to 24 or anything above 45, land in this
                // branch instead of ending the read.
                default:
                    com.google.android.gms.common.internal.safeparcel.b.b(parcel, header);
                    break;
            }
        }
        // The loop stops only once the position is at or past end. Any position other than end
        // here therefore means the last field ran past it, and no object is built.
        if (parcel.dataPosition() == end) {
            // Argument order is not id order, since boolField40 follows floatField34. Keep this
            // call aligned with air's constructor when adding ids.
            return new air(versionCode, bundle, adSizeParcel, adRequestParcel, stringField5, applicationInfo, packageInfo, stringField8, stringField9, stringField10, contextInfoParcel, bundleField12, intField13, listField14, bundleField15, boolField16, messenger, intField18, intField19, floatField20, stringField21, longField25, stringField26, listField27, stringField28, debugInfoParcel, listField30, longField31, adResponseMetadataParcel, stringField33, floatField34, boolField40, intField35, intField36, boolField37, boolField38, stringField39, stringField41, boolField42, intField43, bundleField44, stringField45);
        }
        throw new com.google.android.gms.common.internal.safeparcel.b.a_2("Overread allowed size end=" + end, parcel);
    }

    /**
     * Typed array for newArray. A negative size throws NegativeArraySizeException.
     */
    public air[] a(int size) {
        return new air[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // The untyped Creator entry points delegate to the typed methods above.
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}

/*
 * Writes air objects to a Parcel and reads them back in the SafeParcel format, where each field
 * becomes a tagged entry keyed by a numeric id. The static a(air, Parcel, int) writes the fields
 * under ids 1 to 21 and 25 to 45 between an object header. a(Parcel) reads those entries back in
 * any order until the header's end, then builds a new air from them. The two sides share only the
 * mapping of id to field and value kind, so a change to one id must be made in both methods at
 * once. createFromParcel and newArray meet the Parcelable.Creator contract by handing off to the
 * two instance a methods.
 */
package com.google.android.gms.c;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class ais implements Parcelable.Creator {
    /**
     * Writes the fields in ascending id order, though the reader does not rely on that order. Each
     * id must be used only once here, because the reader keeps the last value it sees for an id.
     * flags is passed unchanged to every nested writeParcelable.
     */
    static void a(air adRequestInfoParcel, Parcel parcel, int flags) {
        // beginObjectHeader reserves room for the object's header and returns its position.
        // finishObjectHeader goes back to that position and fills in the total size, which
        // validateObjectHeader on the read side turns into the end offset. Every field write must
        // sit between the two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Primitive fields (int, boolean, float, long) are always written, so the reader receives
        // them even when they hold 0 or false.
        SafeParcelWriter.writeInt(parcel, 1, adRequestInfoParcel.a);
        // With the last argument false, SafeParcelWriter writes nothing for a null value. The
        // reader then keeps its own null default for that id, instead of reading an explicit null
        // entry.
        SafeParcelWriter.writeBundle(parcel, 2, adRequestInfoParcel.b, false);
        SafeParcelWriter.writeParcelable(parcel, 3, adRequestInfoParcel.c, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 4, adRequestInfoParcel.d, flags, false);
        SafeParcelWriter.writeString(parcel, 5, adRequestInfoParcel.e, false);
        SafeParcelWriter.writeParcelable(parcel, 6, adRequestInfoParcel.f, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 7, adRequestInfoParcel.g, flags, false);
        SafeParcelWriter.writeString(parcel, 8, adRequestInfoParcel.h, false);
        SafeParcelWriter.writeString(parcel, 9, adRequestInfoParcel.i, false);
        SafeParcelWriter.writeString(parcel, 10, adRequestInfoParcel.j, false);
        SafeParcelWriter.writeParcelable(parcel, 11, adRequestInfoParcel.k, flags, false);
        SafeParcelWriter.writeBundle(parcel, 12, adRequestInfoParcel.l, false);
        SafeParcelWriter.writeInt(parcel, 13, adRequestInfoParcel.m);
        // Ids 14, 27 and 30 go through writeStringList, and the reader takes all three as
        // ArrayList<String>.
        SafeParcelWriter.writeStringList(parcel, 14, adRequestInfoParcel.n, false);
        SafeParcelWriter.writeBundle(parcel, 15, adRequestInfoParcel.o, false);
        SafeParcelWriter.writeBoolean(parcel, 16, adRequestInfoParcel.p);
        SafeParcelWriter.writeParcelable(parcel, 17, adRequestInfoParcel.q, flags, false);
        SafeParcelWriter.writeInt(parcel, 18, adRequestInfoParcel.r);
        SafeParcelWriter.writeInt(parcel, 19, adRequestInfoParcel.s);
        SafeParcelWriter.writeFloat(parcel, 20, adRequestInfoParcel.t);
        SafeParcelWriter.writeString(parcel, 21, adRequestInfoParcel.u, false);
        // Ids jump from 21 to 25 on both sides, so nothing is ever written under 22 to 24.
        SafeParcelWriter.writeLong(parcel, 25, adRequestInfoParcel.v);
        SafeParcelWriter.writeString(parcel, 26, adRequestInfoParcel.w, false);
        SafeParcelWriter.writeStringList(parcel, 27, adRequestInfoParcel.x, false);
        SafeParcelWriter.writeString(parcel, 28, adRequestInfoParcel.y, false);
        SafeParcelWriter.writeParcelable(parcel, 29, adRequestInfoParcel.z, flags, false);
        SafeParcelWriter.writeStringList(parcel, 30, adRequestInfoParcel.A, false);
        SafeParcelWriter.writeLong(parcel, 31, adRequestInfoParcel.B);
        SafeParcelWriter.writeParcelable(parcel, 32, adRequestInfoParcel.C, flags, false);
        SafeParcelWriter.writeString(parcel, 33, adRequestInfoParcel.D, false);
        SafeParcelWriter.writeFloat(parcel, 34, adRequestInfoParcel.E);
        SafeParcelWriter.writeInt(parcel, 35, adRequestInfoParcel.F);
        SafeParcelWriter.writeInt(parcel, 36, adRequestInfoParcel.G);
        SafeParcelWriter.writeBoolean(parcel, 37, adRequestInfoParcel.H);
        SafeParcelWriter.writeBoolean(parcel, 38, adRequestInfoParcel.I);
        SafeParcelWriter.writeString(parcel, 39, adRequestInfoParcel.J, false);
        SafeParcelWriter.writeBoolean(parcel, 40, adRequestInfoParcel.K);
        SafeParcelWriter.writeString(parcel, 41, adRequestInfoParcel.L, false);
        SafeParcelWriter.writeBoolean(parcel, 42, adRequestInfoParcel.M);
        SafeParcelWriter.writeInt(parcel, 43, adRequestInfoParcel.N);
        SafeParcelWriter.writeBundle(parcel, 44, adRequestInfoParcel.O, false);
        SafeParcelWriter.writeString(parcel, 45, adRequestInfoParcel.P, false);
        // Must come after the last field write, so that the recorded size covers every entry.
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * validateObjectHeader reads the header at the current position and returns the offset where
     * this object's data stops. The loop then consumes one tagged entry at a time until it reaches
     * that offset. Each local starts at the value air receives when its id is absent from the
     * parcel: 0, 0.0f, false or null.
     */
    public air a(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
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
        // The order of entries is not assumed, because each header names its own id. If an id
        // appears twice, the later entry overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            // The helpers take the whole header rather than just the id, so they can find the
            // entry's size and advance past exactly that many bytes.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // Example: a parcel carrying only ids 1 and 5 gives an air whose versionCode
                    // and stringField5 come from the parcel, while every other constructor
                    // argument keeps its default.
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 3:
                    adSizeParcel = SafeParcelReader.createParcelable(parcel, header, aah.CREATOR);
                    break;
                case 4:
                    adRequestParcel = SafeParcelReader.createParcelable(parcel, header, aam.CREATOR);
                    break;
                case 5:
                    stringField5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    applicationInfo = SafeParcelReader.createParcelable(parcel, header, ApplicationInfo.CREATOR);
                    break;
                case 7:
                    packageInfo = SafeParcelReader.createParcelable(parcel, header, PackageInfo.CREATOR);
                    break;
                case 8:
                    stringField8 = SafeParcelReader.createString(parcel, header);
                    break;
                case 9:
                    stringField9 = SafeParcelReader.createString(parcel, header);
                    break;
                case 10:
                    stringField10 = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    contextInfoParcel = SafeParcelReader.createParcelable(parcel, header, amn.CREATOR);
                    break;
                case 12:
                    bundleField12 = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 13:
                    intField13 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    listField14 = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 15:
                    bundleField15 = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 16:
                    boolField16 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 17:
                    messenger = SafeParcelReader.createParcelable(parcel, header, Messenger.CREATOR);
                    break;
                case 18:
                    intField18 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 19:
                    intField19 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 20:
                    floatField20 = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 21:
                    stringField21 = SafeParcelReader.createString(parcel, header);
                    break;
                case 25:
                    longField25 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 26:
                    stringField26 = SafeParcelReader.createString(parcel, header);
                    break;
                case 27:
                    listField27 = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 28:
                    stringField28 = SafeParcelReader.createString(parcel, header);
                    break;
                case 29:
                    debugInfoParcel = SafeParcelReader.createParcelable(parcel, header, add.CREATOR);
                    break;
                case 30:
                    listField30 = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 31:
                    longField31 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 32:
                    adResponseMetadataParcel = SafeParcelReader.createParcelable(parcel, header, aiy.CREATOR);
                    break;
                case 33:
                    stringField33 = SafeParcelReader.createString(parcel, header);
                    break;
                case 34:
                    floatField34 = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 35:
                    intField35 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 36:
                    intField36 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 37:
                    boolField37 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 38:
                    boolField38 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 39:
                    stringField39 = SafeParcelReader.createString(parcel, header);
                    break;
                case 40:
                    boolField40 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 41:
                    stringField41 = SafeParcelReader.createString(parcel, header);
                    break;
                case 42:
                    boolField42 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 43:
                    intField43 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 44:
                    bundleField44 = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 45:
                    stringField45 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids this switch does not list, including 22 to 24 and anything above 45, are
                    // stepped over by their size instead of failing. This lets a writer that adds
                    // ids still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // The loop stops once the position reaches or passes end. Landing exactly on end means the
        // last entry finished on the object's boundary.
        if (parcel.dataPosition() == end) {
            // The arguments follow air's constructor, not field-id order. boolField40 comes right
            // after floatField34, ahead of intField35 through stringField39, so any reordering
            // here must match that constructor. Many neighbouring parameters share a type, so a
            // swap would still compile.
            return new air(versionCode, bundle, adSizeParcel, adRequestParcel, stringField5, applicationInfo, packageInfo, stringField8, stringField9, stringField10, contextInfoParcel, bundleField12, intField13, listField14, bundleField15, boolField16, messenger, intField18, intField19, floatField20, stringField21, longField25, stringField26, listField27, stringField28, debugInfoParcel, listField30, longField31, adResponseMetadataParcel, stringField33, floatField34, boolField40, intField35, intField36, boolField37, boolField38, stringField39, stringField41, boolField42, intField43, bundleField44, stringField45);
        }
        // Reached when an entry claimed more bytes than the object holds. A ParseException is
        // thrown rather than returning a partly read air.
        throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }

    /**
     * Backs newArray. A negative size makes the array creation throw NegativeArraySizeException.
     */
    public air[] a(int size) {
        return new air[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Returns the typed reader's result as Object, since the class implements the raw Creator
        // type.
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}

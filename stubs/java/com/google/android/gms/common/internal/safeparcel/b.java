/*
 * Stand-in for the ad SDK's safe-parcel reader (not available under this name). Reads the layout
 * that c writes: an object header (marker id, size), then fields of id, payload size, payload.
 * The header a field reader gets is the field's id; the payload size still follows it.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class b {

    /** Thrown when the data does not match the layout. */
    public static class a_2 extends RuntimeException {
        public a_2(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /** Reads a field header. */
    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int a(int header) {
        return header;
    }

    /** Reads an object header and returns where the object's data ends. */
    public static int b(Parcel parcel) {
        int header = a(parcel);
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        if (a(header) != c.OBJECT_HEADER) {
            throw new a_2("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new a_2("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /** Skips the field whose header was just read. */
    public static void b(Parcel parcel, int header) {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    // The fixed-size readers skip the size word and read the value.

    public static int d(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readInt();
    }

    public static boolean c(Parcel parcel, int header) {
        return d(parcel, header) != 0;
    }

    public static float h(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readFloat();
    }

    public static long f(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readLong();
    }

    // The others give null for an empty field (c's writeNull).

    public static String l(Parcel parcel, int header) {
        return parcel.readInt() == 0 ? null : parcel.readString();
    }

    public static Bundle n(Parcel parcel, int header) {
        return parcel.readInt() == 0 ? null : parcel.readBundle();
    }

    public static ArrayList<String> u(Parcel parcel, int header) {
        return parcel.readInt() == 0 ? null : parcel.createStringArrayList();
    }

    /** Reads a nested parcelable and leaves the position at the end of its field. */
    public static <T extends Parcelable> T a(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = parcel.readInt();
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }
}

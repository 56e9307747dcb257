/*
 * Stand-in for the ad SDK's safe-parcel writer (not available under this name). An object is a
 * header (marker id, size) followed by its fields; each field is its id, its payload size and the
 * payload, so a reader can skip ids it does not know. b reads this layout.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class c {
    static final int OBJECT_HEADER = 20293;

    /** Starts an object; hand the result to a(Parcel, int) after its last field. */
    public static int a(Parcel parcel) {
        return begin(parcel, OBJECT_HEADER);
    }

    /** Ends the object started at headerStart by filling in its size. */
    public static void a(Parcel parcel, int headerStart) {
        end(parcel, headerStart);
    }

    public static void a(Parcel parcel, int id, int value) {
        int start = begin(parcel, id);
        parcel.writeInt(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, boolean value) {
        a(parcel, id, value ? 1 : 0);
    }

    public static void a(Parcel parcel, int id, float value) {
        int start = begin(parcel, id);
        parcel.writeFloat(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, long value) {
        int start = begin(parcel, id);
        parcel.writeLong(value);
        end(parcel, start);
    }

    // For the nullable writers: a null value is left out unless writeNull asks for an empty field,
    // which the reader turns back into null.

    public static void a(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = begin(parcel, id);
        parcel.writeString(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, Bundle value, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = begin(parcel, id);
        parcel.writeBundle(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = begin(parcel, id);
        value.writeToParcel(parcel, flags);
        end(parcel, start);
    }

    public static void b(Parcel parcel, int id, List<String> value, boolean writeNull) {
        if (value == null) {
            writeNull(parcel, id, writeNull);
            return;
        }
        int start = begin(parcel, id);
        parcel.writeStringList(value);
        end(parcel, start);
    }

    private static void writeNull(Parcel parcel, int id, boolean writeNull) {
        if (writeNull) {
            end(parcel, begin(parcel, id));
        }
    }

    /** Writes the id and a size to be filled in by end; returns where the payload starts. */
    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}

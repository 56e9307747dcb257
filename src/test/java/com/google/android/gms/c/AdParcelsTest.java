/*
 * Checks parcel round trips for the request built by request() and the aiu built around it, and
 * for the listener wrapper ait. Each round trip writes an object whose fields are all set away
 * from their defaults into a Parcel. It rewinds, reads the object back and compares public fields
 * reflectively. assertSameFields maps types without a useful equals to comparable content. Two
 * further checks build safe-parcel bytes by hand: one with an unknown field id, one whose header
 * declares fewer bytes than its field takes.
 */
package com.google.android.gms.c;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class AdParcelsTest {

    @Test
    public void aisRoundTripsAirSkipsUnknownIdsAndRejectsOverread() throws Exception {
        air in = request(9);
        Parcel parcel = Parcel.obtain();
        ais.a(in, parcel, 0);
        // Writing leaves the position at the end of the data, so the parcel is rewound before
        // reading.
        parcel.setDataPosition(0);
        assertSameFields(in, new ais().a(parcel), "");

        Parcel unknown = Parcel.obtain();
        // start is the position just after the object header's length word. finishObjectHeader
        // later fills that word with the byte count written since start.
        int start = SafeParcelWriter.beginObjectHeader(unknown);
        // Id 23 is written ahead of id 5. So reading only gets "five" if the unknown field is
        // stepped over by its length.
        SafeParcelWriter.writeString(unknown, 23, "unknown", false);
        SafeParcelWriter.writeString(unknown, 5, "five", false);
        SafeParcelWriter.finishObjectHeader(unknown, start);
        unknown.setDataPosition(0);
        assertEquals("five", new ais().a(unknown).e);

        // The object declares 4 bytes, but its one field (header, value) takes 8.
        Parcel overread = Parcel.obtain();
        start = SafeParcelWriter.beginObjectHeader(overread);
        SafeParcelWriter.writeInt(overread, 1, 9);
        SafeParcelWriter.finishObjectHeader(overread, start);
        // Because start sits just past the length word, start - 4 overwrites that length with 4.
        overread.setDataPosition(start - 4);
        overread.writeInt(4);
        overread.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> new ais().a(overread));
    }

    @Test
    public void aiuRoundTripsThroughAivWithItsBodyInAHolderFromVersion9() throws Exception {
        aiu in = new aiu(request(9), "id", "<html/>", list("imp"), list("click"), 7L, true, 8L, list("track"), 9L, 1, "adapter", 10L, "content", true, "mobile", "webview", true, true, true, true, true, "debug", true, true, new akv(), list("debugUrl"), list("pending"), true, new aiw(), true, "skip", list("blocked"), true, "type", new aky(), "pkg", true);
        Parcel parcel = Parcel.obtain();
        in.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        aiu out = aiu.CREATOR.createFromParcel(parcel);
        // The body went out in the holder only, and the reader took it back out.
        assertNull(in.c);
        assertEquals("<html/>", out.c);
        assertSameFields(in, out, "c");

        // The one-argument instance leaves every other field at its default and must still survive
        // the trip with nothing skipped.
        aiu codeOnly = new aiu(3);
        Parcel codeParcel = Parcel.obtain();
        codeOnly.writeToParcel(codeParcel, 0);
        codeParcel.setDataPosition(0);
        assertSameFields(codeOnly, aiu.CREATOR.createFromParcel(codeParcel), "");
    }

    @Test
    public void aitForwardsOnlyWhileTheListenerLives() {
        AtomicInteger received = new AtomicInteger();
        // The lambda captures received, so each evaluation creates a new object. Once the local is
        // cleared, nothing in the test keeps it reachable.
        aio.a_2 listener = response -> received.incrementAndGet();
        ait ait = new ait(listener);
        ait.a(new aiu(0));
        assertEquals(1, received.get());

        WeakReference<aio.a_2> collected = new WeakReference<>(listener);
        listener = null;
        // System.gc is only a request, so it is repeated up to 50 times until the weak reference
        // clears. The assertion below fails if it never does.
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        assertNull(collected.get());
        // With the listener collected, a second response leaves the count at 1.
        ait.a(new aiu(0));
        assertEquals(1, received.get());
    }

    /** A request with every field set to something other than its default. */
    private static air request(int version) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "app";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "pkg";
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
        // Each numeric and string argument matches its own position, such as "5" or 13. So a value
        // that lands in the wrong field on the way back shows up as a mismatch.
        return new air(version, bundle("2"), new aah(), new aam(), "5", app, pkg, "8", "9", "10", new amn(), bundle("12"), 13, list("14"), bundle("15"), true, messenger, 18, 19, 20f, "21", 25L, "26", list("27"), "28", new add(), list("30"), 31L, new aiy(), "33", 34f, true, 35, 36, true, true, "39", "41", true, 43, bundle("44"), "45");
    }

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        // Each Bundle holds one string under "k", and content() compares bundles by reading it
        // back.
        bundle.putString("k", value);
        return bundle;
    }

    private static List<String> list(String value) {
        return Collections.singletonList(value);
    }

    /** Compares every public field but skip, by content where the type has no equals. */
    private static void assertSameFields(Object expected, Object actual, String skip) throws Exception {
        // getFields returns public fields only, inherited ones included. A skip name that matches
        // no field means every field is compared.
        for (Field field : expected.getClass().getFields()) {
            if (!field.getName().equals(skip)) {
                assertEquals(field.getName(), content(field.get(expected)), content(field.get(actual)));
            }
        }
    }

    private static Object content(Object value) {
        if (value instanceof Bundle) {
            return ((Bundle) value).getString("k");
        }
        if (value instanceof ApplicationInfo) {
            return ((ApplicationInfo) value).packageName;
        }
        if (value instanceof PackageInfo) {
            return ((PackageInfo) value).packageName;
        }
        if (value instanceof ajc) {
            return ((ajc) value).a(ajf.CREATOR).a();
        }
        if (value instanceof AbstractSafeParcelable) {
            // The SDK's other parcels here carry no fields.
            return value.getClass();
        }
        return value;
    }
}

/*
 * Drives the app in Robolectric tests the way a device would. follow() prepares the package
 * signature and FileProvider cache, starts an activity, then repeatedly advances the main looper,
 * picks up started intents and starts them too, until no new screen appears for three seconds.
 * followNext() waits for the next screen after a user action, visibleTexts() walks the view tree
 * for the texts shown, and screenshot() renders the window to a PNG.
 */
package com.dalvivex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the device would: starts an activity, then follows every activity it starts
 * until the screen stays put, idling the main looper meanwhile.
 */
public final class AppRunner {

    /**
     * Each wait step lets the app's clock run on as the real one does, so delayed work (Picasso's
     * deliveries, postDelayed timers) comes due; idle() alone leaves the clock standing.
     */
    private static final Duration TICK = Duration.ofMillis(50);

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppRunner() {
    }

    /** Starts the launcher activity and returns the screen the app lands on. */
    public static Activity launch() throws Exception {
        return follow(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
    }

    /** Starts the activity of the intent and follows the screens it opens, for up to 20 seconds. */
    public static Activity follow(Intent intent) throws Exception {
        // An installed app is signed; Robolectric's package has no signature until given one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dalvivex").signatures = new Signature[]{new Signature("00")};
        // Each test is a new process, with new folders: FileProvider must forget the last test's.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so reflection is needed; it is cleared
        // before the first activity starts.
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        Activity current = start(intent);
        // Two clocks bound the loop: 20 seconds in all, and 3 seconds without a new screen. If the
        // splash opens a screen at 1.2 s, the quiet time restarts and the loop ends around 4.2 s
        // unless another screen opens.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            // Taking the intent removes it from the recorded list; intents without a component,
            // such as a browser or share intent, are dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                quietSince = System.currentTimeMillis();
            }
            // The real sleep gives background threads, such as network calls, time to deliver
            // their results.
            Thread.sleep(50);
        }
        return current;
    }

    /** Waits up to 15 seconds for the next screen the app opens (after a click, say) and follows it. */
    public static Activity followNext() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Delegating to follow keeps following any screens that this new one opens in
                // turn.
                return follow(next);
            }
            Thread.sleep(50);
        }
        // Null when no screen was opened within 15 seconds.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Only explicit intents can be started, since the component's class name is loaded
        // directly.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // views are laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a person sees on the screen: visible texts, and hints of empty fields. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden or GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Only an empty EditText reports its hint; other TextViews report their text, so an
            // empty label adds nothing.
            CharSequence text = textView.getText().length() > 0 || !(view instanceof EditText) ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

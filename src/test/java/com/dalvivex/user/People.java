/*
 * Holds shared helpers for the test classes that extend this one. They create users and other rows
 * straight through Backend, sign in by the objectId that came back, and register a user's
 * installation. They also wait for the server to record a push, replay it to the app as a
 * broadcast, and drive screens by the texts they show. usernames maps each objectId made by
 * person() to its username, because logging in needs the username while tests keep only ids. The
 * map is static, so it outlives a single test.
 */
package com.dalvivex.user;

import com.dalvivex.Backend;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.dalvivex.*;
import com.parse.ParseUser;

import org.json.*;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import static org.robolectric.Shadows.shadowOf;

/** Base of the people, chat and push tests: users, other phones' rows, pushes as the device gets them, texts. */
public class People {

    private static final Map<String, String> usernames = new HashMap<>();

    /** A verified, filled-in user in a seeded city, whose picture is a seeded console thumb; returns its objectId. */
    public static String person(String name, String city) throws Exception {
        // A random UUID cut to 12 hex characters keeps usernames distinct across tests and runs.
        String username = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Reuses the File value under thumb on an existing console row for both profile pictures,
        // so no upload is needed.
        JSONObject picture = Backend.request("GET", "classes/console/ConsPS4Pro1", null).getJSONObject("thumb");
        String id = row("_User", "username", username, "email", username + "@example.com", "password", "secret123",
                "name", name, "active", true, "information_filled", true, "preferences_setted", true, "city", Backend.pointer("city", city),
                "country", Backend.pointer("country", city.equals("CityMadrid1") ? "CountryES01" : "CountryMX01"),
                "profile_pic", picture, "profile_pic_thumb", picture);
        Backend.request("PUT", "users/" + id, new JSONObject().put("emailVerified", true));
        usernames.put(id, username);
        return id;
    }

    public static void signIn(String id) throws Exception {
        // Works only for ids made by person(), the only place usernames is filled; any other id
        // looks up a null username.
        ParseUser.logIn(usernames.get(id), "secret123");
    }

    /** Parse outlives a test here, unlike a process: the next test starts signed out. */
    @After
    public void signOut() throws Exception {
        Backend.signOut();
    }

    public static JSONObject user(String id) throws Exception {
        return Backend.pointer("_User", id);
    }

    /**
     * pairs alternate name and value, as in row("UserFollow", "userFollower", a, "userFollowing",
     * b). An odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException.
     */
    public static String row(String className, Object... pairs) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return Backend.create(className, row).getString("objectId");
    }

    public static JSONArray items(String... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            list.put(Backend.pointer("Item", id));
        }
        return list;
    }

    public static void follow(String follower, String followed) throws Exception {
        row("UserFollow", "userFollower", user(follower), "userFollowing", user(followed));
    }

    public static String offer(String user, boolean active, String title, String[] offered, String... requested) throws Exception {
        return row("post_offer", "user", user(user), "active", active, "title", title, "items_offer", items(offered), "items_request", items(requested));
    }

    /** The user's phone: an installation the server sends the pushes to. */
    public static void phone(String userId) throws Exception {
        Backend.request("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("user", user(userId)));
    }

    /** The data of the recorded push with these name/value pairs, once it is there. */
    public static JSONObject push(String... pairs) throws Exception {
        // Checks at once, then every 100 ms for up to 15 seconds; the for-update sleeps, so the
        // first check is not delayed.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (JSONObject line : Backend.recorded("push")) {
                boolean match = true;
                for (int i = 0; i < pairs.length; i += 2) {
                    // A pair matches when its value equals that key's string form in the push
                    // data. With no pairs, the first recorded push matches.
                    match &= pairs[i + 1].equals(line.getJSONObject("data").optString(pairs[i]));
                }
                if (match) {
                    return line.getJSONObject("data");
                }
            }
        }
        throw new AssertionError("no push " + Arrays.toString(pairs));
    }

    /** Hands the push to the app as the device does: a RECEIVE broadcast with com.parse.Data. */
    public static void deliver(JSONObject data) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage("com.dalvivex").putExtra("com.parse.Data", data.toString()));
        // Runs the queued main-looper work, so the receiver has handled the broadcast before
        // deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Screen extra extra": the screen the intent opens, and these extras. */
    public static String opens(Intent intent, String... extras) {
        // Keeps only the text after the last dot, so ".user.UserProfileActivity" becomes
        // "UserProfileActivity". Each extra's value is appended after a space.
        String text = intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
        for (String extra : extras) {
            text += " " + intent.getExtras().get(extra);
        }
        return text;
    }

    public static Activity open(Class<?> screen, String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return AppRunner.follow(intent);
    }

    /** Waits until the screen shows all these texts. */
    public static void shows(Activity activity, String... texts) throws Exception {
        Backend.waitFor(() -> AppRunner.visibleTexts(activity).containsAll(Arrays.asList(texts)));
    }

    /** The shown text (not an input) with exactly this text, once it appears. */
    public static TextView view(Activity activity, String text) throws Exception {
        TextView[] found = new TextView[1];
        Backend.waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** Taps the text: the nearest view around it that takes clicks gets it. */
    public static void tap(Activity activity, String text) throws Exception {
        View view = view(activity, text);
        // Climbs from the text to its first clickable ancestor, such as the row holding it. If it
        // reaches the window root first, the cast to View fails.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView find(View view, String text) {
        // EditText extends TextView, so inputs are excluded explicitly; only shown views with
        // exactly this text match.
        TextView found = view.isShown() && view instanceof TextView && !(view instanceof EditText)
                && text.equals(((TextView) view).getText().toString()) ? (TextView) view : null;
        // Stops at the first match in depth-first order. It skips hidden subtrees, since isShown
        // is false for every view under a hidden one.
        for (int i = 0; found == null && view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}

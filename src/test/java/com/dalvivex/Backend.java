/*
 * Talks to a local Parse Server over REST with the master key, building URLs for classes and
 * system classes, and also uses the app's own Parse SDK to sign users up, log them in and sign
 * them out. It reads the JSONL logs the server writes for mails and pushes. signOut and waitFor
 * poll while idling the Robolectric main looper, so the app's queued callbacks run during the
 * wait.
 */
package com.dalvivex;

import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: reads and writes the local Parse Server with the master key, and waits for the
 * app's background work while idling the main looper.
 */
public final class Backend {

    static final String URL = "http://localhost:1337/parse/";
    /**
     * The key comes from PARSE_MASTER_KEY when set, otherwise the default here.
     */
    static final String MASTER_KEY = System.getenv().getOrDefault("PARSE_MASTER_KEY", "dalvivex-master-key");

    private Backend() {
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        // Every request carries the application id and the master key, so row permissions do not
        // apply.
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // For statuses of 400 and above the error body is read instead, so the caller gets Parse's
        // error JSON rather than an exception.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The body must be a JSON object; a non-JSON answer throws here.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** The rows of a class matching a where clause, as the server stores them. */
    public static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        // Classes starting with an underscore use their own endpoints: "_User" becomes "users" and
        // "_Installation" becomes "installations"; any other class goes under classes/.
        String path = (className.startsWith("_") ? className.substring(1).toLowerCase() + "s" : "classes/" + className)
                + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return request("GET", path, null).getJSONArray("results");
    }

    /** Signs up a fresh user through the app's SDK; it becomes the current user. */
    public static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        // Twelve random hex characters keep usernames unique across tests and runs.
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword("secret123");
        // signUp blocks the calling thread until the server answers.
        user.signUp();
        return user;
    }

    /** Creates a row with the master key; returns the server's answer (objectId, createdAt). */
    public static JSONObject create(String className, JSONObject row) throws Exception {
        // Only "_User" is special-cased; other system classes would be posted under classes/.
        return request("POST", className.equals("_User") ? "users" : "classes/" + className, row);
    }

    /**
     * A user past sign-up, as the splash lets through: verified, active, information filled,
     * preferences set, living in a seeded city. Signed in through the app's SDK.
     */
    public static ParseUser readyUser() throws Exception {
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONObject row = new JSONObject().put("username", name).put("email", name + "@example.com")
                .put("password", "secret123").put("name", "User " + name).put("active", true)
                .put("information_filled", true).put("preferences_setted", true)
                .put("city", pointer("city", "CityMexCity")).put("country", pointer("country", "CountryMX01"));
        // The row is created with the master key, so flags such as active and information_filled
        // are set directly.
        String id = create("_User", row).getString("objectId");
        // emailVerified is set with a separate master-key update after the user exists.
        request("PUT", "users/" + id, new JSONObject().put("emailVerified", true));
        // The login goes through the SDK, so this user becomes the app's current user.
        return ParseUser.logIn(name, "secret123");
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        // Builds the JSON shape Parse uses for a reference to another row.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** The mails or pushes the server's stand-ins recorded ("mail" or "push"), oldest first. */
    public static java.util.List<JSONObject> recorded(String name) throws Exception {
        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
        // The log folder comes from DALVIVEX_DATA, falling back to server/.data; one JSON object
        // per line, and blank lines are skipped.
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getenv().getOrDefault("DALVIVEX_DATA", "server/.data"), name + ".jsonl"))) {
            if (!line.isEmpty()) {
                rows.add(new JSONObject(line));
            }
        }
        return rows;
    }

    /** Signs out until no user comes back for 1.5 s: a save of it (as at the app's start) signs it in again. */
    public static void signOut() throws Exception {
        long quiet = System.currentTimeMillis();
        // Every logout restarts the 1.5-second window, so the loop ends only after a full quiet
        // period with no user.
        while (System.currentTimeMillis() - quiet < 1500) {
            if (ParseUser.getCurrentUser() != null) {
                ParseUser.logOut();
                quiet = System.currentTimeMillis();
            }
            // Idling runs queued main-thread work, which may include the save that signs the user
            // back in; the loop then logs out again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Idles the main looper until the condition holds, for up to 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the deadline, so it runs at least once and again after
        // every idle.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Reached once 15 seconds have passed with the condition still false.
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

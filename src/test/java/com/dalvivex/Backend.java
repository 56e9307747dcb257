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
    static final String MASTER_KEY = System.getenv().getOrDefault("PARSE_MASTER_KEY", "dalvivex-master-key");

    private Backend() {
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** The rows of a class matching a where clause, as the server stores them. */
    public static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        String path = (className.startsWith("_") ? className.substring(1).toLowerCase() + "s" : "classes/" + className)
                + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return request("GET", path, null).getJSONArray("results");
    }

    /** Signs up a fresh user through the app's SDK; it becomes the current user. */
    public static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword("secret123");
        user.signUp();
        return user;
    }

    /** Idles the main looper until the condition holds, for up to 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a slash-separated
 * path into the JSON file named by FirebaseDatabase.
 */
public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * The path's characters go unchecked here, unlike Firebase, which throws a DatabaseException
     * for keys containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /**
     * Reads the value at this path once and hands it to the listener on the main thread. A path
     * with no value gives a snapshot whose value is null. When the file is not set or cannot be
     * read, onCancelled is called instead.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    // The file is read and parsed on the main thread itself, where Firebase loads
                    // data in the background.
                    value = read();
                } catch (IOException | JSONException e) {
                    listener.onCancelled(new DatabaseError());
                    return;
                }
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private Object read() throws IOException, JSONException {
        String file = System.getProperty("dalvivex.firebase.db", System.getenv("DALVIVEX_FIREBASE_DB"));
        if (file == null) {
            throw new IOException("dalvivex.firebase.db is not set");
        }
        Object value = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()),
                StandardCharsets.UTF_8));
        for (String key : path.split("/")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }
}

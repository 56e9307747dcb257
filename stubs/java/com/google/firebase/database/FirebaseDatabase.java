package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served here): a local database held in a JSON
 * file. The file's path is the Java system property "dalvivex.firebase.db", or else the
 * environment variable DALVIVEX_FIREBASE_DB. The file is read at each lookup.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Needs no FirebaseApp here, unlike Firebase, which throws when no default app has been
     * initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}

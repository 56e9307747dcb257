package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError (not served here). The stand-in
 * reports one error: the database file is not set or cannot be read.
 */
public class DatabaseError {

    /**
     * Carries no code or message, unlike Firebase's DatabaseError.
     */
    DatabaseError() {
    }
}

/*
 * Stand-in for the Firebase Realtime Database client (a Google service, not rebuilt here): the one
 * instance of the process, whose persistence flag is kept.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private boolean persistenceEnabled;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }
}

/*
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not served on Maven Central and
 * not rebuilt here): the members the app calls, recording nothing.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
    }

    public void log(String message) {
    }
}

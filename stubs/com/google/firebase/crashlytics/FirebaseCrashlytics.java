/*
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not rebuilt): keys and recorded
 * exceptions are written to the local log instead of being sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (enabled) {
            Log.i(TAG, "key " + key + " = " + value);
        }
    }

    public void recordException(Throwable throwable) {
        if (enabled) {
            Log.e(TAG, "recorded exception", throwable);
        }
    }
}

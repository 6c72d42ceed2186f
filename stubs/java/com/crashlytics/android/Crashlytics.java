// Stand-in for the Crashlytics SDK, which is not served; only the members this app calls.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit. The user, logged lines and logged exceptions are kept in memory (readable
 * through the static getters) and also written to logcat.
 */
public final class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static final List<String> loggedLines = new ArrayList<>();
    private static final List<Throwable> loggedExceptions = new ArrayList<>();

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        return "crashlytics";
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized String getUserEmail() {
        return userEmail;
    }

    /** Adds a line to the session log. */
    public static synchronized void log(String msg) {
        loggedLines.add(msg);
        Log.d(TAG, msg);
    }

    /** Adds a line to the session log and writes it to logcat with the given priority and tag. */
    public static synchronized void log(int priority, String tag, String msg) {
        loggedLines.add(tag + ": " + msg);
        Log.println(priority, tag, msg);
    }

    public static synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
        Log.e(TAG, "logged exception", throwable);
    }

    public static synchronized List<String> getLoggedLines() {
        return Collections.unmodifiableList(new ArrayList<>(loggedLines));
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(loggedExceptions));
    }

    /** Forgets the user and everything logged. */
    public static synchronized void reset() {
        userIdentifier = null;
        userEmail = null;
        loggedLines.clear();
        loggedExceptions.clear();
    }

    public static final class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}

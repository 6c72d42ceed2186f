// Stand-in for the Realm SDK, which is not served; only the members this app calls.
// Realm's core is a native library for Android devices that does not load on the JVM, so an
// instance only holds its configuration and an open/closed state.
package io.realm;

import android.content.Context;

/** A handle on the default Realm; counts the handles that are still open. */
public final class Realm {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static int openInstances;

    private final RealmConfiguration configuration;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration is required");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /** Opens a handle on the default configuration; Realm.init must have been called. */
    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
        openInstances++;
        return new Realm(defaultConfiguration);
    }

    /** Number of handles opened and not yet closed. */
    public static synchronized int getOpenInstanceCount() {
        return openInstances;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Closes this handle; closing twice has no further effect. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        synchronized (Realm.class) {
            openInstances--;
        }
    }
}

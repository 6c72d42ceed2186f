// Stand-in for the Pendo SDK, which is not served; only the members this app calls.
package sdk.pendo.io;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sdk.pendo.io.listeners.ActivityStateListener;

/** Public entry point: starts the SDK and holds the current visitor and account. */
public final class Pendo {

    private static Context context;
    private static Application trackedApplication;
    private static String appKey;
    private static String visitorId;
    private static String accountId;
    private static Map<String, String> visitorData = Collections.emptyMap();
    private static Map<String, String> accountData = Collections.emptyMap();

    private Pendo() {
    }

    /** The current visitor, or null before one is set. */
    public static synchronized String getVisitorId() {
        return visitorId;
    }

    /**
     * Starts the SDK and begins tracking the activity in front; with params carrying a visitor id,
     * that visitor becomes current.
     */
    public static synchronized void initSDK(Context ctx, String key, PendoInitParams params) {
        // This stub only keeps the context, key and visitor in memory and logs them, whereas the
        // Pendo SDK itself also sends the session and visitor to its servers, which nothing here
        // does.
        context = ctx;
        appKey = key;
        Context app = ctx.getApplicationContext();
        if (app instanceof Application && app != trackedApplication) {
            trackedApplication = (Application) app;
            trackedApplication.registerActivityLifecycleCallbacks(ActivityStateListener.getInstance());
        }
        if (params != null && params.getVisitorId() != null && !params.getVisitorId().isEmpty()) {
            setVisitor(params.getVisitorId(), params.getAccountId(), params.getUserData(), params.getAccountData());
        }
        Log.d("Pendo", "initSDK visitor=" + visitorId);
    }

    public static synchronized void switchVisitor(String visitor, String account,
                                                  Map<String, String> userData, Map<String, String> accData) {
        setVisitor(visitor, account, userData, accData);
        Log.d("Pendo", "switchVisitor " + visitor);
    }

    /** Forgets the visitor and account (an anonymous session follows). */
    public static synchronized void clearVisitor() {
        setVisitor(null, null, null, null);
    }

    private static void setVisitor(String visitor, String account, Map<String, String> userData, Map<String, String> accData) {
        visitorId = visitor;
        accountId = account;
        visitorData = userData == null ? Collections.<String, String>emptyMap() : new HashMap<>(userData);
        accountData = accData == null ? Collections.<String, String>emptyMap() : new HashMap<>(accData);
    }

    public static synchronized boolean isInitialized() {
        return appKey != null;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized Context getContext() {
        return context;
    }

    public static synchronized String getAccountId() {
        return accountId;
    }

    public static synchronized Map<String, String> getVisitorData() {
        return Collections.unmodifiableMap(visitorData);
    }

    public static synchronized Map<String, String> getAccountData() {
        return Collections.unmodifiableMap(accountData);
    }

    /** Visitor and account given to initSDK. */
    public static class PendoInitParams {
        private String visitorId;
        private String accountId;
        private Map<String, String> userData;
        private Map<String, String> accountData;

        public String getVisitorId() {
            return visitorId;
        }

        public void setVisitorId(String visitorId) {
            this.visitorId = visitorId;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public Map<String, String> getUserData() {
            return userData;
        }

        public void setUserData(Map<String, String> userData) {
            this.userData = userData;
        }

        public Map<String, String> getAccountData() {
            return accountData;
        }

        public void setAccountData(Map<String, String> accountData) {
            this.accountData = accountData;
        }
    }
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.fragment;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pendo.io.listeners.ActivityStateListener;

/** Where clicks happen (the screen) and which view details click reports carry. */
public final class LifecycleReporter {

    /** Option keys read by ViewJsonUtils.createViewJson. */
    public static final String OPTION_INCLUDE_TEXT = "includeText";
    public static final String OPTION_INCLUDE_BOUNDS = "includeBounds";

    private static JSONObject trackingOptions = defaultOptions();

    private LifecycleReporter() {
    }

    /** The class name of the current activity, or "" when there is none. */
    public static String getTrackingContext() {
        Activity activity = ActivityStateListener.getInstance().getCurrentActivity();
        return activity == null ? "" : activity.getClass().getName();
    }

    public static synchronized JSONObject getTrackingOptions() {
        return trackingOptions;
    }

    public static synchronized void setTrackingOptions(JSONObject options) {
        trackingOptions = options == null ? defaultOptions() : options;
    }

    private static JSONObject defaultOptions() {
        try {
            return new JSONObject().put(OPTION_INCLUDE_TEXT, true).put(OPTION_INCLUDE_BOUNDS, true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import android.app.Activity;

import sdk.pendo.io.listeners.ActivityStateListener;

/** State of the screen that guides are shown on. */
public final class InsertsManager {

    private InsertsManager() {
    }

    /** True when there is no current activity or it has been destroyed. */
    public static boolean isActivityDestroyed() {
        Activity activity = ActivityStateListener.getInstance().getCurrentActivity();
        return activity == null || activity.isDestroyed();
    }
}

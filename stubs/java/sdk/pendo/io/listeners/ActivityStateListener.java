// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.listeners;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front. Registered on the Application by Pendo.initSDK; tests may also
 * call setCurrentActivity directly.
 */
public final class ActivityStateListener implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStateListener INSTANCE = new ActivityStateListener();

    private WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityStateListener() {
    }

    public static ActivityStateListener getInstance() {
        return INSTANCE;
    }

    /** The activity in front, or null when there is none. */
    public synchronized Activity getCurrentActivity() {
        return current.get();
    }

    public synchronized void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}

// Stand-in for the Fabric SDK, which is not served; only the members this app calls.
package io.fabric.sdk.android;

/** A component started by {@link Fabric#with}. */
public abstract class Kit {

    private boolean started;

    /** Short name of the kit, used in log lines. */
    public abstract String getIdentifier();

    /** Called once by Fabric when the kit is registered. */
    protected void onStart() {
    }

    final void start() {
        started = true;
        onStart();
    }

    public boolean isStarted() {
        return started;
    }
}

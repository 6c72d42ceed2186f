// Stand-in for the Fabric SDK, which is not served; only the members this app calls.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the application context and the kits started with it. */
public final class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts the given kits; kits already started by an earlier call are kept. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context);
        }
        for (Kit kit : kits) {
            if (!singleton.kits.contains(kit)) {
                singleton.kits.add(kit);
                kit.start();
                Log.d("Fabric", "started kit " + kit.getIdentifier());
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /** The first started kit of the given type, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric == null) return null;
        synchronized (Fabric.class) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public List<Kit> getKits() {
        return Collections.unmodifiableList(kits);
    }
}

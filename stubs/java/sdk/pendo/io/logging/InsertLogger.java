// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.logging;

import android.util.Log;

/** SDK logging to logcat under the tag "Pendo". */
public final class InsertLogger {

    public static final String TAG = "Pendo";

    private InsertLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(Throwable throwable) {
        Log.d(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}

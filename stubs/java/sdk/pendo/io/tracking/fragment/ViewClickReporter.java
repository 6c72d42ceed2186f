// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.tracking.fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.pendo.io.logging.InsertLogger;

/** Collects click reports (view JSON from ViewJsonUtils) in the order received. */
public final class ViewClickReporter {

    private static final List<JSONObject> reportedClicks = new ArrayList<>();

    private ViewClickReporter() {
    }

    public static synchronized void reportClick(JSONObject viewJson) {
        reportedClicks.add(viewJson);
        InsertLogger.d("click reported: " + viewJson);
    }

    public static synchronized List<JSONObject> getReportedClicks() {
        return Collections.unmodifiableList(new ArrayList<>(reportedClicks));
    }

    public static synchronized void clearReportedClicks() {
        reportedClicks.clear();
    }
}

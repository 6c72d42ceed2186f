// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.pendo.io.logging.InsertLogger;

/** Records guide events in the order tracked. */
public final class GuideEventTracker {

    /** One tracked event; the error reason is the command's at tracking time. */
    public static final class TrackedEvent {
        public final GuideEventType type;
        public final String guideId;
        public final InsertCommand2.InsertErrorReason errorReason;

        TrackedEvent(GuideEventType type, String guideId, InsertCommand2.InsertErrorReason errorReason) {
            this.type = type;
            this.guideId = guideId;
            this.errorReason = errorReason;
        }
    }

    private static final List<TrackedEvent> events = new ArrayList<>();

    private GuideEventTracker() {
    }

    public static synchronized void trackEvent(GuideEventType type, InsertCommand2 command) {
        events.add(new TrackedEvent(type, command.getIdHash(), command.getErrorReason()));
        InsertLogger.d(type + " for guide " + command.getIdHash() + " (" + command.getErrorReason() + ")");
    }

    public static synchronized List<TrackedEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public static synchronized void clearTrackedEvents() {
        events.clear();
    }
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.pendo.io.logging.InsertLogger;

/** Receives the analytics of a closed guide; keeps each one as a Record. */
public final class InsertCommandParameterInjector {

    public enum CloseKind { USER_ACTION, TIMEOUT }

    /** One closed-guide report. */
    public static final class Record {
        public final CloseKind kind;
        public final String guideId;
        public final long timeViewed;

        Record(CloseKind kind, String guideId, long timeViewed) {
            this.kind = kind;
            this.guideId = guideId;
            this.timeViewed = timeViewed;
        }
    }

    private static final InsertCommandParameterInjector INSTANCE = new InsertCommandParameterInjector();

    private final List<Record> records = new ArrayList<>();

    private InsertCommandParameterInjector() {
    }

    public static InsertCommandParameterInjector getInstance() {
        return INSTANCE;
    }

    public synchronized void handleInsertUserActionAnalytics(String guideId, long timeViewed) {
        add(CloseKind.USER_ACTION, guideId, timeViewed);
    }

    public synchronized void handleInsertTimeoutAnalytics(String guideId, long timeViewed) {
        add(CloseKind.TIMEOUT, guideId, timeViewed);
    }

    private void add(CloseKind kind, String guideId, long timeViewed) {
        records.add(new Record(kind, guideId, timeViewed));
        InsertLogger.d(kind + " close of " + guideId + " after " + timeViewed + " ms");
    }

    public synchronized List<Record> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    public synchronized void clearRecords() {
        records.clear();
    }
}

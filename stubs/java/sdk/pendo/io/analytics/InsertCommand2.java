// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.analytics;

/** One guide shown by an action, with the reason it failed if it did. */
public class InsertCommand2 {

    public enum InsertErrorReason {
        ERROR_REASON_CONFIGURATION,
        ELEMENT_NOT_VISIBLE
    }

    private final String idHash;
    private InsertErrorReason errorReason;

    public InsertCommand2(String idHash) {
        this.idHash = idHash;
    }

    public String getIdHash() {
        return idHash;
    }

    public synchronized InsertErrorReason getErrorReason() {
        return errorReason;
    }

    public synchronized void setErrorReason(InsertErrorReason errorReason) {
        this.errorReason = errorReason;
    }
}

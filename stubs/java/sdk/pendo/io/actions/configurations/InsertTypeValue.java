// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions.configurations;

/** A numeric guide setting, such as a duration in seconds. */
public class InsertTypeValue {

    public final long value;

    public InsertTypeValue(long value) {
        this.value = value;
    }
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.analytics;

/** Kinds of guide analytics events. */
public enum GuideEventType {
    GUIDE_NOT_DISPLAYED
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

/** A command sent on the InsertCommandsEventBus: an action for one guide. */
public final class InsertCommand {

    /** Sent when a guide's show animation has finished. */
    public static final String ACTION_ANIMATION_DONE = "animation_done";

    private final String action;
    private final String guideId;

    public InsertCommand(String action, String guideId) {
        this.action = action;
        this.guideId = guideId;
    }

    public String getAction() {
        return action;
    }

    public String getGuideId() {
        return guideId;
    }

    @Override
    public String toString() {
        return "InsertCommand(action=" + action + ", guideId=" + guideId + ")";
    }
}

// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import io.reactivex.ObservableTransformer;
import sdk.pendo.io.logging.InsertLogger;

/** Waits on guide animations. */
public final class VisualAnimationManager {

    private VisualAnimationManager() {
    }

    /** Passes the first "animation done" command for the guide, then completes. */
    public static ObservableTransformer<InsertCommand, InsertCommand> waitForAnimationDoneAndNotifyClose(final String guideId) {
        return upstream -> upstream
                .filter(command -> InsertCommand.ACTION_ANIMATION_DONE.equals(command.getAction())
                        && guideId.equals(command.getGuideId()))
                .take(1)
                .doOnNext(command -> InsertLogger.d("animation done, closing guide " + guideId));
    }
}

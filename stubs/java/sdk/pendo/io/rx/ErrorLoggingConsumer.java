// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.rx;

import io.reactivex.functions.Consumer;
import sdk.pendo.io.logging.InsertLogger;

/** Rx error handler that logs the error. */
public class ErrorLoggingConsumer implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) {
        InsertLogger.e(throwable, "Rx stream failed: " + throwable.getMessage());
    }
}

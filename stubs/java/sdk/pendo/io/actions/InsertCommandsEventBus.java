// Stand-in for the Pendo SDK internals, which are not served; only the members this app calls.
package sdk.pendo.io.actions;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Process-wide bus of insert commands, backed by a PublishSubject. */
public final class InsertCommandsEventBus {

    private static final InsertCommandsEventBus INSTANCE = new InsertCommandsEventBus();

    private final Subject<InsertCommand> commands = PublishSubject.<InsertCommand>create().toSerialized();

    private InsertCommandsEventBus() {
    }

    public static InsertCommandsEventBus getInstance() {
        return INSTANCE;
    }

    /** Commands sent from now on. */
    public Observable<InsertCommand> getCommandEventBus() {
        return commands.hide();
    }

    public void send(InsertCommand command) {
        commands.onNext(command);
    }
}

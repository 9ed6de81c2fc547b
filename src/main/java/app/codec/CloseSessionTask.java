/*
 * Closes a BleModeState session, or defers the close when the owner's state checker reports
 * pending work. A deferred close only flags the request and stores the callback, while a full
 * close tears the session down and then reports completion.
 */
package app.codec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CloseSessionTask implements Runnable {
    public final BleModeState owner;
    public final Function0 callback;

    public CloseSessionTask(BleModeState owner, Function0 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The session is left intact on this path, and only the close flag and the stored callback
        // record that a close is wanted.
        if (BleModeState.getStateChecker(owner).isPending(owner)) {
            BleModeState.cancelPendingWork(owner);
            BleModeState.setCloseRequested(owner, true);
            BleModeState.setPendingCallback(owner, this.callback);
            return;
        }

        BleModeState.Session session = owner.getSession();
        session.getController().cancel();
        BleModeState.cancelPendingWork(owner);
        BleModeState.Session sessionClose = owner.getSession();

        sessionClose.setStopping(true);

        sessionClose.getHandle().destroy();

        sessionClose.getController().reset();

        sessionClose.getTracker().clear();
        sessionClose.getWorker().stop();
        BleModeState.getListenerHolder(owner).setListener(null);

        Function0 closeSessionCallback =
                BleModeState.getCloseCallback(owner);
        // The task's own callback runs only when no close callback is set or when that callback
        // returns null.
        if (closeSessionCallback == null || (Unit) closeSessionCallback.invoke() == null) {
            Function0 onComplete = this.callback;
            if (onComplete != null) {
                Unit unit = (Unit) onComplete.invoke();
            }
        }
        owner.getSession().getController().setRunning(false);
    }
}

/*
 * Cancellation handle: an optional action runs on the first dispose call, and a flag read and
 * written under the instance lock records that dispose happened.
 */
package reactive;

import actions.Action;

public class Disposable {

    public static Disposable create(Action disposable) {
        return new Disposable(disposable);
    }

    public static Disposable empty() {
        return new Disposable();
    }

    private boolean disposed;

    private Runnable onDispose;

    protected Disposable() {
        this.disposed = false;
    }

    protected Disposable(Runnable onDispose) {
        this.disposed = false;
        this.onDispose = onDispose;
    }

    public synchronized void dispose() {
        if (onDispose != null) {
            onDispose.run();
            // Cleared so that repeated dispose calls run the action only once.
            onDispose = null;
        }
        disposed = true;
    }

    public final synchronized boolean isDisposed() {
        return disposed;
    }
}

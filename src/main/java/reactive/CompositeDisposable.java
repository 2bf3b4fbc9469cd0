/*
 * Groups child disposables so that one dispose call disposes them all; add, remove and dispose
 * share the container's lock, and remove is ignored once the container is disposed.
 */
package reactive;

import java.util.ArrayList;

public final class CompositeDisposable extends Disposable {

    private final ArrayList<Disposable> disposables = new ArrayList<>();

    /*
     * Disposes every child before marking this container as disposed;
     * children added afterwards are disposed right away.
     */
    @Override
    public synchronized final void dispose() {
        // A copy is iterated because each child is removed from the live list inside the loop.
        for (Disposable disposable : new ArrayList<>(disposables)) {
            disposable.dispose();
            disposables.remove(disposable);
        }
        super.dispose();
    }

    public final synchronized void add(Disposable disposable) {

        if (disposable.isDisposed())
            return;

        if (isDisposed()) {
            disposable.dispose();
        } else {
            disposables.add(disposable);
        }
    }

    public final synchronized void remove(SerialDisposable disposable) {
        if (!isDisposed()) {
            disposables.remove(disposable);
        }
    }
}

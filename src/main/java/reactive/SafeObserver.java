/*
 * Shared observer for merge: both sources feed it, and completion reaches the downstream only when
 * the shared counter reaches two.
 */
package reactive;

import java.util.concurrent.atomic.AtomicInteger;

final class SafeObserver implements Observer<Object> {

    final Observer observer;
    final AtomicInteger completions;

    SafeObserver(Observer observer, AtomicInteger completions) {
        this.observer = observer;
        this.completions = completions;
    }

    @Override
    public final void onComplete() {
        synchronized (observer) {
            // The first completion yields 1 and is dropped; the second yields 2 and completes the
            // downstream.
            if (completions.incrementAndGet() == 2) {
                observer.onComplete();
            }
        }
    }

    @Override
    public final void onNext(Object value) {
        /*
         * Calls from both sources are serialized by locking on the downstream.
         */
        synchronized (observer) {
            observer.onNext(value);
        }
    }
}

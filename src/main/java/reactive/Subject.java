/*
 * Acts as both source and observer: signals passed to onNext and onComplete are forwarded, in
 * subscription order, to every observer registered at that moment. The subject's lock guards the
 * observer list and the terminated flag, so subscribing, emitting and unsubscribing from different
 * threads never overlap.
 */
package reactive;

import java.util.ArrayList;

public final class Subject<T> extends Observable<T> implements Observer<T> {

    private final ArrayList<Observer<T>> observers = new ArrayList<>();
    private boolean terminated = false;

    public static <T> Subject<T> createSubject() {
        return new Subject<>();
    }

    protected Subject() {
    }

    @Override
    public final synchronized Disposable subscribe(final Observer<T> observer) {

        // After onComplete, a new observer is not registered and receives no signals, but it still
        // gets a removal Disposable.
        if (!isTerminated()) {
            checkNotTerminated();
            observers.add(observer);
        }

        return new Disposable(new Runnable() {
            @Override
            public void run() {
                synchronized (Subject.this) {
                    if (hasObservers()) {
                        observers.remove(observer);
                    }
                }
            }
        });
    }

    @Override
    public final synchronized void onComplete() {
        terminated = true;

        // A snapshot lets an observer dispose its subscription during delivery without altering
        // the list being iterated.
        ArrayList<Observer<T>> temp = new ArrayList<>(observers);
        for (Observer<T> observer : temp) {
            observer.onComplete();
        }
    }

    @Override
    public final synchronized void onNext(T value) {
        ArrayList<Observer<T>> temp = new ArrayList<>(observers);
        for (Observer<T> observer : temp) {
            observer.onNext(value);
        }
    }

    synchronized final void checkNotTerminated() {
    }

    synchronized final boolean hasObservers() {
        return observers.size() > 0;
    }

    final synchronized boolean isTerminated() {
        return terminated;
    }
}

/*
 * Subscribe logic behind flatMap: given the downstream observer, it builds a FlatMapSubscriber
 * that shares one composite, then subscribes the weakly held source with a FlatMapInnerObserver
 * whose subscription sits in a SerialDisposable inside that composite.
 */
package reactive;

import java.lang.ref.WeakReference;

final class FlatMapOperator implements Mapper {

    final CompositeDisposable disposables;
    final WeakReference sourceRef;
    final Mapper mapper;

    FlatMapOperator(CompositeDisposable disposables, WeakReference sourceRef, Mapper mapper) {
        this.disposables = disposables;
        this.sourceRef = sourceRef;
        this.mapper = mapper;
    }

    @Override
    public final Object apply(Object value) {
        Observer subscriber = (Observer) value;
        Disposable disposable = disposables;

        CompositeDisposable disposables1 = disposables;
        Observable.FlatMapSubscriber inner = new Observable.FlatMapSubscriber(subscriber, disposables1);

        Observable source = (Observable) sourceRef.get();
        // The source has been garbage collected, so the subscriber completes at once and gets a
        // fresh Disposable instead of the composite.
        if (source == null) {
            subscriber.onComplete();
            disposable = new Disposable();
        } else {
            SerialDisposable outerDisposable = new SerialDisposable();
            disposables.add(outerDisposable);
            outerDisposable.set(source.subscribe(new FlatMapInnerObserver(this, inner, outerDisposable, subscriber)));
        }

        return disposable;
    }
}

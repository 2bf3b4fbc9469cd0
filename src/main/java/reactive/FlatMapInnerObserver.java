/*
 * Observes the flatMap source for FlatMapOperator: each value is mapped to an Observable and
 * subscribed through the shared FlatMapSubscriber, and the source's completion counts there as one
 * stream ending.
 */
package reactive;

final class FlatMapInnerObserver extends EmptyObserver<Object> {

    final Observer observer;
    final FlatMapOperator parent;
    final Observable.FlatMapSubscriber inner;
    final SerialDisposable disposable;

    FlatMapInnerObserver(FlatMapOperator parent, Observable.FlatMapSubscriber inner,
                         SerialDisposable disposable, Observer observer) {
        this.parent = parent;
        this.inner = inner;
        this.disposable = disposable;
        this.observer = observer;
    }

    @Override
    public final void onComplete() {
        inner.innerTerminated(disposable);
    }

    @Override
    public final void onNext(Object value) {
        FlatMapOperator op = parent;
        // Once the operator's composite is disposed, values are no longer mapped; this
        // subscription is disposed and reported as ended instead.
        if (!op.disposables.isDisposed()) {
            Object inner = op.mapper.apply(value);
            this.inner.subscribeInner((Observable) inner);
        } else {
            disposable.dispose();
            inner.innerTerminated(disposable);
        }
    }
}

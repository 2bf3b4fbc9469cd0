/*
 * Re-posts each upstream signal to the Looper of a HandlerScheduler, so the wrapped observer
 * receives onNext and onComplete on that thread in the order they arrived. Each posted task checks
 * the SerialDisposable from observeOn when it runs, so signals still queued after disposal are
 * dropped.
 */
package reactive;

final class ObserveOnObserver implements Observer<Object> {

    final Observer observer;
    final Scheduler scheduler;
    final SerialDisposable disposable;

    ObserveOnObserver(Scheduler scheduler, SerialDisposable disposable, Observer observer) {
        this.scheduler = scheduler;
        this.disposable = disposable;
        this.observer = observer;
    }

    @Override
    public final void onComplete() {
        MainThread.HandlerScheduler mainThread = (MainThread.HandlerScheduler) scheduler;
        mainThread.post2(new Runnable() {
            @Override
            public void run() {
                if (!disposable.isDisposed())
                    observer.onComplete();
            }
        });
    }

    @Override
    public final void onNext(final Object value) {

        MainThread.HandlerScheduler mainThread = (MainThread.HandlerScheduler) scheduler;
        mainThread.post2(new Runnable() {
            @Override
            public void run() {
                if (!disposable.isDisposed())
                    observer.onNext(value);
            }
        });
    }
}

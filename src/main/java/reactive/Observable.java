/*
 * Push-based stream: subscribe hands the observer to an onSubscribe Mapper, which emits at once or
 * arranges later work, and returns a Disposable that cancels it. Operators return a new Observable
 * whose onSubscribe subscribes upstream through an intermediate observer. map and filter run
 * through flatMap by turning each value into a just or empty Observable, and FlatMapSubscriber
 * counts the outer stream plus every inner one so the downstream completes only after all of them
 * finish. subscribeOn and observeOn move subscription and delivery onto a Looper thread via
 * MainThread.HandlerScheduler.
 */
package reactive;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import functions.Predicate;

public class Observable<T> {
    /**
     * Null when the no-argument constructor is used; subscribe then returns an empty Disposable
     * without calling the observer.
     */
    protected final Mapper<Observer<T>, Disposable> onSubscribe;

    protected Observable() {
        this(null);
    }

    protected Observable(Mapper<Observer<T>, Disposable> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <T> Observable<T> defer(final ObservableSupplier<Observable<T>> supplier) {
        return new Observable<>(new Mapper<Observer<T>, Disposable>() {
            @Override
            public Disposable apply(reactive.Observer<T> observer) {
                // The supplier is called on every subscribe, so each subscriber can receive a
                // different Observable.
                return supplier.get().subscribe(observer);
            }
        });
    }

    public static <T> Observable<T> empty() {
        return new Observable<>(new Mapper<Observer<T>, Disposable>() {
            @Override
            public final Disposable apply(Observer<T> subscriber) {
                subscriber.onComplete();
                return Disposable.empty();
            }
        });
    }

    public static Observable fromIterable(List list) {
        FromIterableMapper mapper = new FromIterableMapper(list);
        return new Observable<>(mapper);
    }

    public static <T> Observable<T> just(final T value) {
        return new Observable<>(new Mapper<Observer<T>, Disposable>() {
            @Override
            public Disposable apply(reactive.Observer<T> observer) {

                observer.onNext(value);
                observer.onComplete();

                return Disposable.empty();
            }
        });
    }

    public static <T> Observable<T> merge(final Observable<T> source1, final Observable<T> source2) {
        return new Observable<>(new Mapper<Observer<T>, Disposable>() {

            @Override
            public Disposable apply(Observer<T> downstream) {
                // Both sources share one SafeObserver and this counter, so the downstream
                // completes only on the second completion: source1 ending gives 1, source2 ending
                // gives 2.
                AtomicInteger completions = new AtomicInteger(0);
                CompositeDisposable disposables = new CompositeDisposable();

                Observer upstream = new SafeObserver(downstream, completions);

                // Subscribed in order, so a synchronous source1 delivers all its values before
                // source2 starts; disposing the returned composite disposes both subscriptions.
                disposables.add(source1.subscribe(upstream));
                disposables.add(source2.subscribe(upstream));

                return disposables;
            }
        });
    }

    public static <T> Observable<T> create(Mapper<Observer<T>, Disposable> onSubscribe) {
        return new Observable<>(onSubscribe);
    }

    public final <R> Observable<R> flatMap(Mapper<T, Observable<R>> mapper) {

        final ObservableMapper observableMapper = new ObservableMapper(mapper);
        return new Observable<>(new Mapper<Observer<R>, Disposable>() {
            @Override
            public Disposable apply(Observer<R> observer) {
                // The operator holds this source weakly; this mapper keeps it reachable for as
                // long as the result is.
                WeakReference<Observable<T>> sourceRef = new WeakReference(Observable.this);
                // Created once per subscribe, so each subscriber of the result has its own
                // disposables.
                CompositeDisposable disposables = new CompositeDisposable();

                FlatMapOperator operator = new FlatMapOperator(disposables, sourceRef, observableMapper);
                return (Disposable) operator.apply(observer);
            }
        });
    }

    public final Observable<T> observeOn(final Scheduler scheduler) {
        return new Observable<>(new Mapper<Observer<T>, Disposable>() {
            @Override
            public final Disposable apply(Observer<T> observer) {
                // Created before subscribing upstream because the wrapper checks it before
                // delivering each queued signal; the returned handle cancels the upstream and any
                // pending deliveries.
                SerialDisposable disposable = new SerialDisposable();
                ObserveOnObserver wrapper = new ObserveOnObserver(scheduler, disposable, observer);
                disposable.set(Observable.this.subscribe((Observer<T>) wrapper));
                return disposable;
            }
        });
    }

    public Disposable subscribe(Observer<T> observer) {
        if (onSubscribe != null) {
            return onSubscribe.apply(observer);
        }

        return Disposable.empty();
    }

    public final Observable subscribeOn(MainThread.HandlerScheduler scheduler) {
        SubscribeOnMapper mapper = new SubscribeOnMapper(this, scheduler);
        return new Observable<>(mapper);
    }

    static final class ObservableMapper implements Mapper {
        final Mapper mapper;

        ObservableMapper(Mapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public final Object apply(Object value) {
            return (Observable) mapper.apply(value);
        }
    }

    /**
     * Fan-in point of flatMap, shared by the outer observer and every inner one: it forwards inner
     * values downstream and completes the downstream when the active count reaches zero.
     */
    final static class FlatMapSubscriber<T> {

        private final Observer<T> downstream;
        private final CompositeDisposable disposables;
        /**
         * Starts at 1 for the outer source. Example: a source emits two values mapped through
         * just, then completes: 1→2→1, 1→2→1, then the outer completion 1→0 completes the
         * downstream.
         */
        private final AtomicInteger active = new AtomicInteger(1);

        FlatMapSubscriber(Observer<T> subscriber, CompositeDisposable disposables) {
            this.downstream = subscriber;
            this.disposables = disposables;
        }

        final void subscribeInner(Observable<T> observable) {
            // Incremented before subscribing because a synchronous inner such as just completes
            // inside subscribe; otherwise the count could reach zero and complete the downstream
            // while the outer source is still emitting.
            active.getAndIncrement();
            final SerialDisposable disposable = new SerialDisposable();
            // Registered before set, so if the inner completes synchronously and disposes the
            // composite, set disposes the returned subscription at once.
            disposables.add(disposable);
            disposable.set(observable.subscribe(new Observer<T>() {
                @Override
                public final void onComplete() {
                    innerTerminated(disposable);
                }

                @Override
                public final void onNext(T value) {
                    downstream.onNext(value);
                }
            }));

        }

        final void innerTerminated(SerialDisposable disposable) {
            if (active.decrementAndGet() == 0) {
                downstream.onComplete();
                disposables.dispose();
            } else {
                // The finished stream is only dropped, which stops the composite from growing with
                // every emitted value.
                disposables.remove(disposable);
            }
        }
    }

    public final <R> Observable<R> map(Mapper<T, R> mapper) {
        // Each value becomes a one-item just Observable, so map reuses flatMap's counting and
        // disposal.
        return flatMap(new JustMapper(mapper));
    }

    public final Observable<T> filter(Predicate<T> predicate) {
        // Rejected values map to empty, which completes at once and only lowers the active count.
        return flatMap(new FilterMapper(predicate));
    }

    /**
     * Posts the real subscribe to the Looper; the returned composite holds the posted task's
     * handle and, once the task runs, the upstream subscription.
     */
    final static class SubscribeOnMapper implements Mapper {

        final Observable source;
        final Scheduler scheduler;

        SubscribeOnMapper(Observable source, Scheduler scheduler) {
            this.source = source;
            this.scheduler = scheduler;
        }

        @Override
        public final Object apply(Object value) {
            Observer observer = (Observer) value;
            CompositeDisposable disposable = new CompositeDisposable();

            SubscribeTask task = new SubscribeTask(this, disposable, observer);

            MainThread.HandlerScheduler sched = (MainThread.HandlerScheduler) scheduler;
            Disposable taskDisposable = sched.post2(task);

            // Disposing the composite before the task runs disposes this handle, so PostedRunnable
            // skips the subscribe entirely.
            disposable.add(taskDisposable);
            return disposable;
        }
    }

    final static class SubscribeTask implements Runnable {
        final SubscribeOnMapper owner;
        final CompositeDisposable disposable;
        final Observer observer;

        SubscribeTask(SubscribeOnMapper owner, CompositeDisposable disposable, Observer observer) {
            this.owner = owner;
            this.disposable = disposable;
            this.observer = observer;
        }

        @Override
        public final void run() {
            Disposable upstreamDisposable = owner.source.subscribe(observer);
            // If the composite was disposed while the source subscribed, add disposes this
            // subscription at once instead of keeping it.
            disposable.add(upstreamDisposable);
        }
    }

    final static class FilterMapper implements Mapper {

        final Predicate predicate;

        FilterMapper(Predicate predicate) {
            this.predicate = predicate;
        }

        @Override
        public final Object apply(Object value) {
            if (predicate.apply(value)) {
                return Observable.just(value);
            } else {
                return Observable.empty();
            }
        }
    }

    final static class JustMapper implements Mapper {

        final Mapper mapper;

        JustMapper(Mapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public final Object apply(Object value) {
            return Observable.just(mapper.apply(value));
        }
    }
}

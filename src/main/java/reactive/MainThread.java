package reactive;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    /**
     * Created lazily without locking, so first calls from several threads may build separate
     * instances.
     */
    private static HandlerScheduler instance;

    public static HandlerScheduler getInstance() {
        if (instance == null) {
            Looper looper = Looper.getMainLooper();
            instance = new HandlerScheduler(looper);
        }
        return instance;
    }

    public static final class HandlerScheduler implements Scheduler {

        private final Looper looper;

        public HandlerScheduler(Looper looper) {
            this.looper = looper;
        }

        /**
         * Send the Runnable to the Looper,
         * but it will not run if the returned {@link Disposable} is disposed first.
         */
        public final Disposable post2(Runnable runnable) {
            Disposable handler = new Disposable();
            // A new Handler per post, all bound to the same looper, so posts still run in order.
            Handler androidHandler = new Handler(looper);
            androidHandler.post(new PostedRunnable(handler, runnable));

            // Disposing this before the looper runs the task turns the task into a no-op.
            return handler;
        }

        /**
         * Only runs the runnable if the disposable has not been disposed.
         */
        final static class PostedRunnable implements Runnable {
            final Disposable disposable;
            final Runnable runnable;

            PostedRunnable(Disposable disposable, Runnable runnable) {
                this.disposable = disposable;
                this.runnable = runnable;
            }

            @Override
            public final void run() {
                if (!disposable.isDisposed())
                    runnable.run();
            }
        }
    }
}

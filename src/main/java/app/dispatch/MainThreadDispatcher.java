/*
 * Lazily created singleton that hands runnables to its delegate for posting and reports whether
 * the caller is on the main looper's thread; the static EXECUTOR routes execute calls through that
 * singleton.
 */
package app.dispatch;

import adapter.PageAdapter;

import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadDispatcher extends PageAdapter {
    private static volatile MainThreadDispatcher instance = null;
    private static final Executor EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            MainThreadDispatcher.getInstance().post(runnable);
        }
    };
    private ProductItem delegate = new ProductItem();

    public final boolean isMainThread() {
        this.delegate.getClass();
        // Compares the main looper's thread with the current thread by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private MainThreadDispatcher() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second read under the class lock stops two threads from each creating one.
     */
    public static MainThreadDispatcher getInstance() {
        MainThreadDispatcher dispatcher = instance;
        if (dispatcher != null) {
            return dispatcher;
        } else {
            synchronized (MainThreadDispatcher.class) {
                dispatcher = instance;
                if (dispatcher == null) {
                    dispatcher = new MainThreadDispatcher();
                    instance = dispatcher;
                }

                return dispatcher;
            }
        }
    }

    public final void post(Runnable runnable) {
        this.delegate.post(runnable);
    }

    public final void postDelayed(Runnable runnable) {
        this.delegate.postDelayed(runnable);
    }
}

/*
 * Completes a CallbackToFutureAdapter completer with the WorkManager result that matches a
 * JobResult.
 */
package app.work;

public final class CompleterResultConsumer implements androidx.core.util.Consumer {
    public final androidx.concurrent.futures.CallbackToFutureAdapter.Completer completer;

    public CompleterResultConsumer(androidx.concurrent.futures.CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
    }

    @Override
    public final void accept(Object obj) {
        // Ordinals follow JobResult's order: 0 SUCCESS, 1 RETRY, 2 FAILURE. Each case falls
        // through to the later set calls, but a completer keeps only its first value, so RETRY
        // completes with Retry and FAILURE with Failure.
        int ordinal = ((JobResult) obj).ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    return;
                }
            } else {
                this.completer.set(new androidx.work.ListenableWorker.Result.Retry());
            }
            this.completer.set(new androidx.work.ListenableWorker.Result.Failure());
        }
        this.completer.set(new androidx.work.ListenableWorker.Result.Success());
    }
}

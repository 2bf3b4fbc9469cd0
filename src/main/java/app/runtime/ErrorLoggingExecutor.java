/*
 * Runs submitted tasks one at a time on a single pool thread and logs any exception a task throws,
 * together with the given context.
 */
package app.runtime;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ErrorLoggingExecutor extends ThreadPoolExecutor {
   private final Context context;

   public ErrorLoggingExecutor(Context context, TimeUnit timeUnit, LinkedBlockingQueue queue, ThreadFactory factory) {
      super(1, 1, 0L, timeUnit, queue, factory);
      this.context = context;
   }

   @Override
   protected final void afterExecute(Runnable runnable, Throwable throwable) {
      // Set only when a task threw out of run; tasks wrapped by submit() keep their exception in
      // the Future and arrive here as null.
      if(throwable != null) {
         Logger.log("Uncaught exception: ", throwable, this.context);
      }
   }
}

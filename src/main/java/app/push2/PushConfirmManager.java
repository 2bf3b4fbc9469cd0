/*
 * Queues and paces push confirmation tasks on the shared timer executor. handleIntent reads a
 * trackId from the intent's acction JSON extra, skips ids seen before and enqueues a ConfirmTask.
 * TaskDrainer empties the queue, handing ready tasks to RetryTask and putting the rest back, while
 * enqueue allows an immediate drain only once per two seconds. The queue and drainScheduled are
 * changed only under the manager's lock.
 */
package app.push2;

import android.content.Intent;
import android.os.BaseBundle;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;

import listeners.EventListener;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PushConfirmManager implements EventListener {
  private static PushConfirmManager instance;
  
  /**
   * Track ids already enqueued; an id stays here even if its confirmation later fails, so it is
   * never enqueued again.
   */
  protected HashSet<String> confirmedTrackIds;
  
  protected ScheduledExecutorService executor;
  
  /**
   * Starts at 0, so the first enqueue always drains immediately.
   */
  protected long lastEnqueueTime;
  
  protected ArrayDeque pendingTasks;
  
  private boolean drainScheduled;
  
  static {
    instance = null;
  }
  
  protected PushConfirmManager() {
    this.lastEnqueueTime = 0L;
    this.confirmedTrackIds = new HashSet<>();
    this.executor = App.getTimerExecutor();
    this.pendingTasks = new ArrayDeque();
    Events.register("evAppInitDone", this);
  }
  
  public static PushConfirmManager getInstance() {
    if (instance == null)
      instance = new PushConfirmManager(); 
    return instance;
  }
  
  public static String getBaseUrl() {
    String str = null;
    try {
      return App.getInstance().getState().getCatalog().getPushServerUrl();
    } catch (final Throwable throwable) {
      return str;
    } 
  }
  
  @Override
  public final boolean onEvent(Object paramObject, String paramString) {
    // A completed app init triggers an extra drain; any other event name is reported as not
    // handled.
    if (paramString.equals("evAppInitDone")) {
      this.executor.execute(new TaskDrainer());
      return true;
    } 
    return false;
  }
  
  public final void handleIntent(Intent paramIntent) {
    if (paramIntent == null)
      return; 
    try {
      BaseBundle bundle = paramIntent.getExtras();
      if (bundle == null)
        return; 
      String str = bundle.getString("acction");
      if (str == null)
        return; 
      JSONObject jSONObject = new JSONObject(str);
      str = jSONObject.optString("trackId", null);
      if (str == null || this.confirmedTrackIds.contains(str))
        return; 
      this.confirmedTrackIds.add(str);
      enqueue(new ConfirmTask(str));
    } catch (Throwable throwable) {} 
  }
  
  protected final synchronized void enqueue(PushTask paramPushTask) {
    // push adds at the head and the drainer polls from the head, so the newest task is tried
    // first.
    this.pendingTasks.push(paramPushTask);
    App.getInstance();
    // Runs a drain at once at most every two seconds; otherwise one is scheduled for when that
    // interval ends.
    long elapsed = System.currentTimeMillis() - this.lastEnqueueTime;
    if (elapsed > 2000L) {
      App.getInstance();
      this.lastEnqueueTime = System.currentTimeMillis();
      this.executor.execute(new TaskDrainer());
    } else if (!this.drainScheduled) {
      this.drainScheduled = true;
      // For example, 500 ms after the last immediate drain the next one is scheduled 1500 ms
      // later; enqueues before it runs only add to the queue.
      this.executor.schedule(new TaskDrainer(), 2000L - elapsed, TimeUnit.MILLISECONDS);
    } 
  }
  
  protected final class TaskDrainer implements Runnable {
    @Override
    public final void run() {
      try {
        PushConfirmManager pushConfirmManager = PushConfirmManager.this;
        ArrayDeque tasks;
        // Swaps in a fresh queue so tasks re-enqueued while draining wait for the next run.
        synchronized (pushConfirmManager) {
          tasks = pushConfirmManager.pendingTasks;
          pushConfirmManager.pendingTasks = new ArrayDeque();
          pushConfirmManager.drainScheduled = false;
        } 
        PushTask task;
        while ((task = (PushTask)tasks.pollFirst()) != null) {
          // Tasks not yet ready go back through enqueue, which keeps rechecking them at most every
          // two seconds until they are ready.
          if (task.isReady()) {
            PushConfirmManager.this.executor.execute(new RetryTask(task));
          } else {
            PushConfirmManager.this.enqueue(task);
          } 
        } 
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      } 
    }
  }
  
  protected final class RetryTask implements Runnable {
    PushTask task;
    
    RetryTask(PushTask param1PushTask) {
      this.task = param1PushTask;
    }
    
    @Override
    public final void run() {
      try {
        // With the initial retriesLeft of 1, a first failed send drops it to 0 and the task is not
        // enqueued again; a send that throws is not counted.
        if (!this.task.sendConfirm()) {
          boolean b;
          PushTask pushTask = this.task;
          pushTask.retriesLeft--;
          if (this.task.retriesLeft > 0) {
            b = true;
          } else {
            b = false;
          } 
          if (b)
            PushConfirmManager.this.enqueue(this.task); 
        } 
        return;
      } catch (final Throwable throwable) {
        throwable.printStackTrace();
        return;
      } 
    }
  }
}

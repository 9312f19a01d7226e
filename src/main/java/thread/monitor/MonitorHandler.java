/*
 * Runs tasks on a handler thread as repeating jobs. schedule wraps each runnable in a DelayedTask
 * that re-posts itself with the same delay before each run. Wrappers are tracked in a list guarded
 * by a lock shared across instances. cancel flags and removes the first wrapper found for a
 * runnable, so its next queued run does nothing.
 */
package thread.monitor;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.evtanix.android.monitor.utils.MonitorLog;

public class MonitorHandler extends Handler {

  private static final Object LOCK = new Object();

  private List<DelayedTask> pendingTasks;

  public MonitorHandler(HandlerThread thread, Callback callback) {
    super(thread.getLooper(), callback);
    pendingTasks = new ArrayList<>();
  }

  public void cancel(Runnable runnable) {
    if (runnable == null) {
      return;
    }
    synchronized (LOCK) {
      Iterator<DelayedTask> iterator = pendingTasks.iterator();
      while (iterator.hasNext()) {
        DelayedTask DelayedTask = iterator.next();
        if (DelayedTask.getDelegate() == runnable) {
          DelayedTask.setCancelled(true);
          iterator.remove();
          break;
        }
      }
    }
  }

  public void schedule(Runnable task, long delay, boolean immediate) {
    if (task == null) {
      return;
    }
    // Scheduling the same runnable twice adds two wrappers, and one cancel call stops only the
    // first one found.
    DelayedTask delayedTask = new DelayedTask(task, delay);
    synchronized (LOCK) {
      pendingTasks.add(delayedTask);
    }
    // With immediate set, the first run happens as soon as the looper reaches it; otherwise it
    // waits the delay. Later runs repeat at that delay.
    if (immediate) {
      post(delayedTask);
    } else {
      postDelayed(delayedTask, delay);
    }
  }

  /** Schedules a repeating task whose first run waits the delay. */
  public void schedule(Runnable task, long delay) {
    schedule(task, delay, false);
  }

  /** Cancels a pending run of the task and schedules it again. */
  public void reschedule(Runnable task, long delay, boolean immediate) {
    cancel(task);
    schedule(task, delay, immediate);
  }

  public class DelayedTask implements Runnable {

    private Runnable delegate;

    private volatile boolean cancelled = false;

    private long initialDelayMillis;

    private long delayMillis;

    public DelayedTask(Runnable task, long delayMillis) {
      delegate = task;
      this.delayMillis = delayMillis;
      this.initialDelayMillis = delayMillis;
    }

    public Runnable getDelegate() {
      return delegate;
    }

    public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
    }

    @Override
    public void run() {
      if (!cancelled) {
        // re-schedule the task
        postDelayed(this, delayMillis);
        // The task is re-posted before the delegate runs, so the repetition survives a delegate
        // that throws, and such exceptions are logged rather than passed to the looper.
        try {
          delegate.run();
        } catch (Exception e) {
          MonitorLog.e("Monitor.HandlerThreadScheduler", e, e.getMessage());
        }
      }
    }
  }

}

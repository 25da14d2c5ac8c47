package com.we2.core.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Static dispatcher with three parts. Fixed worker threads drain one shared priority queue, a
 * handler thread holds delayed posts until they are due, and a main-looper handler runs UI work.
 * Everything starts when the class is loaded.
 */
public class GrandCentralDispatch {

  private final static int PRIORITY_LOW = 0;

  private final static int PRIORITY_HIGH = 1;

  // Queue, ordered according to the priorities (highest first)
  private static PriorityBlockingQueue<PriorityRunnable> queue = new PriorityBlockingQueue<PriorityRunnable>(20,
      new Comparator<PriorityRunnable>() {
        public int compare(PriorityRunnable pr1, PriorityRunnable pr2) {
          // Higher priority sorts first. With values 0 and 1 the subtraction cannot overflow.
          // PriorityBlockingQueue does not promise FIFO order among equal priorities.
          return pr2.priority - pr1.priority;
        }
      });

  private static Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * Three workers on devices with two cores or fewer, otherwise four.
   */
  private static final int NUM_BACKGROUND_THREADS = Runtime.getRuntime().availableProcessors() <= 2 ? 3 : 4;

  private static Thread[] dispatchThreads = new Thread[NUM_BACKGROUND_THREADS];

  private static HandlerThread asyncHandlerThread;

  private static Handler asyncHandler;

  static {

    // Delayed dispatch waits on this thread and then enqueues. The delay therefore ends when the
    // task enters the queue, not when it runs.
    asyncHandlerThread = new HandlerThread("delayHandlerThread");
    asyncHandlerThread.start();
    asyncHandler = new Handler(asyncHandlerThread.getLooper());

    for (int i = 0; i < dispatchThreads.length; i++) {
      dispatchThreads[i] = new DispatchThread();
      dispatchThreads[i].start();
    }
  }

  private static final class PriorityRunnable {

    private PriorityRunnable(int priority, Runnable runnable, String tag) {
      this.priority = priority;
      this.runnable = runnable;
      this.tag = tag;
    }

    private int priority;

    private Runnable runnable;

    private String tag;

    @Override
    public boolean equals(Object obj) {
      // The runnable is compared by identity and the tag by value, with a null tag matching only a
      // null tag.
      return (this == obj || (obj instanceof PriorityRunnable && priority == ((PriorityRunnable) obj).priority
          && runnable == ((PriorityRunnable) obj).runnable && (tag == null ? ((PriorityRunnable) obj).tag == null
          : tag.equals(((PriorityRunnable) obj).tag))));
    }

  }

  private static class DispatchThread extends Thread {

    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      // Workers never exit. An Exception from a task is logged, and the worker keeps taking from
      // the queue. An interrupt is ignored.
      while (true) {

        try {

          PriorityRunnable priorityRunnable = queue.take();

          try {
            priorityRunnable.runnable.run();
          }
          catch (Exception e) {
            Log.e(null, new StringBuilder(this.getClass().getSimpleName()).append(" error: ").append(e).toString());
          }
        }
        catch (InterruptedException ignored) {}
      }
    }

  }

  public static void dispatchAsyncHighPriority(final Runnable runnable) {
    dispatchAsyncHighPriority(runnable, null);
  }

  /**
   * Dispatch the runnable with delay on a background thread using a HIGH priority
   *
   * @param runnable Runnable to run
   * @param delayMs  The delay (in milliseconds) until the Runnable will be executed.
   */
  public static void dispatchAsyncHighPriorityDelayed(final Runnable runnable, long delayMs) {
    asyncHandler.postAtTime(new Runnable() {
      @Override
      public void run() {
        dispatchAsyncHighPriority(runnable);
      }
    }, runnable, SystemClock.uptimeMillis() + delayMs);
  }

  public static void dispatchAsyncHighPriority(final Runnable runnable, String tag) {
    queue.add(new PriorityRunnable(PRIORITY_HIGH, runnable, tag));
  }

  /**
   * Dispatch the runnable with delay and a tag on a background thread using a HIGH priority
   *
   * @param runnable Runnable to run
   * @param tag      The runnable tag used in conjunction with the object to remove the item.
   * @param delayMs  The delay (in milliseconds) until the Runnable will be executed.
   */
  public static void dispatchAsyncHighPriorityDelayed(final Runnable runnable, final String tag, long delayMs) {
    asyncHandler.postAtTime(new Runnable() {
      @Override
      public void run() {
        dispatchAsyncHighPriority(runnable, tag);
      }
    }, tag, SystemClock.uptimeMillis() + delayMs);
  }

  public static void dispatchAsyncLowPriority(final Runnable runnable) {
    dispatchAsyncLowPriority(runnable, null);
  }

  /**
   * Dispatch the runnable with delay on a background thread using a LOW priority
   *
   * @param runnable Runnable to run
   * @param delayMs  The delay (in milliseconds) until the Runnable will be executed.
   */
  public static void dispatchAsyncLowPriorityDelayed(final Runnable runnable, long delayMs) {
    asyncHandler.postAtTime(new Runnable() {
      @Override
      public void run() {
        dispatchAsyncLowPriority(runnable);
      }
    }, runnable, SystemClock.uptimeMillis() + delayMs);
  }

  public static void dispatchAsyncLowPriority(final Runnable runnable, String tag) {
    queue.add(new PriorityRunnable(PRIORITY_LOW, runnable, tag));
  }

  /**
   * Dispatch the runnable with delay and a tag on a background thread using a LOW priority
   *
   * @param runnable Runnable to run
   * @param tag      The runnable tag used in conjunction with the object to remove the item.
   * @param delayMs  The delay (in milliseconds) until the Runnable will be executed.
   */
  public static void dispatchAsyncLowPriorityDelayed(final Runnable runnable, final String tag, long delayMs) {
    asyncHandler.postAtTime(new Runnable() {
      @Override
      public void run() {
        dispatchAsyncLowPriority(runnable, tag);
      }
    }, tag, SystemClock.uptimeMillis() + delayMs);
  }

  public static void dispatchOnUiThread(Runnable runnable) {
    uiHandler.post(runnable);
  }

  public static void dispatchOnUiThread(Runnable runnable, String tag) {
    // Posting with the tag as token at the current uptime runs the task as soon as possible. It
    // also lets cancelAllDispatchUiThread(String) remove it.
    uiHandler.postAtTime(runnable, tag, SystemClock.uptimeMillis());
  }

  public static void cancelAllDispatchUiThread(Runnable runnable) {
    uiHandler.removeCallbacks(runnable);
  }

  public static void cancelAllDispatchUiThread(String tag) {
    uiHandler.removeCallbacksAndMessages(tag);
  }

  public static void dispatchOnUiThreadDelayed(Runnable runnable, long delayInMillis) {
    uiHandler.postDelayed(runnable, delayInMillis);
  }

  public static void cancelAllAsync(Runnable runnable) {
    asyncHandler.removeCallbacksAndMessages(runnable);
    // The PriorityBlockingQueue iterator walks a snapshot, so removing inside the loop does not
    // throw. Entries match only the same runnable instance. A task already taken by a worker is
    // not stopped.
    for (PriorityRunnable pr : queue) {
      if (pr.runnable == runnable) queue.remove(pr);
    }
  }

  /**
   * tag must be non-null; queued entries are matched with equals.
   */
  public static void cancelAllAsync(String tag) {
    asyncHandler.removeCallbacksAndMessages(tag);
    for (PriorityRunnable pr : queue) {
      if (tag.equals(pr.tag)) queue.remove(pr);
    }
  }

  /**
   * Drops every pending delayed post and queued task; tasks already running continue.
   */
  public static void cancelAllAsync() {
    asyncHandler.removeCallbacksAndMessages(null);
    queue.clear();
  }

}

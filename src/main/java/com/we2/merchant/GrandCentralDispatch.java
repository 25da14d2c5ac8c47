/*
 * Runs Runnables either on the main thread through a Handler or on a fixed pool of background
 * threads that all take from one shared priority queue. Delayed background work first waits on a
 * separate HandlerThread, which only moves it into the queue when due. The runnable or tag is used
 * as the Handler token, so the cancel methods can remove pending delayed posts as well as queued
 * tasks. All threads are started when the class is first loaded.
 */
package com.we2.merchant;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Dispatcher utility method class, though which an executable tasks which may be background tasks or ui-thread related task can be executed via handlers or threads.
 *
 */
public class GrandCentralDispatch {

    /**
     * Summary: Queue used to rank low and high priority tasks.
     */
    private static PriorityBlockingQueue<PriorityRunnable> queue = new PriorityBlockingQueue<PriorityRunnable>(20, new Comparator<PriorityRunnable>() {
        // Subtracting lhs from rhs puts higher priority first: high (1) against low (0) gives -1,
        // so the high task is taken first. Equal priorities have no guaranteed order.
        @Override
        public int compare(PriorityRunnable lhs, PriorityRunnable rhs) {
            // higher priority values are taken first
            return rhs.priority - lhs.priority;
        }
    });

    private static final int PRIORITY_LOW = 0;
    private static final int PRIORITY_HIGH = 1;
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Two or fewer cores gives 3 workers; for example, 8 cores gives 4.
     */
    private static final int NUM_BACKGROUND_THREADS = Runtime.getRuntime().availableProcessors() <= 2 ? 3 : 4;
    /// background threads that take tasks from the priority queue
    private static Thread[] dispatchThreads = new Thread[NUM_BACKGROUND_THREADS];
    private static HandlerThread asyncHandlerThread = new HandlerThread("delayHandlerThread");
    private static Handler asyncHandler;

    static {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        asyncHandlerThread.start();
        asyncHandler = new Handler(asyncHandlerThread.getLooper());

        // Workers loop forever and are never stopped.
        for(int i = 0; i < dispatchThreads.length; i++) {
            dispatchThreads[i] = new DispatchThread();
            dispatchThreads[i].start();
        }
    }

    private static class DispatchThread extends Thread {
        @Override
        public void run() {
            // threads are low priority, so other threads (i.e. ui) has priority on the device
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // take blocks until a task exists. An interrupt while waiting just goes back to
            // waiting.
            while (true) {
                PriorityRunnable task;
                try {
                    // take select available task
                    task = queue.take();

                } catch (InterruptedException e) {
                    // if interrupted while waiting for adding a new item in the queue
                    continue;
                }

                // Only Exception is caught, so a failing task is logged and the worker moves on; a
                // thrown Error would end that worker thread.
                try {
                    task.runnable.run();

                }  catch (Exception e) {
                    Log.e(null, getClass().getSimpleName() + " error: " + e);
                }
            }
        }
    }

    public static void dispatchAsyncHighPriority(Runnable runnable) {
        dispatchAsyncHighPriority(runnable, null);
    }

    /**
     * Dispatch a runnable na high priority on a delayed mode, in which execute after the time you set in parameter (in milliseconds)
     * @param runnable
     * @param delay Number of milliseconds of execution delay.
     */
    public static void dispatchAsyncHighPriorityDelayed(final Runnable runnable, long delay) {
        // The runnable itself is the token, so cancelAllAsync(runnable) can drop it before it
        // fires. The delay counts uptime: delay 500 fires 500 ms of uptime later.
        asyncHandler.postAtTime(new Runnable() {

            @Override
            public void run() {
                dispatchAsyncHighPriority(runnable);
            }
        }, runnable, SystemClock.uptimeMillis() + delay);
    }

    /**
     * The tag may be null; it only matters for matching in cancelAllAsync(String).
     */
    public static void dispatchAsyncHighPriority(Runnable runnable, String tag) {
        PriorityRunnable job = new PriorityRunnable(PRIORITY_HIGH, runnable, tag);
        queue.add(job);
    }

    public static void dispatchAsyncHighPriorityDelayed(final Runnable runnable, final String tag, long delay) {
        // Here the tag is the token, so only cancelAllAsync(tag) removes this pending post.
        asyncHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                dispatchAsyncHighPriority(runnable, tag);
            }
        }, tag, SystemClock.uptimeMillis() + delay);
    }

    public static void dispatchAsyncLowPriority(Runnable runnable) {
        dispatchAsyncLowPriority(runnable, null);
    }

    public static void dispatchAsyncLowPriorityDelayed(final Runnable runnable, long delay) {
        asyncHandler.postAtTime(new Runnable() {

            @Override
            public void run() {
                dispatchAsyncLowPriority(runnable);
            }
        }, runnable, SystemClock.uptimeMillis() + delay);
    }

    public static void dispatchAsyncLowPriority(Runnable runnable, String tag) {
        PriorityRunnable job = new PriorityRunnable(PRIORITY_LOW, runnable, tag);
        queue.add(job);
    }

    /**
     * Pairs a task with its priority and optional tag for the queue.
     */
    private static final class PriorityRunnable {

        private int priority;
        private Runnable runnable;
        private String tag;

        private PriorityRunnable(int priority, Runnable runnable, String tag) {
            this.priority = priority;
            this.runnable = runnable;
            this.tag = tag;
        }

        /**
         * queue.remove relies on this equals. Equal means same priority, the same runnable object
         * and equal tags, both of which may be null.
         */
        @Override
        public boolean equals(Object o) {
            if(this != o) {
                if(o instanceof PriorityRunnable) {
                    PriorityRunnable runnable1 = (PriorityRunnable)o;
                    if(this.priority != runnable1.priority) {
                        return false;
                    }
                    if(this.runnable != runnable1.runnable) {
                        return false;
                    }

                    return this.tag != null ? this.tag.equals(runnable1.tag) : runnable1.tag == null;
                }

                return false;
            }
            return true;
        }
    }

    /**
     * Dispatches on a low priority an asynchronous task to background threads queue
     * @param runnable
     * @param tag
     * @param delay
     */
    public static void dispatchAsyncLowPriorityDelayed(final Runnable runnable, final String tag, long delay) {
        asyncHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                dispatchAsyncLowPriority(runnable, tag);
            }
        }, tag, SystemClock.uptimeMillis() + delay);
    }

    public static void dispatchOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }
    
    public static void dispatchOnUiThread(Runnable runnable, String tag) {
        // Posting at the current uptime with the tag as token behaves like post but lets
        // cancelAllDispatchUiThread(tag) remove it.
        uiHandler.postAtTime(runnable, tag, SystemClock.uptimeMillis());
    }

    public static void cancelAllDispatchUiThread(Runnable runnable){
        // Removes every pending main-thread post of this exact runnable object, whatever its
        // token.
        uiHandler.removeCallbacks(runnable);
    }

    public static void cancelAllDispatchUiThread(String tag){
        // Matches posts by their tag token.
        uiHandler.removeCallbacksAndMessages(tag);
    }

    public static void dispatchOnUiThreadDelayed(Runnable runnable, long delay) {
        uiHandler.postDelayed(runnable, delay);
    }

    public static void cancelAllAsync(Runnable runnable) {
        // Only delayed posts made without a tag use the runnable as token. Tagged delayed posts
        // are left in place here, but once they reach the queue they are matched by identity
        // below.
        asyncHandler.removeCallbacksAndMessages(runnable);
        // The queue's iterator works on a snapshot, so removing during the loop does not throw. A
        // task a worker has already taken keeps running.
        for(PriorityRunnable priorityRunnable : queue) {
            if(priorityRunnable.runnable == runnable) {
                queue.remove(priorityRunnable);
            }
        }
    }

    public static void cancelAllAsync(String tag) {
        asyncHandler.removeCallbacksAndMessages(tag);
        for(PriorityRunnable priorityRunnable : queue) {
            if(tag.equals(priorityRunnable.tag)) {
                queue.remove(priorityRunnable);
            }
        }
    }

    public static void cancelAllAsync() {
        // A null token clears every pending delayed post. Tasks already running are not affected.
        asyncHandler.removeCallbacksAndMessages(null);
        queue.clear();
    }
}

/*
 * Runs SimpleTask work after a delay on a shared pool of two daemon threads and posts each result
 * to the main thread.
 */
package com.hpplay.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    private static final ScheduledExecutorService IO = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "ThreadUtil-io");
        // Daemon threads do not keep the process's JVM alive, and every worker is named
        // ThreadUtil-io.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Work for the IO threads: doInBackground there, then onSuccess with its result on the main
     * thread.
     */
    public abstract static class SimpleTask<T> implements Runnable {

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        @Override
        public void run() {
            try {
                final T result = doInBackground();
                // A new Handler on the main looper is made for each run, so onSuccess always runs
                // later on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> onSuccess(result));
            } catch (Throwable e) {
                LeLog.w("ThreadUtil", e);
            }
        }
    }

    public static <T> void executeByIoWithDelay(SimpleTask<T> task, long delay, TimeUnit unit) {
        // A delay of zero or less runs the task as soon as a pool thread is free.
        IO.schedule(task, delay, unit);
    }
}

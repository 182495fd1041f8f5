/*
 * Provides one process-wide handler thread, created on first use, on which the library's Bluetooth
 * work runs, plus one-shot and repeating timers on that thread. A TimerHandle posts its runnable
 * with a delay and stays in the timers queue from start until it fires once or is cancelled. Its
 * callback runs on the handler thread.
 */
package com.telverio.epglib;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.LinkedList;
import java.util.Queue;

public class BLEThread {
    private static final Object lock = new Object();
    private static Handler handler = null;
    private static HandlerThread handlerThread = null;
    private static final Queue<TimerHandle> timers = new LinkedList<>();

    /**
     * The lock makes concurrent first calls create only one thread and handler; later calls return
     * the same handler.
     */
    public static Handler handler() {
        synchronized (lock)
        {
            if (handler == null) {
                handlerThread = new HandlerThread("MyHandlerThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        return handler;
    }

    private static void addTimer(TimerHandle handle) {
        synchronized(timers) {
            timers.add(handle);
        }
    }

    private static void removeTimer(TimerHandle handle) {
        synchronized(timers) {
            timers.remove(handle);
        }
    }

    public interface ITimerCallback {
        void onTimerFired(TimerHandle handle);
    }

    public static class TimerHandle  {
        private ITimerCallback cb;
        private Runnable run;
        private Long delay;
        private boolean started = false;
        private boolean cancelled=false;

        public TimerHandle(Long delay, Long period, ITimerCallback cb)  {
            this.cb = cb;
            this.delay = delay;
            // One-shot: it marks itself cancelled and leaves the timers queue before calling back,
            // so isCancelled is true inside the callback and cancel() there does nothing.
            if (period == 0) {
                run = ()->{
                    if (!cancelled) {
                        cancelled = true;
                        removeTimer(this);
                        this.cb.onTimerFired(this);
                    }};
            } else {
                run =
                        new Runnable() {
                            public void run() {
                                if (!cancelled) {
                                    // The next tick is queued before the callback runs, so ticks
                                    // keep their period from start to start; with delay and period
                                    // both 1000 they fire near 1000, 2000 and 3000 ms.
                                    handler().postDelayed(this, period);
                                    TimerHandle.this.cb.onTimerFired(TimerHandle.this);
                                }
                            }
                        };
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The synchronized check lets only the first call schedule the timer.
         */
        public void start() {
            boolean doStart=false;

            synchronized(this) {
                if (!started) {
                    started=true;
                    doStart=true;
                }
            }

            if (doStart) {
                addTimer(this);
                handler().postDelayed(run, delay);
            }
        }

        public void cancel() {
            // Posted, so the flag is only written on the handler thread; a tick already due before
            // this runnable runs can still fire once after cancel() returns.
            handler().post(()-> {
                if (started) {
                    if (!cancelled) {
                        cancelled = true;
                        handler().removeCallbacks(run);
                        removeTimer(this);
                    }
                }
            });
        }
    }

    public static TimerHandle startRepeatedTimer(long delay, long period, ITimerCallback cb) {
        TimerHandle handle = new TimerHandle(delay, period, cb);
        handle.start();
        return handle;
    }

    public static TimerHandle startOneShotTimer(long time, ITimerCallback cb) {
        TimerHandle handle = new TimerHandle(time, 0L, cb);
        handle.start();
        return handle;
    }
}

package com.dp.sysmonitor.app.monitor.group;

import android.util.SparseArray;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.util.service.NumberUtils;

import java.util.concurrent.ExecutorService;

/**
 * A {@link MonitorJob} runs in its own thread {@link #thread} and, on every run interval,
 * executes the {@code update()} method on the group of monitors that are registered to it.
 */
public class MonitorJob {
    /**
     * This is the wake lock that is used by the job thread when it is waiting between
     * updates. It can be interrupted using this object by calling {@link #wakeUp()}.
     */
    private final Object wakeLock = new Object();
    /**
     * Guards paused and is what a paused job thread waits on. It is kept apart from wakeLock so
     * that pausing and the interval wait never share notifications.
     */
    private final Object pauseLock = new Object();
    private final SparseArray<AbstractMonitor> monitors;
    /**
     * This stores the amount of time, in milliseconds, that the last run took, including the
     * wait after the updates. If this is higher than the specified run interval for this job,
     * the next wait is shortened by the difference.
     */
    private volatile long overrunMs;
    private int threadPriority;
    /**
     * The number of milliseconds between each update of all the monitors associated with this
     * job. This means that every {@link #intervalMs} milliseconds, the {@code update()} method
     * will be called on {@link #monitors}.
     */
    private volatile int intervalMs;
    /**
     * Set under wakeLock by wakeUp() and checked before each wait. A wake that arrives while
     * monitors are updating is therefore not lost: the next wait is skipped instead.
     */
    private volatile boolean wakeRequested;
    private volatile boolean running;
    private volatile boolean paused;
    private String name;
    private Runnable jobRunnable = new Runnable() {
        @Override
        public void run() {
            runLoop();
        }
    };
    private Thread thread;

    /**
     * Create a new {@link MonitorJob} with a specified name.
     *
     * @param executor Not used; the job runs in its own {@link #thread}.
     * @param name     The name to associate with this {@link MonitorJob}.
     */
    MonitorJob(ExecutorService executor, String name) {
        // Set all parameters to their default states
        this.name = name;
        monitors = new SparseArray<>();
        threadPriority = android.os.Process.THREAD_PRIORITY_DEFAULT;
        intervalMs = 1000;
        wakeRequested = false;
        running = false;
        paused = false;
        overrunMs = 0;
        thread = null;
    }

    /**
     * Wake up the job thread waiting on the {@link #wakeLock} with a {@code notify()}.
     */
    private void wakeUp() {
        synchronized (wakeLock) {
            wakeRequested = true;
            // Only the job thread ever waits on wakeLock, so notify() is enough.
            wakeLock.notify();
        }
    }

    /**
     * When the job thread is stopped, all the monitors registered to this job are destroyed
     * using this method.
     */
    private void destroyMonitors() {
        synchronized (monitors) {
            // Holding the monitors lock means an update pass already under way finishes before any
            // monitor is stopped and closed.
            for (int i = 0, monitorsSize = monitors.size(); i < monitorsSize; i++) {
                AbstractMonitor am = monitors.get(monitors.keyAt(i));
                am.stop();
                am.close();
            }
            monitors.clear();
        }
    }

    /**
     * Starts waiting on the {@link #wakeLock} of this object for a calculated amount of time,
     * depending on when the execution of this method started and {@link #overrunMs}. If the
     * previous run took longer than the {@link #intervalMs} set for this job, the wait is
     * shortened by the excess.
     *
     * @param tsStart The system nanotime taken just before starting to execute the update methods
     *                for this job's monitors.
     */
    private void waitForInterval(long tsStart) {
        /* To avoid situations in which waiting until the update interval is complete throws
         * an InterruptedException and the loop will continue before the set interval elapses,
         * use this algorithm:
         * - Calculate the total wait time needed.
         * - Until the wait time passes, wait on the wait lock and add the time elapsed on each
         *   wait to the time passed so far.
         */
        long elapsedTimeMS = (long) ((System.nanoTime() - tsStart) / 1000000d);
        // Example: with an interval of 1000 ms, a pass that took 300 ms and a last run of 1200 ms,
        // the wait is 1000 - 300 - 200 = 500 ms. A zero or negative result skips the wait
        // entirely.
        long waitTime = intervalMs - elapsedTimeMS - (overrunMs > intervalMs ? (overrunMs - intervalMs) : 0);
        long passedTotal = 0;
        synchronized (wakeLock) {
            // wait() may return early on notify, on interrupt or spuriously. The loop then resumes
            // with the remaining time, unless a wake was requested.
            while (!wakeRequested && passedTotal < waitTime) {
                long tsIntStart = System.nanoTime();
                try {
                    wakeLock.wait(waitTime - passedTotal);
                } catch (InterruptedException e) {
                    // Do nothing here
                }
                long tsIntEnd = System.nanoTime();
                passedTotal += (long) ((tsIntEnd - tsIntStart) / 1000000d);
                passedTotal = NumberUtils.clampLong(passedTotal, 0, waitTime);
                if (passedTotal >= waitTime){
                    break;
                }
            }
            // Consumes the wake request so that it shortens only one wait.
            wakeRequested = false;
        }
        /* Set the overrun time to the amount of time that passed since the start of this run,
         * no matter what was the actual wait. */
        overrunMs = (long) ((System.nanoTime() - tsStart) / 1000000d);
    }

    /**
     * Start the monitoring in this job and go through the selected monitors on a specified
     * interval, updating them and then waiting until the time for the next update passes. Loop
     * these steps while the boolean flag {@link #running} is true.
     */
    private void runLoop() {
        // A job thread priority less than Process.THREAD_PRIORITY_DEFAULT means a higher priority
        try {
            // Process.setThreadPriority applies to the calling thread, so it must run here on the
            // job thread. A priority set after start() only takes effect the next time the job is
            // started.
            android.os.Process.setThreadPriority(threadPriority);
        } catch (Exception e) {
            // Do nothing if setting the priority fails
        }
        // Loop this until stop() is called, which sets running to false
        while (running) {
            // Check for pause first
            synchronized (pauseLock) {
                // A loop rather than an if, so a spurious wakeup does not end the pause.
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing here
                    }
                }
            }
            // Exit the loop now if stop has been requested
            if (!running){
                // running is checked again because stop() may have been called while the thread
                // was paused.
                break;
            }
            // Measure the start time of this run
            long tsStart = System.nanoTime();
            // Execute all the update commands on the monitors assigned to this MonitorJob
            synchronized (monitors) {
                // The monitors lock is held for the whole pass, so addMonitor() and
                // clearHistory() wait for the pass to end.
                for (int i = 0, monitorsSize = monitors.size(); i < monitorsSize; i++) {
                    AbstractMonitor am = monitors.get(monitors.keyAt(i));
                    if (am.isEnabled()){
                        am.update();
                    }
                }
            }
            waitForInterval(tsStart);
        }
    }

    /**
     * Adds an {@link AbstractMonitor} to this job.
     *
     * @param monitor The monitor that we want to add to this job.
     */
    void addMonitor(AbstractMonitor monitor) {
        synchronized (monitors) {
            // A monitor whose id is already present replaces the earlier one.
            monitors.put(monitor.getMonitorId(), monitor);
        }
    }

    /**
     * Stops the thread associated with this job and wake up the wake lock.
     */
    void stop() {
        // Set the flag so that the loop in the thread stops
        running = false;
        // Clear the pause flag and wake the thread if it is paused
        resume();
        // Break the wake lock in case the thread is sleeping
        wakeUp();
        // Destroy all of the monitors registered to this group
        destroyMonitors();
        // Wait for the thread to finish, but not more than 5 seconds
        if (thread != null) {
            try {
                // Bounded so that stop() returns even if an update pass hangs. After 5 s the
                // thread may still be running.
                thread.join(5 * 1000);
            } catch (InterruptedException e) {
                // Do nothing here
            }
            // Clearing the reference lets start() create a new thread. The monitors have been
            // cleared, so they must be added again.
            thread = null;
        }

    }

    /**
     * When recording is stopped, all historical data is destroyed for all monitors registered
     * to this job, using this method.
     */
    void clearHistory() {
        synchronized (monitors) {
            for (int i = 0, monitorsSize = monitors.size(); i < monitorsSize; i++) {
                AbstractMonitor am = monitors.get(monitors.keyAt(i));
                am.clearHistory();
            }
        }
    }

    /**
     * {@code get}s an {@link AbstractMonitor} that has been registered to the specified job with
     * the key passed as a parameter.
     *
     * @param key The key with which the {@link AbstractMonitor} is associated with.
     * @return If the key is assigned to a monitor, that monitor is {@code return}ed, otherwise
     * {@code null}.
     */
    public AbstractMonitor getMonitor(int key) {
        return monitors.get(key);
    }

    /**
     * {@code get} the current status of this job.
     *
     * @return {@code true} if this job is running, {@code false} otherwise.
     */
    boolean isRunning() {
        return running;
    }

    /**
     * Pauses the job. This has the effect of suspending the thread using
     * {@code pauseLock.wait()}.
     */
    public void pause() {
        // Lock the pauseLock and set paused to true
        synchronized (pauseLock) {
            // Takes effect at the top of the next loop iteration. A pass and its wait that are
            // already under way finish first.
            paused = true;
        }
    }

    /**
     * Resume the paused thread. This has the effect of resuming the thread using
     * {@code pauseLock.notify()}.
     */
    public void resume() {
        // Lock the pauseLock, set paused to false and resume the thread
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notify();
        }
    }

    /**
     * Sets the interval between updates for this job, in milliseconds.
     *
     * @param intervalMs The interval between updates for this job, in milliseconds.
     */
    void setInterval(int intervalMs) {
        this.intervalMs = intervalMs;
        // Waking the thread ends the current wait, so the new interval applies from the next pass
        // rather than after the old wait.
        wakeUp();
    }

    /**
     * Set the thread priority for this monitoring job.
     *
     * @param priority The priority of the thread associated with this {@link MonitorJob}. It
     *                 takes the values specified in {@link android.os.Process}.
     */
    public void setThreadPriority(int priority) {
        this.threadPriority = priority;
    }

    /**
     * Start the thread for this {@link MonitorJob}. Calling this method has the effect of
     * starting the {@link #jobRunnable} inside the {@link #thread} created.
     */
    void start() {
        // Calling start() again while a thread exists does nothing.
        if (thread == null) {
            running = true;
            thread = new Thread(jobRunnable);
            thread.setName("SSM-MonitorJob-" + name + "-" + thread.getId());
            thread.start();
        }
    }

}

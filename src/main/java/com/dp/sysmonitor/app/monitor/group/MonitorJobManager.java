package com.dp.sysmonitor.app.monitor.group;

import android.util.SparseArray;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class manages the {@link MonitorJob}s of <b>SysMonitor</b>. It creates, starts, pauses,
 * resumes and stops the jobs and sets their run intervals.
 */
public class MonitorJobManager {

    /**
     * Keyed by the job keys that jobNameForKey() accepts: 1, 2 and 3.
     */
    private SparseArray<MonitorJob> jobs;
    private ExecutorService executor;

    public MonitorJobManager() {
        jobs = new SparseArray<>();
        // Threads from this pool get the SSM-TempMonitorJob- prefix, which differs from the
        // SSM-MonitorJob- prefix that MonitorJob gives its own threads.
        executor = Executors.newCachedThreadPool(new JobThreadFactory());
    }

    /**
     * Assigns a string name to the {@link MonitorJob}s based on the key.
     *
     * @param key The key that needs to be associated with a {@link MonitorJob} name.
     * @return A string that represents the name of the {@link MonitorJob} associated with it.
     */
    private String jobNameForKey(int key) {
        switch (key) {
            case 1:
                return "Main";
            case 2:
                return "Processes";
            case 3:
                return "RunningServices";
            default:
                // This throw aborts createJobs(). Jobs for keys earlier in the same call stay
                // created.
                throw new IllegalStateException("Invalid monitor job key");
        }
    }

    /**
     * Creates a job for each of the keys that has none yet. A call to {@link #startJob(int)}
     * starts the corresponding {@link MonitorJob}.
     *
     * @param keys The keys of the jobs to create.
     */
    public void createJobs(int... keys) {
        for (int key : keys) {
            MonitorJob job;
            // Create the job only if there is none for this key yet
            if (jobs.get(key) == null) {
                job = new MonitorJob(executor, jobNameForKey(key));
                jobs.put(key, job);
            }
        }
    }

    /**
     * Add a {@link AbstractMonitor} to a job using the specified key. If the key is invalid,
     * the monitor will simply not be added to the job.
     *
     * @param key     The key of the job the monitor is added to.
     * @param monitor A reference to the {@link AbstractMonitor} to be added to the job.
     */
    public void addMonitor(int key, AbstractMonitor monitor) {
        MonitorJob job = jobs.get(key);
        // A monitor passed with an unknown key is dropped without notice.
        if (job != null) {
            job.addMonitor(monitor);
        }
    }

    /**
     * Pauses all jobs, clears the historical data of their monitors and resumes the jobs.
     */
    public void clearHistory() {
        // Jobs keep running afterwards; only monitor history is cleared. MonitorJob.clearHistory()
        // takes each job's monitors lock, so history is never cleared in the middle of an update
        // pass.
        pauseAll();
        for (int i = 0, jobsSize = jobs.size(); i < jobsSize; i++) {
            jobs.valueAt(i).clearHistory();
        }
        resumeAll();
    }

    /**
     * Using a key, retrieve a reference to a {@link MonitorJob} the manager controls.
     *
     * @param key The key to use to retrieve a {@link MonitorJob}.
     * @return The {@link MonitorJob} if one is associated with the key, {@code null} otherwise.
     */
    public MonitorJob getJob(int key) {
        return jobs.get(key);
    }

    /**
     * Query the status of a {@link MonitorJob}.
     *
     * @param key The key to use to retrieve a {@link MonitorJob}.
     * @return {@code true} if the job associated with the key is running, {@code false}
     * otherwise.
     */
    public boolean isJobRunning(int key) {
        MonitorJob job = jobs.get(key);
        // An unknown key reports false rather than throwing.
        return job != null && job.isRunning();
    }

    /**
     * Pause all jobs that this manager controls.
     */
    public void pauseAll() {
        for (int i = 0, jobsSize = jobs.size(); i < jobsSize; i++) {
            jobs.valueAt(i).pause();
        }
    }

    /**
     * Resume all jobs that this manager controls.
     */
    public void resumeAll() {
        for (int i = 0, jobsSize = jobs.size(); i < jobsSize; i++) {
            jobs.valueAt(i).resume();
        }
    }

    /**
     * Set the run interval of a {@link MonitorJob}.
     *
     * @param key The key to associate with a {@link MonitorJob}.
     * @param intervalMs The run interval, in milliseconds, to be associated with the job.
     */
    public void setJobInterval(int key, int intervalMs) {
        MonitorJob job = jobs.get(key);
        if (job != null) {
            job.setInterval(intervalMs);
        }
    }

    /**
     * Stop all jobs and shut down the executor service.
     */
    public void shutdown() {
        // Stop all jobs so they don't linger on shutdown
        for (int i = 0, jobsSize = jobs.size(); i < jobsSize; i++) {
            // Each stop() may block up to 5 s while joining its thread, so with three jobs
            // shutdown can take up to 15 s.
            jobs.valueAt(i).stop();
        }
        // After clearing, createJobs() can build fresh jobs for the same keys.
        jobs.clear();
        executor.shutdown();
        executor.shutdownNow();
    }

    /**
     * Start a specific job.
     *
     * @param key The key of a specific job to start.
     */
    public void startJob(int key) {
        MonitorJob job = jobs.get(key);
        if (job != null) {
            // An unknown key is ignored, and a job already started is left as it is.
            job.start();
        }
    }

    /**
     * A helper class used to set the name of the threads created by the executor.
     */
    private static class JobThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable);
            t.setName("SSM-TempMonitorJob-" + t.getId());
            return t;
        }
    }
}

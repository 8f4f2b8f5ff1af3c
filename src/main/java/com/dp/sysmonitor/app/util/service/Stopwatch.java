package com.dp.sysmonitor.app.util.service;

// Stopwatch is able to stop and continuing during 'start' and 'stop' events.
public class Stopwatch {
    private float elapsed;
    private long startTime;
    private long endTime;

    public Stopwatch() {
        reset();
    }

    // Cumulative elapsed time in milliseconds
    public float getElapsed() {
        return elapsed;
    }

    // Time in milliseconds between the last two 'start' and 'stop' calls
    public float getDurationMillis() {
        // Divides nanoseconds by 1,000,000 to get milliseconds. Example: 2,500,000 ns gives 2.5
        // ms.
        return (endTime - startTime) / 1000_000f;
    }

    public void reset() {
        startTime = endTime = 0;
        elapsed = 0f;
    }

    public void start() {
        startTime = System.nanoTime();
    }

    public void stop() {
        endTime = System.nanoTime();
        // Each stop adds the last span. Calling stop twice without start measures again from the
        // same startTime and adds that too.
        elapsed += getDurationMillis();
    }
}

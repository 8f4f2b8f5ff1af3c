package com.dp.sysmonitor.app.monitor.store;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.List;

/**
 * This is the interface for an object which stores information gathered by
 * monitors in {@link MonitorSnapshot} objects.
 */
public interface RecordStore {

    /**
     * {@code return}s a list of the most recent {@link MonitorSnapshot} objects.
     *
     * @return The list of most recent {@link MonitorSnapshot} objects.
     */
    List<MonitorSnapshot> getLatest();

    /**
     * Deletes historical data if implementation keeps it.
     */
    void clear();

    /**
     * {@code return}s a list of all the stored {@link MonitorSnapshot}s.
     *
     * @return A list of all the stored {@link MonitorSnapshot}s.
     */
    List<MonitorSnapshot> getAll();

    /**
     * Closes the underlying resources.
     */
    void close();

    /**
     * {@code return}s the number of {@link MonitorSnapshot}s stored by the RecordStore.
     *
     * @return The number of {@link MonitorSnapshot}s stored by the RecordStore.
     */
    int size();

    /**
     * Trims the stored {@link MonitorSnapshot}s. Does nothing if there are no records.
     */
    void trim();

    /**
     * Adds an {@link MonitorSnapshot} to the store.
     *
     * @param record The {@link MonitorSnapshot} to add.
     */
    void add(MonitorSnapshot record);

    /**
     * {@code return}s whether the store is empty.
     *
     * @return Whether the store is empty.
     */
    boolean isEmpty();

}

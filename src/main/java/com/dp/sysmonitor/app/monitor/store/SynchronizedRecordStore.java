package com.dp.sysmonitor.app.monitor.store;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a thread-safe {@link RecordStore} wrapper. It uses a {@link ReadWriteLock} to synchronize
 * access to its delegate.
 */
public class SynchronizedRecordStore implements RecordStore {

    // The actual implementation used to store the data.
    private RecordStore delegate;

    // Read and write locks of a fair ReentrantReadWriteLock.
    private Lock readLock, writeLock;

    /**
     * Creates a new {@link SynchronizedRecordStore} with the passed {@link RecordStore} delegate,
     * which will be used to actually store the snapshots.
     *
     * @param delegate the delegate to use.
     */
    public SynchronizedRecordStore(RecordStore delegate) {
        this.delegate = delegate;
        // Fair mode serves a waiting writer before readers that arrive later. A steady stream of
        // getAll() or size() calls therefore cannot hold off add() indefinitely.
        ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    @Override
    public List<MonitorSnapshot> getLatest() {
        // Read methods may run at the same time as each other, so the delegate's read methods must
        // not change its state.
        readLock.lock();
        try {
            // Only the delegate call is locked, and the returned list is used after unlock. This
            // holds for RecordList because it builds a new list on each call.
            return delegate.getLatest();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void clear() {
        writeLock.lock();
        try {
            delegate.clear();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public List<MonitorSnapshot> getAll() {
        readLock.lock();
        try {
            return delegate.getAll();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void close() {
        writeLock.lock();
        try {
            delegate.close();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int size() {
        readLock.lock();
        try {
            // Each call takes the lock on its own, so size() followed by getAll() may see
            // different counts if an add() runs in between.
            return delegate.size();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void trim() {
        writeLock.lock();
        try {
            delegate.trim();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void add(MonitorSnapshot record) {
        writeLock.lock();
        try {
            delegate.add(record);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        readLock.lock();
        try {
            return delegate.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

}

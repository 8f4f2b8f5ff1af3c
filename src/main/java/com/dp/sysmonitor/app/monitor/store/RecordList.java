package com.dp.sysmonitor.app.monitor.store;

import androidx.collection.CircularArray;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * An internal list of {@link MonitorSnapshot} objects. For further info, see {@link RecordStore}.
 */
public class RecordList implements RecordStore {

    private CircularArray<MonitorSnapshot> records;

    public RecordList() {
        records = new CircularArray<>();
    }

    /**
     * {@code return}s a list containing the latest {@link MonitorSnapshot} record, or an empty
     * list if there is none.
     *
     * @return A list containing the latest {@link MonitorSnapshot} record, if any.
     */
    @Override
    public List<MonitorSnapshot> getLatest() {
        // Always a new list holding at most one element.
        List<MonitorSnapshot> ret = new ArrayList<>();
        if (!records.isEmpty()) {
            ret.add(records.getLast());
        }
        return ret;
    }

    @Override
    public void clear() {
        // clear() and close() make the same call, so the two behave alike.
        records.clear();
    }

    @Override
    public List<MonitorSnapshot> getAll() {
        int size = records.size();
        // The list is sized from a single size read. It is a new list, but the snapshots in it are
        // shared with the store.
        List<MonitorSnapshot> ret = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ret.add(records.get(i));
        }
        return ret;
    }

    @Override
    public void close() {
        records.clear();
    }

    @Override
    public int size() {
        return records.size();
    }

    @Override
    public void trim() {
        // Guarded by the same check that isEmpty() reports, so trimming an empty list does
        // nothing, as RecordStore requires.
        if (!records.isEmpty()) {
            records.popFirst();
        }
    }

    @Override
    public void add(MonitorSnapshot record) {
        records.addLast(record);
    }

    @Override
    public boolean isEmpty() {
        return records.isEmpty();
    }

}

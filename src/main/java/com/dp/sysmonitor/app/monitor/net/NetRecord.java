/*
 * Holds one reading of network traffic as six SizeValue fields: send and receive speeds, their
 * peaks and their totals. NetMonitor, in the same package, writes the package-private fields
 * directly on its one live record and hands out copy() results as snapshots.
 */
package com.dp.sysmonitor.app.monitor.net;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class NetRecord extends MonitorSnapshot {

    SizeValue txSpeed;
    SizeValue rxSpeed;
    SizeValue peakTxSpeed;
    SizeValue peakRxSpeed;
    SizeValue totalTx;
    SizeValue totalRx;

    NetRecord() {
        txSpeed = new SizeValue();
        rxSpeed = new SizeValue();
        peakTxSpeed = new SizeValue();
        peakRxSpeed = new SizeValue();
        totalTx = new SizeValue();
        totalRx = new SizeValue();
    }

    /**
     * The cast is unchecked, so a caller that asks for a type NetRecord cannot fill fails with a
     * ClassCastException at its own call site.
     */
    public <T extends MonitorSnapshot> T copy() {
        return (T) new NetRecord(this);
    }

    /**
     * Each getter returns the field itself rather than a copy.
     */
    public ValueWithUnit getTotalRx() {
        return totalRx;
    }

    public ValueWithUnit getRxSpeed() {
        return rxSpeed;
    }

    public ValueWithUnit getPeakRx() {
        return peakRxSpeed;
    }

    public ValueWithUnit getTotalTx() {
        return totalTx;
    }

    public ValueWithUnit getTxSpeed() {
        return txSpeed;
    }

    public ValueWithUnit getPeakTx() {
        return peakTxSpeed;
    }

    /**
     * Passes n to the base constructor, then runs each of the six values through its own copy().
     */
    private NetRecord(NetRecord n) {
        super(n);
        txSpeed = n.txSpeed.copy();
        rxSpeed = n.rxSpeed.copy();
        peakTxSpeed = n.peakTxSpeed.copy();
        peakRxSpeed = n.peakRxSpeed.copy();
        totalTx = n.totalTx.copy();
        totalRx = n.totalRx.copy();
    }

}

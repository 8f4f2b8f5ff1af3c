/*
 * Holds one disk I/O reading for a primary block device and an optional secondary one: read and
 * write utilization as floats plus read and write speeds as size values. DiskIoMonitor writes the
 * package-visible fields in place. copy() builds a new instance through the private constructor,
 * calling copy() on each non-null speed. When no secondary device was detected, the secondary
 * utilizations are -1 and the secondary speeds are null, and the getters return them unchanged.
 */
package com.dp.sysmonitor.app.diskio;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class DiskIoData extends MonitorSnapshot {
    // Primary disk
    float readUtil;
    float writeUtil;
    SizeValue readSpeed;
    SizeValue writeSpeed;

    // Secondary disk
    float secondaryReadUtil;
    float secondaryWriteUtil;
    SizeValue secondaryReadSpeed;
    SizeValue secondaryWriteSpeed;

    /**
     * Calling DiskIoMonitor.hasSecondaryDevice() forces that class's static device detection to
     * run if it has not already, so this constructor and the monitor agree on whether secondary
     * fields exist.
     */
    DiskIoData() {
        readUtil = 0;
        writeUtil = 0;
        readSpeed = new SizeValue();
        writeSpeed = new SizeValue();

        if (DiskIoMonitor.hasSecondaryDevice()) {
            secondaryReadUtil = 0;
            secondaryWriteUtil = 0;
            secondaryReadSpeed = new SizeValue();
            secondaryWriteSpeed = new SizeValue();
        } else {
            // -1 lies outside the 0..1 range the monitor clamps real utilizations to, so readers
            // can tell an absent device from an idle one.
            secondaryReadUtil = -1;
            secondaryWriteUtil = -1;
            secondaryReadSpeed = null;
            secondaryWriteSpeed = null;
        }
    }

    /**
     * Used only by copy(); the primary speeds are assumed non-null, which the package constructor
     * guarantees.
     */
    private DiskIoData(DiskIoData other) {
        super(other);
        readUtil = other.readUtil;
        writeUtil = other.writeUtil;
        readSpeed = (SizeValue) other.readSpeed.copy();
        writeSpeed = (SizeValue) other.writeSpeed.copy();

        secondaryReadUtil = other.secondaryReadUtil;
        secondaryWriteUtil = other.secondaryWriteUtil;
        // The null checks mirror the no-secondary-device case set up in the package constructor.
        secondaryReadSpeed = other.secondaryReadSpeed == null ? null :
                (SizeValue) other.secondaryReadSpeed.copy();
        secondaryWriteSpeed = other.secondaryWriteSpeed == null ? null :
                (SizeValue) other.secondaryWriteSpeed.copy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends MonitorSnapshot> T copy() {
        return (T) new DiskIoData(this);
    }

    public ValueWithUnit getSecondaryReadSpeed() {
        return secondaryReadSpeed;
    }

    public ValueWithUnit getReadSpeed() {
        return readSpeed;
    }

    public float getSecondaryReadUtil() {
        return secondaryReadUtil;
    }

    public float getReadUtil() {
        return readUtil;
    }

    public ValueWithUnit getSecondaryWriteSpeed() {
        return secondaryWriteSpeed;
    }

    public ValueWithUnit getWriteSpeed() {
        return writeSpeed;
    }

    public float getSecondaryWriteUtil() {
        return secondaryWriteUtil;
    }

    public float getWriteUtil() {
        return writeUtil;
    }
}

/*
 * Stores a raw measurement together with a scaled copy and a unit prefix, and rescales them
 * whenever the value is set. Subclasses provide the base and the printed suffix, while this class
 * handles scaling, formatting, equality and Parcel transport. Comparisons work on the raw value,
 * so values shown in different prefixes still order correctly.
 */
package com.dp.sysmonitor.app.util.valuewithunit;

import android.os.Parcel;
import android.os.Parcelable;

import com.dp.sysmonitor.app.util.service.AndroidUtils;

import java.text.DecimalFormat;
import java.util.Comparator;

public abstract class ValueWithUnit implements Parcelable, Comparator<ValueWithUnit> {

    /**
     * Each prefix step divides by this amount: 1000 for FrequencyValue, 1024 for SizeValue.
     */
    private double unitBase;
    private double originalValue;
    private String unit;
    private double value;

    private final static String[] UNITS = new String[] {"K", "M", "G", "T"};
    /**
     * Prints at most two decimals and drops trailing zeros, so 1.50 prints as "1.5".
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat("#.##");

    protected ValueWithUnit(double unitBase) {
        this.unitBase = unitBase;
        reset();
    }

    protected ValueWithUnit(double value, double unitBase) {
        this.value = value;
        this.originalValue = value;
        this.unitBase = unitBase;
        scaleToUnit();
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two methods must change
     * together.
     */
    protected ValueWithUnit(Parcel source) {
        unitBase = source.readDouble();
        originalValue = source.readDouble();
        value = source.readDouble();
        unit = source.readString();
    }

    protected ValueWithUnit(ValueWithUnit copyValue) {
        unitBase = copyValue.unitBase;
        originalValue = copyValue.originalValue;
        value = copyValue.value;
        unit = copyValue.unit;
    }

    /**
     * Divides while the quotient is at least 1, for at most four steps. With base 1024,
     * 3,221,225,472 becomes 3 with unit "G". Values past "T" stay in T, for example 2048 T, and
     * values below the base, including negatives, keep an empty unit.
     */
    private void scaleToUnit() {
        unit = "";
        for (int i = 0, j = UNITS.length; (value / unitBase) >= 1.0D && i < j; i++) {
            value /= unitBase;
            unit = UNITS[i];
        }
    }

    @Override
    public int compare(ValueWithUnit val1, ValueWithUnit val2) {
        return Double.compare(val1.originalValue, val2.originalValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Values of different subclasses are never equal, even when all their numbers match.
        if (o == null || getClass() != o.getClass()) return false;
        ValueWithUnit that = (ValueWithUnit) o;
        return Double.compare(that.unitBase, unitBase) == 0 &&
                Double.compare(that.originalValue, originalValue) == 0 &&
                Double.compare(that.value, value) == 0 &&
                AndroidUtils.equalsSafe(unit, that.unit);
    }

    public double getOriginalValue() {
        return originalValue;
    }

    public void reset() {
        originalValue = value = 0;
        unit = "";
    }

    @Override
    public int hashCode() {
        return AndroidUtils.hashAll(unitBase, originalValue, value, unit);
    }

    public void setValue(double value) {
        originalValue = this.value = value;
        scaleToUnit();
    }

    public String getUnit() {
        return unit;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // An original value of exactly -1 prints "..." instead of a number.
        if (originalValue == -1) {
            return "...";
        }
        return decimalFormat.format(value) + " " + unit + getSuffix();
    }

    protected abstract String getSuffix();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(unitBase);
        dest.writeDouble(originalValue);
        dest.writeDouble(value);
        dest.writeString(unit);
    }

    public abstract <T extends ValueWithUnit> T copy();
}

/*
 * Byte-size quantity that ValueWithUnit scales by powers of 1024, so 1536 is held as 1.5 with unit
 * "K" and prints as "1.5 KB". CREATOR restores instances from a Parcel through the private
 * constructor, and copy returns a new SizeValue with every field of the source.
 */
package com.dp.sysmonitor.app.util.valuewithunit;

import android.os.Parcel;
import android.os.Parcelable;

public class SizeValue extends ValueWithUnit {

    public final static Parcelable.Creator<ValueWithUnit> CREATOR = new Parcelable.Creator<ValueWithUnit>() {

        @Override
        public SizeValue createFromParcel(Parcel in) {
            return new SizeValue(in);
        }

        @Override
        public SizeValue[] newArray(int size) {
            return new SizeValue[size];
        }
    };

    /**
     * Starts at zero with an empty unit through the base class reset.
     */
    public SizeValue() {
        super(1024);
    }

    public SizeValue(double value) {
        super(value, 1024);
    }

    public SizeValue(SizeValue copyValue) {
        super(copyValue);
    }

    private SizeValue(Parcel in) {
        super(in);
    }

    @Override
    protected String getSuffix() {
        return "B";
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ValueWithUnit> T copy() {
        return (T)new SizeValue(this);
    }
}

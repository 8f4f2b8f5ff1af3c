/*
 * Frequency quantity in hertz that ValueWithUnit scales by powers of 1000, so 2,500,000 is held as
 * 2.5 with unit "M" and prints as "2.5 MHz". CREATOR rebuilds instances from a Parcel through the
 * private constructor, and copy returns a new FrequencyValue carrying every field of the source.
 */
package com.dp.sysmonitor.app.util.valuewithunit;

import android.os.Parcel;
import android.os.Parcelable;

public class FrequencyValue extends ValueWithUnit {

    public final static Parcelable.Creator<ValueWithUnit> CREATOR = new Parcelable.Creator<ValueWithUnit>() {

        @Override
        public FrequencyValue createFromParcel(Parcel in) {
            return new FrequencyValue(in);
        }

        @Override
        public FrequencyValue[] newArray(int size) {
            return new FrequencyValue[size];
        }
    };

    /**
     * Starts at zero with an empty unit through the base class reset.
     */
    public FrequencyValue() {
        super(1000);
    }

    public FrequencyValue(double value) {
        super(value, 1000);
    }

    public FrequencyValue(FrequencyValue copyValue) {
        super(copyValue);
    }

    private FrequencyValue(Parcel in) {
        super(in);
    }

    @Override
    protected String getSuffix() {
        return "Hz";
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ValueWithUnit> T copy() {
        return (T)new FrequencyValue(this);
    }
}

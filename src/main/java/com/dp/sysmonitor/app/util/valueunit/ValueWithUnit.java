/*
 * Holds a display value, a separate base value and a unit string, and can be sent through an
 * Android Parcel. Ordering, equality and hashing use only the base value, so two objects showing
 * different numbers or units can still compare as equal. toString prints the display value rounded
 * to two decimals followed by the unit, except when the base is -1.
 */
package com.dp.sysmonitor.app.util.valueunit;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * A value with unit.
 */
public class ValueWithUnit implements Parcelable, Comparator<ValueWithUnit> {
	private double value;
	private double baseValue;
	private String unit;

	/**
	 * Prints at most two decimals without trailing zeros: 3.14159 becomes "3.14" and 2.0 becomes
	 * "2".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

	@Override
	public int compare(ValueWithUnit lhs, ValueWithUnit rhs) {
		return compareByBase(lhs, rhs);
	}
	
	public static final Parcelable.Creator<ValueWithUnit> CREATOR
	= new Parcelable.Creator<ValueWithUnit>() {
		public ValueWithUnit createFromParcel(Parcel in) {
			return new ValueWithUnit(in);
		}

		public ValueWithUnit[] newArray(int size) {
			return new ValueWithUnit[size];
		}
	};

	public ValueWithUnit() {
		reset();
	}

	public ValueWithUnit(double value) {
		// The unit stays null here, while the no-argument constructor sets it to an empty string.
		this.value = this.baseValue = value;
	}

	private ValueWithUnit(Parcel in) {
		// The read order must match writeToParcel (base, value, unit), or the fields come back
		// swapped.
		baseValue = in.readDouble();
		value = in.readDouble();
		unit = in.readString();
	}

	private ValueWithUnit(ValueWithUnit other) {
		this.baseValue = other.baseValue;
		this.value = other.value;
		this.unit = other.unit;
	}

	public ValueWithUnit copy() {
		return new ValueWithUnit(this);
	}

	/**
	 * Returns value.
	 */
	public double getValue() {
		return value;
	}

	public void setValue(double newValue) {
		value = newValue;
	}

	public String getUnit() {
		return unit;
	}

	void setUnit(String newUnit) {
		unit = newUnit;
	}

	public int compareByBase(ValueWithUnit lhs, ValueWithUnit rhs) {
		return Double.compare(lhs.baseValue, rhs.baseValue);
	}

	@Override
	public boolean equals(Object o) {
		//equality is decided by the base value only
		if (null == o || !(o instanceof ValueWithUnit)) return false;
		else {
			return baseValue == ((ValueWithUnit)o).baseValue;
		}
	}

	@Override
	public int hashCode() {
		// Only baseValue, as in equals.
		return Double.valueOf(baseValue).hashCode();
	}

	public String toString() {
		// A base of exactly -1 prints "..." whatever the value and unit hold.
		if (baseValue == -1) {
			return "...";
		}
		return decimalFormat.format(value) + ' ' + unit;
	}

	public void setValueAndBase(double newValue) {
		this.value = this.baseValue = newValue;
	}

	public double getBaseValue() { return baseValue; }

	public void setBaseValue(double newValue) {
		baseValue = newValue;
	}

	public void reset() {
		value = 0;
		unit = "";
		baseValue = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the one the Parcel constructor reads back.
		dest.writeDouble(baseValue);
		dest.writeDouble(value);
		dest.writeString(unit);
	}
}

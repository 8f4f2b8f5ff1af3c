/*
 * One package's entry from the process statistics: package name, an app label set by the monitor
 * and empty until then, memory held as a SizeValue set from bytes, and the TOTAL percentage, which
 * is -1 when it could not be parsed.
 */
package com.dp.sysmonitor.app.monitor.dumpsys;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

/**
 * One process entry; the label is the app label resolved by the monitor.
 */
public class ProcessStat extends MonitorSnapshot {

  private String label;
  private String name;
  private ValueWithUnit memory;
  private float percent;

  ProcessStat(String name) {
    this.name = name;
    this.label = "";
    this.memory = new SizeValue();
    this.percent = 0;
  }

  public <T extends MonitorSnapshot> T copy() {
    return (T) new ProcessStat(this);
  }

  public String getLabel() {
    return label;
  }

  public ValueWithUnit getMemory() {
    return memory;
  }

  public String getName() {
    return name;
  }

  public float getPercent() {
    return percent;
  }

  void setLabel(String label) {
    this.label = label;
  }

  void setMemory(double memBytes) {
    // Stores bytes into the existing value object; -1 marks a size that could not be read.
    memory.setValue(memBytes);
  }

  void setPercent(float percent) {
    this.percent = percent;
  }

  private ProcessStat(ProcessStat other) {
    this.label = other.label;
    this.name = other.name;
    // Calls copy() on the memory value instead of sharing the reference with the source.
    this.memory = other.memory.copy();
    this.percent = other.percent;
  }

}

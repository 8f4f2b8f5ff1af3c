/*
 * List of process entries that the monitor refills in place through the package-private items
 * field; copy() builds a new list holding a copy() of each entry.
 */
package com.dp.sysmonitor.app.monitor.dumpsys;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ProcessStatList extends MonitorSnapshot {

  List<ProcessStat> items = new ArrayList<>();

  ProcessStatList() {}

  public <T extends MonitorSnapshot> T copy() {
    return (T) new ProcessStatList(this);
  }

  public List<ProcessStat> getItems() {
    return items;
  }

  private ProcessStatList(ProcessStatList other) {
    this();

    int n = other.items.size();
    for (int i=0; i < n; ++i) {
      items.add(other.items.get(i).copy());
    }
  }
}

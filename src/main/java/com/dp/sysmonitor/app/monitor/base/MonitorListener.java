package com.dp.sysmonitor.app.monitor.base;

/** Asynchronous listener interface to listen to reading changes from any monitor module. */
public interface MonitorListener {

  /**
   * Called from update() while the monitor holds its listener lock.
   */
  void onUpdate(MonitorSnapshot snapshot);
}

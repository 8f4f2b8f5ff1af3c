package com.dp.sysmonitor.app.monitor.base;

/** A snapshot data object for a monitor reading at a particular time. */
public abstract class MonitorSnapshot {

  private long timestamp;

  protected MonitorSnapshot() {
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Keeps the source's timestamp instead of taking the current time.
   */
  protected MonitorSnapshot(MonitorSnapshot other) {
    this.timestamp = other.timestamp;
  }

  /** A copy that later changes to this snapshot do not reach. */
  public abstract <T extends MonitorSnapshot> T copy();
}

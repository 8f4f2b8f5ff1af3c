/*
 * Base lifecycle for a periodically sampled monitor: start() runs initialize(), each update() asks
 * the subclass to collect(), and on success builds a snapshot, passes it to every listener and
 * appends it to a size-capped history store. update() also measures the gap since its previous
 * call for subclasses to read. stop() drops listeners, calls release() and may clear history,
 * while close() drops the context and closes and discards the history store.
 */
package com.dp.sysmonitor.app.monitor.base;

import android.content.Context;

import com.dp.sysmonitor.app.monitor.group.MonitorJob;
import com.dp.sysmonitor.app.monitor.store.RecordList;
import com.dp.sysmonitor.app.monitor.store.RecordStore;
import com.dp.sysmonitor.app.monitor.store.SynchronizedRecordStore;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.Stopwatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the base class of all monitor modules, CPU, Memory, Network etc.
 */
public abstract class AbstractMonitor {

  /**
   * Context to be used for any operation that requires Android context. e.g. broadcasting
   * an intent
   */
  private Context context;

  /**
   * Time interval in milliseconds between two consecutive calls of the #update() method
   */
  private float updateInterval;

  /**
   * Previous update() time from System.nanoTime(), seeded at construction so the first measured
   * gap counts from creation.
   */
  private long lastUpdateNanos;

  /**
   * Flag to indicate whether this is currently paused. If paused, calls on #update()
   * method will return immediately with no action.
   */
  private volatile boolean paused;

  /**
   * Flag to indicate whether it was stopped. If stopped, calls on the #update() method
   * will return immediately with no action.
   */
  private volatile boolean stopped;

  private final Set<MonitorListener> listeners;
  private int monitorId;

  private boolean clearOnStop;

  private Stopwatch timer;

  private boolean enabled;
  /**
   * -1 means no limit; any other value caps the history size after each add.
   */
  private int maxHistory;
  private RecordStore history;

  public AbstractMonitor(Context context, int monitorId) {
    this.context = context;
    this.monitorId = monitorId;

    lastUpdateNanos = System.nanoTime();

    updateInterval = 250;

    maxHistory = -1;
    paused = false;
    stopped = false;

    listeners = new HashSet<>();

    clearOnStop = true;

    timer = new Stopwatch();

    enabled = true;

    history = new SynchronizedRecordStore(new RecordList());
  }

  /** Initializations */
  public abstract void initialize();

  public void setCallback(MonitorJob callback) {
  }

  public abstract <T extends MonitorSnapshot> T createSnapshot();

  /** Clean up. */
  public abstract void release();

  public abstract String getName();

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns whether a new reading is ready; false skips snapshot creation, listener notification
   * and the history append.
   */
  protected abstract boolean collect();

  /**
   * Logs only for monitor ids 0 through 9; any other id logs nothing.
   */
  private void logTiming(String action, float time) {
    switch (monitorId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        Logger.debug("MonitorPerf",
            String.format("%s >> %s: %.2f ms", getName(), action, time));
        break;

      default:
        // do nothing
        break;
    }
  }

  /**
   * With maxHistory 3 and a fourth reading added, trim() runs once to bring the size back to 3;
   * with maxHistory 0 it trims until the store is empty, and the isEmpty() check ends the loop.
   */
  private void addToHistory(MonitorSnapshot reading) {
    if (history == null) {
      return;
    }

    history.add(reading);
    if (maxHistory != -1) {
      while (history.size() > maxHistory && !history.isEmpty()) {
        history.trim();
      }
    }
  }

  public final void update() {
    // A paused or stopped monitor also leaves updateInterval and lastUpdateNanos untouched, so the
    // first interval after resume spans the whole pause.
    if(paused || stopped) return;

    // Milliseconds since the previous call, e.g. 500,000,000 ns elapsed gives 500.0.
    updateInterval = (System.nanoTime() - lastUpdateNanos) / 1e6f;
    lastUpdateNanos = System.nanoTime();

    timer.reset();

    timer.start();
    if (collect()) {
      timer.stop();

      timer.start();
      MonitorSnapshot snapshot = createSnapshot();
      timer.stop();

      timer.start();
      // Listeners run on the calling thread while the set is locked, so addListener and
      // removeListener from other threads wait until notification ends.
      synchronized (listeners) {
        for (MonitorListener listener : listeners) {
          listener.onUpdate(snapshot);
        }
      }
      timer.stop();

      timer.start();
      addToHistory(snapshot);
      timer.stop();
    }

    logTiming("total update time", timer.getElapsed());
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public void addListener(MonitorListener listener) {
    if(listener == null) return;

    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeListener(MonitorListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Clears listeners first, then lets the subclass release its resources, then empties history
   * only if clearOnStop is set, which is true by default.
   */
  public final void stop() {
    synchronized (listeners) {
      listeners.clear();
    }

    release();

    if (clearOnStop && history != null) {
      history.clear();
    }
  }

  public void setMaxHistory(int maxHistory) {
    this.maxHistory = maxHistory;
  }

  public void clearHistory() {
    if (history != null) {
      history.clear();
    }
  }

  public void setHistory(RecordStore history) {
    this.history = history;
  }

  /**
   * After this, getContext() returns null and the history getters return fresh empty lists.
   */
  public final void close() {
    context = null;
    if (history != null) {
      history.close();
      history = null;
    }
  }

  protected Context getContext() {
    return context;
  }

  protected float getUpdateInterval() {
    return updateInterval;
  }

  public final void start() {
    initialize();
  }

  public int getMonitorId() {
    return monitorId;
  }

  public List<MonitorSnapshot> getLatestAsList() {
    return history != null ? history.getLatest() : new ArrayList<MonitorSnapshot>();
  }

  public List<MonitorSnapshot> getAllSnapshots() {
    return history != null ? history.getAll() : new ArrayList<MonitorSnapshot>();
  }

  /**
   * Interval in seconds, never below 1: 250 ms gives 0.25, raised to 1; 3000 ms gives 3.
   */
  protected float getIntervalSeconds() {
    return Math.max(1, getUpdateInterval() / 1000);
  }
}

/*
 * Battery reading holding temperature in degrees Celsius, a 0 to 100 level with -1 for unknown,
 * and health and status text, with derived views for fraction, Fahrenheit and charging state.
 */
package com.dp.sysmonitor.app.monitor.battery;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.NumberUtils;

public class BatteryData extends MonitorSnapshot {

  float temperature;
  int level;
  String health;
  String status;

  BatteryData() {
    this.temperature = 0;
    this.level = -1;
    this.health = "N/A";
    this.status = "N/A";
  }

  public <T extends MonitorSnapshot> T copy() {
    return (T) new BatteryData(this);
  }

  /** Get the battery level as a fraction 0.0 --> 1.0 */
  public float getLevelFraction() {
    // Unknown level -1 reads as 0; 85 gives 0.85.
    return level == -1 ? 0 : (level / 100f);
  }

  public String getHealth() {
    return health;
  }

  public float getTemperature() {
    return temperature;
  }

  public float getDisplayTemperature() {
    return (float) NumberUtils.celsiusToFahrenheit(temperature);
  }

  public boolean isCharging() {
    // Case-insensitive, so a sysfs Charging line and the intent-mapped Charging label both match.
    return status.equalsIgnoreCase("charging");
  }

  public boolean isFull() {
    return status.equalsIgnoreCase("full");
  }

  private BatteryData(BatteryData other) {
    super(other);

    temperature = other.temperature;
    level = other.level;
    health = other.health;
    status = other.status;
  }
}

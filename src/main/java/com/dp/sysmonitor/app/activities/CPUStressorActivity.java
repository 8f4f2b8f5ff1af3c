/*
 * Empty activity that takes all of its behaviour from BaseSettingsActivity unchanged.
 */
package com.dp.sysmonitor.app.activities;

public class CPUStressorActivity extends BaseSettingsActivity {

}

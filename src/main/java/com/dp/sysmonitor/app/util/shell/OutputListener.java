/*
 * Callback pair that receives one line at a time from standard output or standard error.
 */
package com.dp.sysmonitor.app.util.shell;

public interface OutputListener {
	public void onStdOut(String line);

	public void onStdErr(String line);
}

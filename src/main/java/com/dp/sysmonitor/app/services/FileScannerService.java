/*
 * Refreshes the shared FileNodeManager on the IntentService worker thread, one queued intent at a
 * time. Each run lowers the thread to background priority, pauses and refreshes the manager, then
 * sends BROADCAST_ACTION through LocalBroadcastManager, so only receivers in this process are told
 * it finished.
 */
package com.dp.sysmonitor.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.sysmonitor.app.filemanager.FileNodeManager;

public class FileScannerService extends IntentService {

	public static final String CLASS_NAME =
			FileScannerService.class.getCanonicalName();

	public static final String BROADCAST_ACTION = CLASS_NAME
			+ "_broadcast_action";

	public FileScannerService() {
		super(CLASS_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		FileNodeManager manager = FileNodeManager.getInstance();
		manager.pause();
		manager.refresh();

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION));
	}
}

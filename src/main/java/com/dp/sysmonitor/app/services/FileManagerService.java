/*
 * Runs one copy, move or delete job over a list of FileNode entries on a background thread, while
 * a foreground notification shows progress. A client starts the service with an intent carrying
 * the nodes, an op code (1 copy, 2 move, 3 delete) and, except for delete, a destination.
 * onStartCommand stores these once and shows the progress notification; a bound client then sets a
 * listener and calls startOperation. That submits the matching FileOpTask subclass to a
 * single-thread executor, which runs collectFiles for each node and sorts the returned nodes by
 * path. It hands them to the listener on the main thread, and the listener's return value decides
 * whether the service stops itself.
 */
package com.dp.sysmonitor.app.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.filemanager.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileManagerService extends PreferenceService {

	public static final String CLASS_NAME =
			FileManagerService.class.getCanonicalName();

	/**
	 * Intent extra keys read by onStartCommand; the node list must be non-empty, since index 0 is
	 * read without a check both there and in every task.
	 */
	public static final String EXTRA_FILE_NODES = CLASS_NAME
			+ "_key_file_node";

	public static final String EXTRA_FILE_OP = CLASS_NAME
			+ "_key_file_op";

	public static final String EXTRA_FILE_DEST = CLASS_NAME + "_file_dest";

	/**
	 * Returned from onBind so that bound clients in the same process can call setListener and
	 * startOperation directly.
	 */
	private final LocalBinder binder = new LocalBinder();
	private ExecutorService executor;
	private OperationListener listener;
	private NotificationManager notificationManager;
	/**
	 * Job state, written once by onStartCommand and read by the worker thread and both
	 * notification builders; op stays 0 until that call.
	 */
	private ArrayList<FileNode> fileNodes;
	private String destPath;
	private int op;
	/**
	 * started guards onStartCommand and taskStarted guards startOperation, so one service instance
	 * reads one intent and runs at most one task.
	 */
	private boolean taskStarted;
	private boolean started;

	/**
	 * Builds the notification shown when the job ends. Tapping it opens FileManagerActivity at the
	 * external root when the first source path contains the external storage path, otherwise at
	 * the internal root, with the current folder set to the first node's parent. A failure uses
	 * the delete colour and a success uses the file manager colour.
	 */
	private Notification buildResultNotification(String nodeName,
			boolean success) {
		int color;

		Intent notificationIntent =
				new Intent(getApplicationContext(), FileManagerActivity.class);

		if (StoragePaths.hasExternalStorage()
				&& fileNodes.get(0).getPath()
				.contains(StoragePaths.getExternalPath())) {

			notificationIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getExternalPath());
		} else {
			notificationIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getInternalPath());
		}

		notificationIntent.putExtra(FileManagerActivity.EXTRA_CURRENT_PATH,
				getParentPath(fileNodes.get(0).getPath()));



		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent that the progress
		// notification uses and replaces its extras, so both notifications open the folder that
		// was built last.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		color = R.color.notification_delete_bg;

		if (success) {
			color = R.color.notification_filemanager_bg;
		}

		String progressOp;
		String completedOp;

		// Op codes map to verb pairs: 1 copy, 2 move, 3 delete; any other value throws.
		switch (op) {
		case 1:
			progressOp = getString(R.string.copying);
			completedOp = getString(R.string.copied);
			break;
		case 2:
			progressOp = getString(R.string.moving);
			completedOp = getString(R.string.moved);
			break;
		case 3:
			progressOp = getString(R.string.deleting);
			completedOp = getString(R.string.deleted);
			break;
		default:
			throw new IllegalStateException("Invalid op: " + op);
		}

		String ticker;
		if (success) {
			ticker = getString(R.string.file_op_success_msg, progressOp);
		} else {
			ticker = getString(R.string.file_op_fail_msg, progressOp);
		}

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "ssm_channel_2");

		notificationBuilder.setSmallIcon(R.drawable.ic_notify_status);
		notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), color));
		notificationBuilder.setContentTitle(ticker);
		notificationBuilder.setTicker(ticker);

		// On success the text is the past-tense verb plus the joined names, e.g. "copied
		// a.txt,b.txt"; on failure only the app name is shown.
		if (success) {
			completedOp += " " + nodeName;
			notificationBuilder.setContentText(completedOp);
		} else {
			notificationBuilder.setContentText(getString(R.string.app_name));
		}

		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		// Vibration pattern: no delay, then 250 ms; on API 26+ the channel's disabled vibration
		// takes precedence over this.
		notificationBuilder.setVibrate(new long[] {0, 250});
		notificationBuilder.setAutoCancel(true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
					getResources(), R.mipmap.ic_launcher));
		}

		return notificationBuilder.build();
	}

	/**
	 * Builds the ongoing notification for one node. The title is the verb plus the node name, the
	 * bar is indeterminate, and it is not auto-cancelled; delete switches to the delete colour.
	 */
	private Notification buildProgressNotification(FileNode node) {
		int color = R.color.notification_filemanager_bg;

		Intent notificationIntent =
				new Intent(getApplicationContext(), FileManagerActivity.class);

		if (StoragePaths.hasExternalStorage()
				&& node.getPath().contains(StoragePaths.getExternalPath())) {
			notificationIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getExternalPath());
		} else {
			notificationIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getInternalPath());
		}

		notificationIntent.putExtra(FileManagerActivity.EXTRA_CURRENT_PATH,
				getParentPath(node.getPath()));



		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String progressOp;

		switch (op) {
		case 1:
			progressOp = getString(R.string.copying);
			break;
		case 2:
			progressOp = getString(R.string.moving);
			break;
		case 3:
			progressOp = getString(R.string.deleting);
			color = R.color.notification_delete_bg;
			break;
		default:
			throw new IllegalStateException("Invalid op: " + op);
		}

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "ssm_channel_2");

		notificationBuilder.setSmallIcon(R.drawable.ic_notify_status);
		notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), color));
		notificationBuilder.setContentTitle(progressOp + " " + node.getName());
		notificationBuilder.setTicker(progressOp + " " + node.getName());

		notificationBuilder.setContentText(getString(R.string.file_op_progress_msg,
				progressOp));


		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setCategory(
				NotificationCompat.CATEGORY_SERVICE);
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		// A max of 0 with indeterminate set shows a moving bar without a percentage.
		notificationBuilder.setProgress(0, 0, true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
					getResources(), R.mipmap.ic_launcher));
		}

		return notificationBuilder.build();
	}

	/**
	 * The channel id must match the one both builders pass. Creating a channel whose id already
	 * exists does not reset its importance.
	 */
	@TargetApi(26)
	private void createNotificationChannel() {
		NotificationChannel serviceChannel = new NotificationChannel(
				"ssm_channel_2",
				"File Manager Service",
				NotificationManager.IMPORTANCE_HIGH);
		serviceChannel.enableLights(false);
		serviceChannel.enableVibration(false);

		notificationManager.createNotificationChannel(serviceChannel);
	}

	/**
	 * Drops the last path segment and rebuilds the rest with a leading separator. With "/" as the
	 * separator, "/storage/emulated/0/a.txt" loses its first "/", splits into storage, emulated, 0
	 * and a.txt, and the first three rebuild as "/storage/emulated/0". A path with a single
	 * segment yields an empty string.
	 */
	private String getParentPath(String filePath) {
		String separator = FileUtils.getSeparator();

		if (filePath.startsWith(separator)) {
			filePath = filePath.substring(1);
		}

		StringBuilder pathBuilder = new StringBuilder();
		String[] parts = filePath.split(separator);
		int len = parts.length - 1;

		for (int i = 0; i < len; i++) {
			pathBuilder.append(separator);
			pathBuilder.append(parts[i]);
		}

		return pathBuilder.toString();
	}

	/**
	 * Id 3 keeps the result apart from the foreground notification, so it survives
	 * stopForeground(true), which removes id 2.
	 */
	private void showResultNotification(String nodeName, boolean success) {
		Notification notification = buildResultNotification(nodeName, success);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
		notificationManager.notify(3, notification);
	}

	/**
	 * Id 2 is the id passed to startForeground, so each call replaces the text of the foreground
	 * notification.
	 */
	private void showProgressNotification(FileNode node) {
		Notification notification = buildProgressNotification(node);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
		notificationManager.notify(2, notification);
	}

	/**
	 * Returns 0 until onStartCommand has run.
	 */
	public int getOp() {
		return op;
	}

	/**
	 * Submits the task for op only on the first call per service instance; later calls return
	 * early. If it is called before onStartCommand, op is still 0 and this throws.
	 */
	public void startOperation() {
		if (taskStarted) {
			return;
		}

		taskStarted = true;

		switch (op) {
		case 1:
			executor.execute(new CopyTask());
			break;
		case 2:
			executor.execute(new MoveTask());
			break;
		case 3:
			executor.execute(new DeleteTask());
			break;
		default:
			throw new IllegalStateException("Invalid op: " + op);
		}
	}

	/**
	 * If no listener is set when the task finishes, no result notification is posted and the task
	 * does not stop the service.
	 */
	public void setListener(OperationListener listener) {
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The single-thread executor runs submitted tasks one after another. The channel is created on
	 * API 26+ before any builder posts to it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		started = false;

		executor = Executors.newSingleThreadExecutor();

		taskStarted = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Deleted on destroy and recreated in the next onCreate, unless a result notification on it
		// is still shown: deleting the channel would cancel it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& notificationManager.getActiveNotifications().length == 0) {
			notificationManager.deleteNotificationChannel("ssm_channel_2");
		}

		// shutdownNow interrupts a task that is still running and drops any queued ones.
		executor.shutdown();

		executor.shutdownNow();

		listener = null;
	}

	/**
	 * Only the first start command reads the intent; later ones leave the running job untouched.
	 * START_REDELIVER_INTENT has the system restart the service with the last intent if the
	 * process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (started) {
			return START_REDELIVER_INTENT;
		}

		started = true;

		fileNodes = intent.getParcelableArrayListExtra(EXTRA_FILE_NODES);
		destPath = intent.getStringExtra(EXTRA_FILE_DEST);
		// A missing op extra defaults to 0 and is rejected below; delete (3) is the only op that
		// may omit the destination.
		op = intent.getIntExtra(EXTRA_FILE_OP, 0);

		if (op == 0) {
			throw new IllegalStateException("Invalid op: " + op);
		}

		if (op != 3 && destPath == null) {
			throw new IllegalStateException("dest is null");
		}

		// The first node gets its progress notification here, which is why the task posts one only
		// for the later nodes.
		startForeground(2, buildProgressNotification(fileNodes.get(0)));

		return START_REDELIVER_INTENT;
	}

	/**
	 * Invoked on the main thread through a Handler, once every node has been processed and the
	 * results sorted.
	 */
	public interface OperationListener {

		/**
		 *
		 * @param op Operation that was performed.
		 * @param fileNodes Returns a list of {@link FileNode} affected by the
		 *                  operation
		 * @return true if the service should keep running, false if it
		 * should stop itself
		 */
		boolean onOperationFinished(int op, ArrayList<FileNode> fileNodes);
	}

	/**
	 * run is final and drives the loop, the notifications and the callback. Each subclass only
	 * decides how one root node is handled and which nodes it reports.
	 */
	private abstract class FileOpTask implements Runnable {

		/**
		 * Both flags are set from the first source path and from destPath before the loop, and
		 * reused for every node; destOnSdCard stays false for delete, which has no destination.
		 */
		boolean sourceOnSdCard;
		boolean destOnSdCard;

		@Override
		public final void run() {
			FileNodeManager.getInstance().pause();

			Handler mainThreadHandler =
					new Handler(Looper.getMainLooper());

			ArrayList<FileNode> resultFileNodes = new ArrayList<>();

			int len = fileNodes.size();

			sourceOnSdCard = FileUtils.isDocumentPathSupported(
					fileNodes.get(0).getPath());

			if (destPath != null) {
				destOnSdCard = FileUtils.isDocumentPathSupported(destPath);
			}

			for (int i = 0; i < len; i++) {
				FileNode node = fileNodes.get(i);

				// Notifications are built on the main thread through the handler; the one for node
				// 0 was already shown by onStartCommand.
				if (i > 0) {
					mainThreadHandler.post(() -> showProgressNotification(node));
				}

				resultFileNodes.addAll(collectFiles(node));
			}

			// Results from all nodes are merged and ordered by their path strings, e.g. /a/b
			// before /a/c.
			Collections.sort(resultFileNodes, (node1, node2) ->
					node1.getPath().compareTo(node2.getPath()));


			if (listener != null) {
				mainThreadHandler.post(() -> {
					// The result notification is skipped while FileManagerActivity reports being
					// in the foreground.
					if (!FileManagerActivity.isInForeground()) {
						showResultNotification(joinNodeNames(),
								resultFileNodes.isEmpty());
					}

					// A false return ends the foreground state, removing the id 2 notification,
					// and stops the service.
					if (!listener.onOperationFinished(op, resultFileNodes)) {
						stopForeground(true);
						stopSelf();
					}
				});
			}
		}

		abstract ArrayList<FileNode> collectFiles(FileNode rootNode);

		/**
		 * Joins the source names with commas and no spaces, e.g. "a.txt,b.txt", for the result
		 * notification.
		 */
		private String joinNodeNames() {
			StringBuilder namesBuilder = new StringBuilder();

			int len = fileNodes.size();

			for (int i = 0; i < len; i++) {
				FileNode fileNode = fileNodes.get(i);
				namesBuilder.append(fileNode.getName());

				if (i < len - 1) {
					namesBuilder.append(",");
				}
			}

			return namesBuilder.toString();
		}
	}

	/**
	 * Chooses one of four copy routes from the two isDocumentPathSupported flags. Whenever a
	 * DocumentFile lookup returns null, it falls back to a plain File copy into destPath.
	 */
	private class CopyTask extends FileOpTask {
		/**
		 * Copies into destPath under the source's own name.
		 */
		private ArrayList<FileNode> copyToDest(FileNode node) {
			File src = node.getFile();
			File target = new File(destPath, src.getName());

			return FileNodeManager.getInstance().copyFileToFile(src, target);
		}

		@Override
		ArrayList<FileNode> collectFiles(FileNode rootNode) {
			ArrayList<FileNode> resultFileNodes;

			if (sourceOnSdCard && destOnSdCard) {
				DocumentFile src = FileUtils.getRootDocumentFile(
						getApplicationContext(), rootNode.getPath());

				DocumentFile target = FileUtils.getRootDocumentFile(
						getApplicationContext(), destPath);

				if (src == null || target == null) {
					resultFileNodes = copyToDest(rootNode);
				} else {
					resultFileNodes = FileNodeManager.getInstance()
							.copyDocToDoc(getApplicationContext(), src,
									target);
				}
			} else if (sourceOnSdCard) {

				DocumentFile node = FileUtils.getRootDocumentFile(
						getApplicationContext(), rootNode.getPath());

				if (node == null) {
					resultFileNodes = copyToDest(rootNode);
				} else {
					File target = new File(destPath, node.getName());

					resultFileNodes = FileNodeManager.getInstance()
							.copyDocToFile(getApplicationContext(), node,
									target);
				}
			} else if (destOnSdCard) {
				File src = rootNode.getFile();

				DocumentFile target = FileUtils.getRootDocumentFile(
						getApplicationContext(), destPath);

				if (target == null) {
					resultFileNodes = copyToDest(rootNode);
				} else {
					resultFileNodes = FileNodeManager.getInstance()
							.copyFileToDoc(getApplicationContext(), src,
									target);
				}
			} else {
				resultFileNodes = copyToDest(rootNode);
			}

			return resultFileNodes;
		}
	}

	/**
	 * Uses the same routing as CopyTask, but the document routes also pass the source path, and
	 * the fallback moves with File objects.
	 */
	private class MoveTask extends FileOpTask {
		private ArrayList<FileNode> moveToDest(FileNode node) {
			File src = node.getFile();
			File target = new File(destPath, src.getName());

			return FileNodeManager.getInstance().moveFileToFile(src, target);
		}

		@Override
		ArrayList<FileNode> collectFiles(FileNode rootNode) {
			ArrayList<FileNode> resultFileNodes;

			if (sourceOnSdCard && destOnSdCard) {
				DocumentFile src = FileUtils.getRootDocumentFile(
						getApplicationContext(), rootNode.getPath());
				DocumentFile target = FileUtils.getRootDocumentFile(
						getApplicationContext(), destPath);

				if (src == null || target == null) {
					resultFileNodes = moveToDest(rootNode);
				} else {
					resultFileNodes = FileNodeManager.getInstance()
							.moveDocToDoc(getApplicationContext(), src,
									rootNode.getPath(), target);
				}
			} else if (sourceOnSdCard) {
				DocumentFile src = FileUtils.getRootDocumentFile(
						getApplicationContext(), rootNode.getPath());

				if (src == null) {
					resultFileNodes = moveToDest(rootNode);
				} else {
					File target = new File(destPath, src.getName());

					resultFileNodes =
							FileNodeManager
							.getInstance().moveDocToFile(
									getApplicationContext(), src,
									rootNode.getPath(), target);
				}
			} else if (destOnSdCard) {
				File node = rootNode.getFile();
				DocumentFile target = FileUtils.getRootDocumentFile(
						getApplicationContext(), destPath);

				if (target == null) {
					resultFileNodes = moveToDest(rootNode);
				} else {
					resultFileNodes = FileNodeManager.getInstance()
							.moveFileToDoc(getApplicationContext(), node,
									target);
				}
			} else {
				resultFileNodes = moveToDest(rootNode);
			}

			return resultFileNodes;
		}
	}

	/**
	 * Deletes through documents when the first source path supported them, otherwise by path; this
	 * route has no null fallback.
	 */
	private class DeleteTask extends FileOpTask {
		@Override
		ArrayList<FileNode> collectFiles(FileNode rootNode) {
			return sourceOnSdCard ?
					FileNodeManager.getInstance()
							.deleteViaDocuments(getApplicationContext(),
									rootNode.getPath()) :
					FileNodeManager.getInstance()
							.deleteFiles(rootNode.getPath());
		}
	}

	/**
	 * Gives bound clients in the same process direct access to the service instance.
	 */
	public class LocalBinder extends Binder {

		public FileManagerService getService() {
			return FileManagerService.this;
		}
	}
}

/*
 * Shows a properties dialog for one FileNode passed in as a fragment argument: name, permissions,
 * path, date, size, directory counts and, for regular files, an MD5 hash. onCreateDialog fills the
 * view from the argument node. onCreate gets the Md5HashViewModel, and onActivityCreated observes
 * its hash for that path and writes it into md5View. While FileNodeManager has no cached sizes, a
 * FileScannerService broadcast received between onStart and onStop re-reads the node by path and
 * refreshes size and counts through showNodeDetails, which both paths share.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.ViewModelProviders;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.services.FileScannerService;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;

public class FilePropertiesDialogFragment extends BaseDialogFragment {
    public static final String TAG = FilePropertiesDialogFragment.class.getCanonicalName();
    /**
     * Bundle key for the FileNode argument; every lifecycle method and the receiver read the node
     * back from the arguments under this key instead of keeping it in a field.
     */
    private static final String FILE_NODE_EXTRA = TAG + "_key_file_node";

    private Md5HashViewModel viewModel;
    private TextView md5View;
    /**
     * Inflated in onCreateDialog and kept so that showNodeDetails can later update the same view
     * from the broadcast receiver.
     */
    private View dialogView;

    /**
     * Refreshes size and counts when a scan broadcast arrives. It looks the node up again in
     * FileNodeManager by the argument node's path, so the values shown are those the manager holds
     * at that moment, not those of the node stored in the arguments.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileNode fileNode = getArguments().getParcelable(FILE_NODE_EXTRA);
            if (fileNode == null) {
                return;
            }
            String path = fileNode.getPath();
            FileNode node = FileNodeManager.getInstance().getNode(path);
            showNodeDetails(node);
        }
    };

    /**
     * Stores the node in the fragment's arguments, which the framework keeps across recreation, so
     * later reads of the node go through them.
     */
    public static DialogFragment newInstance(FileNode fileNode) {
        FilePropertiesDialogFragment fileProperties = new FilePropertiesDialogFragment();
        Bundle b = new Bundle();

        b.putParcelable(FILE_NODE_EXTRA, fileNode);
        fileProperties.setArguments(b);

        return fileProperties;
    }

    /**
     * The count rows are shown only for a directory that is not a symlink. The size line is
     * updated for every node.
     */
    private void showNodeDetails(FileNode node) {
        // Rows are only ever made visible here, never hidden again, so a later call with a
        // non-directory node leaves any count rows already shown as they were.
        if (node.isDirectory() && !node.isSymlink()) {
            dialogView.findViewById(R.id.fileNumContainer).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.folderNumContainer).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.symLinkNumContainer).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.totalFileNumContainer).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.totalFolderNumContainer).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.totalSymLinkNumContainer).setVisibility(View.VISIBLE);

            ((TextView) dialogView.findViewById(R.id.fileNum)).setText(String.valueOf(node.getFileCount()));
            ((TextView) dialogView.findViewById(R.id.folderNum)).setText(String.valueOf(node.getFolderCount()));
            ((TextView) dialogView.findViewById(R.id.symLinkNum)).setText(String.valueOf(node.getSymlinkCount()));
            ((TextView) dialogView.findViewById(R.id.totalFileNum)).setText(String.valueOf(node.getTotalFileCount()));
            ((TextView) dialogView.findViewById(R.id.totalFolderNum)).setText(String.valueOf(node.getTotalFolderCount()));
            ((TextView) dialogView.findViewById(R.id.totalSymLinkNum)).setText(String.valueOf(node.getTotalSymlinkCount()));
        }

        ((TextView) dialogView.findViewById(R.id.size)).setText(node.getFormattedSize());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for scan results only while FileNodeManager has no cached sizes. The receiver is
        // unregistered in onStop whether or not it was registered.
        if (!FileNodeManager.getInstance().hasCachedSizes())
            LocalBroadcastManager.getInstance(activity).registerReceiver(scanReceiver, new IntentFilter(FileScannerService.BROADCAST_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(scanReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read without a null check, unlike in the receiver, so this relies on the fragment having
        // been built through newInstance.
        FileNode fileNode = getArguments().getParcelable(FILE_NODE_EXTRA);
        String path = fileNode.getPath();

        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog's own content.
        dialogView = inflater.inflate(R.layout.file_properties, null);

        ((TextView) dialogView.findViewById(R.id.name)).setText(fileNode.getName());
        ((TextView) dialogView.findViewById(R.id.permissions)).setText(fileNode.getPermissions());
        ((TextView) dialogView.findViewById(R.id.path)).setText(path);

        // The symlink row is shown only for symlinks and hidden for everything else; its text is
        // the node's own path.
        if (fileNode.isSymlink()) {
            ((TextView) dialogView.findViewById(R.id.symlinkTo)).setText(path);
        } else {
            dialogView.findViewById(R.id.symlinkToContainer).setVisibility(View.GONE);
        }

        // Only regular files get an MD5 row. For symlinks and directories md5View stays null, so
        // onActivityCreated must skip them with the same test.
        if (fileNode.isSymlink() || fileNode.isDirectory()) {
            dialogView.findViewById(R.id.md5Container).setVisibility(View.GONE);
        } else {
            md5View = dialogView.findViewById(R.id.md5);
            md5View.setText(getString(R.string.calculating_md5sum));
            // Tapping the hash calls refreshHash for this path with false, while the subscription
            // in onActivityCreated calls getHash with true.
            md5View.setOnClickListener(v -> viewModel.refreshHash(path, false));
        }

        ((TextView) dialogView.findViewById(R.id.lastModified)).setText(fileNode.getFormattedDate());

        // Fills size and counts from the argument node, so the dialog has values before any scan
        // broadcast replaces them.
        showNodeDetails(fileNode);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.properties));
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FileNode fileNode = getArguments().getParcelable(FILE_NODE_EXTRA);
        // Must match the condition in onCreateDialog, because md5View is assigned only for nodes that pass it.
        if (fileNode.isSymlink() || fileNode.isDirectory()) return;

        // Observing with this fragment as lifecycle owner ties the subscription to the fragment's
        // lifecycle.
        viewModel.getHash(fileNode.getPath(), true).observe(this, hash -> {
            // A null from getDialog() ends the callback before md5View is touched. A null hash is shown
            // as an error message.
            if (getDialog() == null) return;
            if (hash == null) {
                md5View.setText(R.string.error_calculating_md5);
            } else {
                md5View.setText(hash);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewModel must be set before onActivityCreated subscribes to it and before the MD5 click handler can
        // run.
        viewModel = ViewModelProviders.of(this).get(Md5HashViewModel.class);
    }
}

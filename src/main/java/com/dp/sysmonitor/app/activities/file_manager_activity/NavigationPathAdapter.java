/*
 * Drives a breadcrumb bar that holds the path from a storage root down to the current folder as a
 * stack of FileNodes, growing and shrinking only at its end. A storage root is labelled as SD card
 * or internal storage without an arrow, and any other folder shows its name and an arrow. The
 * first crumb shows a leading offset. The last crumb uses the current-path colour and the others
 * the parent colour, so every push or pop also rebinds the crumb that used to be last. Taps and
 * long presses on a name reach the PathClickListener with the whole row view.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.filemanager.StoragePaths;

import java.util.ArrayList;

class NavigationPathAdapter extends RecyclerView.Adapter<NavigationPathAdapter.PathViewHolder>
    implements View.OnClickListener, View.OnLongClickListener {
  public static final String CLASS_NAME = NavigationPathAdapter.class.getCanonicalName();
  private static final String KEY_NAV_PATH_ITEMS = CLASS_NAME + "_key_navigation_bar_items";

  private ArrayList<FileNode> items;
  private PathClickListener listener;
  private int parentPathColor;
  private int currentPathColor;

  NavigationPathAdapter(FileManagerActivity activity) {
    this.parentPathColor = ContextCompat.getColor(activity, R.color.file_navigation_parent_path_color);
    this.currentPathColor = ContextCompat.getColor(activity, R.color.file_navigation_current_path_color);
    this.items = new ArrayList<>();
  }

  void clearListener() {
    this.listener = null;
  }

  FileNode getItem(int position) {
    return items.get(position);
  }

  @Override
  public void onBindViewHolder(PathViewHolder holder, int position) {
    FileNode fileNode = items.get(position);

    // Only the first crumb shows the offset view; recycled holders are reset either way.
    if (0 == position) {
      holder.offsetView.setVisibility(View.VISIBLE);
    } else {
      holder.offsetView.setVisibility(View.GONE);
    }

    // The SD card label is used only when external storage exists and the path equals its path;
    // any other storage path counts as internal storage.
    if (StoragePaths.isStoragePath(fileNode.getPath())) {
      if (StoragePaths.hasExternalStorage()
          && fileNode.getPath().equals(StoragePaths.getExternalPath())) {
        holder.nameView.setText(R.string.sd_card);
      } else {
        holder.nameView.setText(R.string.internal_storage);
      }
      holder.arrowView.setVisibility(View.GONE);
    } else {
      holder.nameView.setText(fileNode.getName());
      holder.arrowView.setVisibility(View.VISIBLE);
    }

    if (position == getItemCount() - 1) {
      holder.nameView.setTextColor(currentPathColor);
    } else {
      holder.nameView.setTextColor(parentPathColor);
    }
  }

  @Override
  public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.storage_frag_recycler_view_path_item, parent, false);
    return new PathViewHolder(v, this);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onClick(View v) {
    // The listener receives the name view's parent, the row, rather than the name view itself.
    if (v.getId() == R.id.parent_dir_name && listener != null) {
      listener.onItemClick((View) v.getParent());
    }
  }

  @Override
  public boolean onLongClick(View v) {
    if (v.getId() == R.id.parent_dir_name && listener != null) {
      return listener.onLongClick((View) v.getParent());
    }
    return false;
  }

  /**
   * Assumes at least one item; an empty list makes get throw IndexOutOfBoundsException.
   */
  FileNode getLastItem() {
    return items.get(items.size() - 1);
  }

  /**
   * Returns null on an empty stack. With 3 crumbs, index 2 is removed and index 1 is rebound so it
   * switches to the current-path colour.
   */
  FileNode removeLastItem() {
    int lastIndex = items.size() - 1;
    if (lastIndex < 0) return null;

    FileNode fileNode = items.remove(lastIndex);
    notifyItemRemoved(lastIndex);
    if (lastIndex > 0) {
      int secondLastIndex = lastIndex - 1;
      notifyItemChanged(secondLastIndex);
    }
    return fileNode;
  }

  /**
   * With 2 crumbs, the new node lands at index 2, which is reported as inserted, and index 1 is
   * rebound so it drops to the parent colour. The first push has no previous crumb to rebind.
   */
  void pushItem(FileNode node) {
    boolean hadItems = !items.isEmpty();
    items.add(node);

    int nextIndex = items.size();
    notifyItemInserted(nextIndex - 1);
    if (hadItems) {
      notifyItemChanged(nextIndex - 2);
    }
  }

  void setListener(PathClickListener listener) {
    this.listener = listener;
  }

  interface PathClickListener {
    void onItemClick(View view);

    boolean onLongClick(View view);
  }

  static class PathViewHolder extends RecyclerView.ViewHolder {
    View offsetView;
    TextView nameView;
    ImageView arrowView;

    public PathViewHolder(View itemView, final NavigationPathAdapter clickListener) {
      super(itemView);
      offsetView = itemView.findViewById(R.id.offset_view);
      nameView = itemView.findViewById(R.id.parent_dir_name);
      arrowView = itemView.findViewById(R.id.arrow_indicator);

      nameView.setOnClickListener(clickListener);
      nameView.setOnLongClickListener(clickListener);
    }
  }
}

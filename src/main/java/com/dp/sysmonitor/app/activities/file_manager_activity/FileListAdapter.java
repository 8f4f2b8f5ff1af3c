/*
 * Shows a directory listing in a RecyclerView, where each row pairs a FileNode with a selection
 * flag. Binding fills in the name, size, permissions and date, and swaps in a highlighted name
 * when the activity's filter is non-empty. Directories get a tinted folder icon; files get a
 * tinted file icon as the placeholder of an ImageLoader request that may supply an image or video
 * thumbnail. The whole list is swapped through replaceItems and reordered in place by
 * applySortOptions, and selection changes notify only the rows whose flag flips. Clicks from every
 * row and icon come back to the adapter, which forwards them to a single FileItemListener. Binding
 * reads the activity, so no bind should happen after release clears it.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.filemanager.FileNode;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.util.service.BitmapDecoder;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.image.ImageLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;
import com.dp.sysmonitor.app.widgets.CustomTextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder>
    implements View.OnClickListener, View.OnLongClickListener {
  /**
   * Theme colour read once in the constructor and applied with SRC_IN to every row icon, so the
   * white drawables take on the theme colour.
   */
  private int iconTint;
  /**
   * Backing list; the adapter positions used by getFileNode, isSelected and setSelected index
   * straight into it.
   */
  private List<FileEntry> items;
  private FileManagerActivity activity;
  private FileItemListener listener;
  private ImageLoader thumbnailLoader;

  FileListAdapter(FileManagerActivity activity) {
    this.activity = activity;
    this.items = new ArrayList<>();
    this.iconTint = resolveIconTint(activity);
    // The decode function picks a decoder by the MIME type of the path: images are decoded with
    // sampling toward the requested width and height, videos go through loadVideoThumbnail, and
    // any other type yields null.
    this.thumbnailLoader =
        new ImageLoader(
            (context, url, width, height) -> {
              String mime = FileUtils.getMimeType(url);
              if (FileUtils.isImage(mime)) {
                return BitmapDecoder.decodeSampledBitmap(url, width, height);
              } else if (FileUtils.isVideo(mime)) {
                return loadVideoThumbnail(url, width, height);
              }
              return null;
            });
  }

  /**
   * From API 29 the File/Size overload honours the requested dimensions; on older releases the
   * MINI_KIND path ignores reqWidth and reqHeight. Any exception, including the IOException the
   * newer overload can throw, ends in null.
   */
  private static Bitmap loadVideoThumbnail(String path, int reqWidth, int reqHeight) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return ThumbnailUtils.createVideoThumbnail(
            new File(path), new Size(reqWidth, reqHeight), null);
      }
      return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    } catch (Exception ignored) {
    }
    return null;
  }

  // sortType: 1 = name, 2 = size, 3 = date; sortOrder 2 reverses the result
  private static Comparator<FileEntry> createSortComparator(
      int sortType, int sortOrder, boolean dirsFirst) {
    Comparator<FileEntry> comparator;
    Collator collator = Collator.getInstance();
    // PRIMARY strength ignores case and accent differences, so "apple" and "Apple" compare as 0
    // and their relative order is left to the sort.
    collator.setStrength(Collator.PRIMARY);
    switch (sortType) {
      case FileNodeManager.Options.SORT_BY_NAME:
        comparator =
            (lhs, rhs) -> {
              int ret;
              String name1 = lhs.fileNode.getName();
              String name2 = rhs.fileNode.getName();

              // The folder-versus-file test returns before the descending flip is applied, so
              // folders stay on top in both orders. For example, descending by name with dirsFirst
              // on turns [b.txt, a/, c/] into [c/, a/, b.txt]. Two folders or two files fall
              // through to the key comparison.
              if (dirsFirst) {
                if (lhs.fileNode.isDirectory() && !rhs.fileNode.isDirectory()) return -1;
                if (!lhs.fileNode.isDirectory() && rhs.fileNode.isDirectory()) return 1;
                ret = collator.compare(name1, name2);
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              } else {
                ret = collator.compare(name1, name2);
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              }
            };
        break;
      case FileNodeManager.Options.SORT_BY_SIZE:
        comparator =
            (lhs, rhs) -> {
              int ret;
              if (dirsFirst) {
                if (lhs.fileNode.isDirectory() && !rhs.fileNode.isDirectory()) return -1;
                if (!lhs.fileNode.isDirectory() && rhs.fileNode.isDirectory()) return 1;
                // Directories are compared by whatever getSize reports for them, just like files.
                ret = NumberUtils.compareLong(lhs.fileNode.getSize(), rhs.fileNode.getSize());
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              } else {
                ret = NumberUtils.compareLong(lhs.fileNode.getSize(), rhs.fileNode.getSize());
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              }
            };
        break;
      case FileNodeManager.Options.SORT_BY_DATE:
        comparator =
            (lhs, rhs) -> {
              int ret;
              if (dirsFirst) {
                if (lhs.fileNode.isDirectory() && !rhs.fileNode.isDirectory()) return -1;
                if (!lhs.fileNode.isDirectory() && rhs.fileNode.isDirectory()) return 1;
                ret =
                    NumberUtils.compareLong(
                        lhs.fileNode.getLastModified(), rhs.fileNode.getLastModified());
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              } else {
                ret =
                    NumberUtils.compareLong(
                        lhs.fileNode.getLastModified(), rhs.fileNode.getLastModified());
                return sortOrder == FileNodeManager.Options.ORDER_DESCENDING ? -ret : ret;
              }
            };
        break;
      // Any other sortType gives a null comparator.
      default:
        comparator = null;
        break;
    }
    return comparator;
  }

  private static int resolveIconTint(Context context) {
    TypedValue tv = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.icon_tint_color, tv, true);
    return tv.data;
  }

  private static void sortList(
      List<FileEntry> lst, int sortType, int sortOrder, final boolean dirsOnTop) {
    // A null or empty list returns without sorting.
    if (lst == null || lst.isEmpty()) return;
    Collections.sort(lst, createSortComparator(sortType, sortOrder, dirsOnTop));
  }

  void release() {
    activity = null;
    listener = null;

    thumbnailLoader.shutdown();
  }

  FileNode getFileNode(int position) {
    return items.get(position).fileNode;
  }

  boolean isEmpty() {
    return items.isEmpty();
  }

  boolean isSelected(int position) {
    return items.get(position).selected;
  }

  @Override
  public void onBindViewHolder(FileViewHolder holder, int position) {
    FileEntry entry = items.get(position);
    FileNode fileNode = entry.fileNode;
    String path = fileNode.getPath();

    // Rows are recycled, so the selected state, the visibility of the second attribute line and
    // every text below are set on each bind to clear the previous row's values.
    holder.itemView.setSelected(entry.selected);
    holder.attributeLineBView.setVisibility(View.VISIBLE);

    String name = fileNode.getName();
    holder.nameView.setText(name);
    // The highlighted text is looked up by the plain name in the activity's map. If the name has
    // no entry, the plain name set just above stays.
    if (!activity.getFilter().isEmpty()) {
      SpannableString highlighted = activity.getHighlightedNames().get(name);
      if (highlighted != null) {
        holder.nameView.setText(highlighted);
      }
    }

    holder.sizeView.setVisibility(View.VISIBLE);
    // Only symlinks with a non-empty path get a " -> path" suffix. Every other row gets an empty
    // string, which clears the text left by a recycled row.
    String symlink = "";
    if (fileNode.isSymlink()) {
      if (!path.isEmpty()) symlink = " -> " + path;
    }
    // Until the manager has cached sizes, anything that is not a regular file shows the
    // calculating text instead of a size. Regular files always show their formatted size.
    if (!FileNodeManager.getInstance().hasCachedSizes() && !fileNode.isRegularFile()) {
      holder.sizeView.setText(R.string.calculating_folder_size);
    } else {
      holder.sizeView.setText(fileNode.getFormattedSize());
    }

    holder.attributeLineAView.setText(symlink);
    holder.attributeLineBView.setText(
        String.format("%s  %s", fileNode.getPermissions(), fileNode.getFormattedDate()));

    // Both the icon view and the image request carry the row position as their tag, so code that
    // receives the icon view can tell which row it belongs to.
    holder.iconView.setTag(position);
    if (fileNode.isDirectory()) {
      Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_folder_white_48dp);
      icon.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
      holder.iconView.setImageDrawable(icon);
    } else {
      Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_insert_drive_file_white_48dp);
      icon.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
      // The tinted file icon is used as the placeholder, and the loader is handed the file path,
      // which its decode function reads as a path on disk.
      ImageRequest request = thumbnailLoader.newRequest(path);
      request.placeholder(icon);
      request.tag(position);
      request.into(holder.iconView);
    }
  }

  @Override
  public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View v =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.file_manager_list_item, parent, false);
    return new FileViewHolder(v, this);
  }

  /**
   * Only rows whose flag actually flips are notified, so an already-clear list causes no rebinds.
   */
  void deselectAll() {
    int size = this.items.size();
    FileEntry entry;
    for (int i = 0; i < size; ++i) {
      entry = items.get(i);
      if (entry.selected) {
        entry.selected = false;
        notifyItemChanged(i);
      }
    }
  }

  void selectAll() {
    int size = this.items.size();
    FileEntry entry;
    for (int i = 0; i < size; ++i) {
      entry = items.get(i);
      if (!entry.selected) {
        entry.selected = true;
        notifyItemChanged(i);
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * The removal is reported with the old size before the new entries are added, giving
   * RecyclerView a consistent remove-then-insert pair. addAll copies the references, so later
   * changes to the caller's list do not reach the adapter.
   */
  void replaceItems(List<FileEntry> fileEntries) {
    int oldSize = items.size();
    items.clear();
    notifyItemRangeRemoved(0, oldSize);

    items.addAll(fileEntries);
    notifyItemRangeInserted(0, items.size());
  }

  @Override
  public void onClick(View v) {
    // The row root and its icon both route here and are told apart by view id; a tap on the icon
    // reaches onItemIconClick, not onItemClick. Any other id, or a missing listener, is ignored.
    switch (v.getId()) {
      case R.id.fileIcon:
        if (listener != null) {
          listener.onItemIconClick(v);
        }
        break;
      case R.id.storage_list_item:
        if (listener != null) {
          listener.onItemClick(v);
        }
        break;
    }
  }

  @Override
  public boolean onLongClick(View view) {
    // Returns false, leaving the long press unconsumed, when no listener is set.
    return listener != null && listener.onLongClick(view);
  }

  void setListener(FileItemListener listener) {
    this.listener = listener;
  }

  void setSelected(int position, boolean selected) {
    FileEntry entry = items.get(position);
    if (selected != entry.selected) /* update only if needed */ {
      entry.selected = selected;
      notifyItemChanged(position);
    }
  }

  /**
   * The list is sorted in place and every row is marked changed rather than moved, so each
   * position rebinds with its new entry and no reorder animation is requested.
   */
  void applySortOptions(FileNodeManager.Options options) {
    sortList(items, options.sortMethod, options.sortOrder, options.foldersFirst);
    notifyItemRangeChanged(0, items.size());
  }

  interface FileItemListener {
    void onItemClick(View v);

    void onItemIconClick(View v);

    boolean onLongClick(View v);
  }

  /**
   * Mutable per-row state: the node shown and whether the row is selected.
   */
  public static class FileEntry {
    FileNode fileNode;
    boolean selected;
  }

  /**
   * The adapter itself listens for clicks and long clicks on the row, and for clicks only on the
   * icon; a long press on the icon gets no listener of its own.
   */
  static class FileViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView nameView;
    CustomTextView sizeView;
    TextView attributeLineAView;
    TextView attributeLineBView;

    public FileViewHolder(View itemView, final FileListAdapter clickListener) {
      super(itemView);
      iconView = itemView.findViewById(R.id.fileIcon);
      nameView = itemView.findViewById(R.id.fileName);
      sizeView = itemView.findViewById(R.id.size);
      attributeLineAView = itemView.findViewById(R.id.attributeLineA);
      attributeLineBView = itemView.findViewById(R.id.attributeLineB);

      itemView.setOnClickListener(clickListener);
      itemView.setOnLongClickListener(clickListener);
      iconView.setOnClickListener(clickListener);
    }
  }
}

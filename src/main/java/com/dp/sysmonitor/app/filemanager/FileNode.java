/*
 * Holds the metadata of one file or directory (name, paths, permissions, type flags, counts, size,
 * modification time and space figures) and carries it between Android components as a Parcelable.
 * Getters return the raw values. getFormattedSize and getFormattedDate turn size and lastModified
 * into display strings using the FileUtils unit helpers and shared static formatters.
 * writeToParcel and the Parcel constructor must keep the same field order, because Parcel values
 * are read back by position.
 */
package com.dp.sysmonitor.app.filemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/* This class represents a file or directory */
public class FileNode implements Parcelable {
    /**
     * Prints up to two decimal places and drops trailing zeros, so 1.5 prints as "1.5" and 2.0 as
     * "2".
     */
    private static DecimalFormat SIZE_FORMAT = new DecimalFormat("#.##");
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM, yyyy hh:mm a",
            Locale.getDefault());

    /**
     * These fields are package-private and this class has no setters, so only code in the same
     * package can assign them.
     */
    String name;
    String parentPath;
    String path;
    String permissions;

    boolean symlink;
    boolean directory;

    long length;
    long fileCount;
    long folderCount;

    long symlinkCount;
    long totalFileCount;
    long totalFolderCount;
    long totalSymlinkCount;

    long size;
    long lastModified;

    long totalSpace;
    float percent;

    FileNode() {
        name = "";
        parentPath = "";
        path = "";
        permissions = "";
        symlink = false;
        directory = false;

        length = 0;
        fileCount = 0;
        folderCount = 0;

        symlinkCount = 0;
        totalFileCount = 0;
        totalFolderCount = 0;
        totalSymlinkCount = 0;

        size = 0;
        // lastModified starts at -1, unlike the other numeric fields, which start at 0.
        lastModified = -1;

        totalSpace = 0;
        percent = 0.0f;
    }

    public File getFile() {
        return new File(path);
    }

    public long getSize() {
        return size;
    }

    public String getFormattedSize() {
        // The unit and the scaled value come from the same steps of 1024. For example, 1536 bytes
        // gives "KB" and 1.5, which formats as "1.5 KB".
        String sizeUnit = FileUtils.getSizeUnit(size);
        double scaledSize = FileUtils.scaleToUnit(size);

        return SIZE_FORMAT.format(scaledSize) + " " + sizeUnit;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getFolderCount() {
        return folderCount;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getFormattedDate() {
        return DATE_FORMAT.format(new Date(lastModified));
    }

    public String getName() {
        return name;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getPath() {
        return path;
    }

    public String getPermissions() {
        return permissions;
    }

    public long getSymlinkCount() {
        return symlinkCount;
    }

    public long getTotalFileCount() {
        return totalFileCount;
    }

    public long getTotalFolderCount() {
        return totalFolderCount;
    }

    public long getTotalSymlinkCount() {
        return totalSymlinkCount;
    }

    public boolean isSymlink() {
        return symlink;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Anything that is neither a symlink nor a directory counts as a regular file.
     */
    public boolean isRegularFile() {
        return !symlink && !directory;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(parentPath);
        dest.writeString(path);
        dest.writeString(permissions);
        // Each boolean is written as one byte, 1 or 0, and is read back as true when the byte is
        // non-zero.
        dest.writeByte((byte) (symlink ? 1 : 0));
        dest.writeByte((byte) (directory ? 1 : 0));

        dest.writeLong(length);
        dest.writeLong(fileCount);
        dest.writeLong(folderCount);
        dest.writeLong(symlinkCount);
        dest.writeLong(totalFileCount);
        dest.writeLong(totalFolderCount);
        dest.writeLong(totalSymlinkCount);
        // lastModified is written before size, and the constructor reads them in the same order.
        // Swapping the order on only one side would exchange the two values.
        dest.writeLong(lastModified);
        dest.writeLong(size);
        dest.writeLong(totalSpace);
        dest.writeFloat(percent);
    }

    protected FileNode(Parcel in) {
        name = in.readString();
        parentPath = in.readString();
        path = in.readString();
        permissions = in.readString();
        symlink = in.readByte() != 0;
        directory = in.readByte() != 0;

        length = in.readLong();
        fileCount = in.readLong();
        folderCount = in.readLong();
        symlinkCount = in.readLong();
        totalFileCount = in.readLong();
        totalFolderCount = in.readLong();
        totalSymlinkCount = in.readLong();
        lastModified = in.readLong();
        size = in.readLong();
        totalSpace = in.readLong();
        percent = in.readFloat();
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild FileNode objects and
     * arrays from a Parcel.
     */
    public static final Creator<FileNode> CREATOR = new Creator<FileNode>() {
        @Override
        public FileNode createFromParcel(Parcel in) {
            return new FileNode(in);
        }

        @Override
        public FileNode[] newArray(int size) {
            return new FileNode[size];
        }
    };
}

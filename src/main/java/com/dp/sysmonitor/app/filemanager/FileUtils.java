/*
 * Static helpers for the file manager: copying bytes between plain files and Storage Access
 * Framework documents, resolving paths to DocumentFile entries under a stored tree URI, splitting
 * paths, choosing MIME types and size units, and building shareable URIs. Each of the four copy
 * methods opens its streams, pushes the bytes through copyStream, closes both streams in finally,
 * and reports success as a boolean instead of throwing. Canonical paths, permission strings and
 * symlink checks come from native methods. The static initializer loads the library when the class
 * is initialized, before any of those methods can be called.
 */
package com.dp.sysmonitor.app.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.activities.BaseSettingsActivity;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    /**
     * Fallback table from extension to MIME type, consulted only when the platform MimeTypeMap has
     * no entry. Keys are lowercase to match the lowercased path in getMimeType.
     */
    private static final Map<String, String> MIME_TYPES;
    static {
        // Runs during class initialization, so the native methods below are bound before any
        // caller can reach them.
        System.loadLibrary("SSM");

        MIME_TYPES = new HashMap<>();

        MIME_TYPES.put("jpeg", "image/*");
        MIME_TYPES.put("jpg", "image/*");
        MIME_TYPES.put("png", "image/*");
        MIME_TYPES.put("gif", "image/*");
        MIME_TYPES.put("tiff", "image/*");
        MIME_TYPES.put("bmp", "image/*");
        MIME_TYPES.put("webp", "image/*");

        MIME_TYPES.put("mp3", "audio/*");
        MIME_TYPES.put("ogg", "audio/*");
        MIME_TYPES.put("wav", "audio/*");
        MIME_TYPES.put("aac", "audio/*");
        MIME_TYPES.put("flac", "audio/*");
        MIME_TYPES.put("m4a", "audio/*");

        MIME_TYPES.put("mp4", "video/*");
        MIME_TYPES.put("3gp", "video/*");
        MIME_TYPES.put("mkv", "video/*");
        MIME_TYPES.put("webm", "video/*");
        MIME_TYPES.put("wmv", "video/*");

        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
    }

    static boolean copyUri(Context context, DocumentFile from, DocumentFile to) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(from.getUri());
            outputStream = context.getContentResolver().openOutputStream(to.getUri());

            // Either stream returned as null counts as failure, and the finally block still closes
            // whichever one did open.
            if (inputStream != null && outputStream != null) {
                copyStream(inputStream, outputStream);
            }
            else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        finally {
            if (inputStream != null) {
                try{
                    inputStream.close();
                } catch (IOException ignored) { }
            }

             if (outputStream != null) {
                try{
                    outputStream.close();
                } catch (IOException ignored) { }
            }
        }

        return true;
    }

    static boolean copyUriToFile(Context context, DocumentFile from, File to) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(from.getUri());
            // The output file is created only after the source has opened, so a source that cannot
            // be opened leaves the destination untouched.
            if (inputStream != null) {
                outputStream = new FileOutputStream(to);
                copyStream(inputStream, outputStream);
            }
            else {
                return false;
            }

            return true;
        }
        catch (IOException e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) { }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) { }
            }
        }
    }

    static boolean copyFileToUri(Context context, File from, DocumentFile to) {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // FileNotFoundException is an IOException, so a missing source and an output stream
            // that cannot be opened both return false.
            inputStream = new FileInputStream(from);
            outputStream = context.getContentResolver().openOutputStream(to.getUri());

            if (outputStream != null) {
                copyStream(inputStream, outputStream);
            }
            else {
                return false;
            }

        } catch (IOException e) {
            return false;
        }
        finally {
            if (inputStream != null) {
                try{
                    inputStream.close();
                } catch (IOException ignored) { }
            }

            if (outputStream != null) {
                try{
                    outputStream.close();
                } catch (IOException ignored) { }
            }
        }

        return true;
    }

    static boolean copyFile(File from, File to) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(from);
            outputStream = new FileOutputStream(to);
            copyStream(inputStream, outputStream);
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) { }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) { }
            }
        }

        return true;
    }

    static String canonicalize(File file) {
        String absolutePath = file.getAbsolutePath();
        String canonicalPath = getCanonicalPath(absolutePath);
        // When the native lookup returns null, the absolute path is returned instead.
        return canonicalPath == null ? absolutePath : canonicalPath;
    }

    /**
     * Neither stream is closed here; the callers own them. Data moves in 8 KiB chunks until read
     * reports end of stream, and is then flushed once.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {

        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
    }

    static double scaleToUnit(double size) {
        int unitIdx = 0;
        // Divides by 1024 at most four times, so values stop at the TB scale: 1536 becomes 1.5,
        // and 5 × 1024^5 stays at 5120.
        while (size / 1024 >= 1 && unitIdx < 4) {
            size = size / 1024;
            unitIdx++;
        }
        return size;
    }

    static String getSizeUnit(double size) {
        // The thresholds are the same powers of 1024 that scaleToUnit divides by, so the unit
        // matches the scaled value. 1024^3 still fits in an int, and the TB bound uses long
        // arithmetic so it does not overflow.
        if (size / 1024 < 1) {
            return "B";
        }
        else if (size / (1024 * 1024) < 1) {
            return "KB";
        }
        else if (size / (1024 * 1024 * 1024) < 1) {
            return "MB";
        }
        else if (size / (1024L * 1024L * 1024L * 1024L) < 1) {
            return "GB";
        }
        else {
            return "TB";
        }
    }

    public static DocumentFile getRootDocumentFile(Context context, String filePath) {
        // Returns null when no tree URI is stored under the settings key. Otherwise the path is
        // walked from the root of that tree.
        String pathUri = PreferenceManager.getDefaultSharedPreferences(context).getString(BaseSettingsActivity.DOCUMENT_TREE_URI_KEY, null);
        return pathUri == null ? null :
                findDocumentFile(DocumentFile.fromTreeUri(context,
                        Uri.parse(pathUri)), filePath);
    }

    public static DocumentFile findDocumentFile(DocumentFile documentFile, String filePath) {
        // Removes the first match of the external storage path (which replaceFirst treats as a
        // regular expression) and then one leading separator. It then calls findFile once per
        // segment: with an external path of "/ext", "/ext/Music/a.mp3" looks up "Music" and then
        // "a.mp3". Any missing segment returns null.
        filePath = filePath.replaceFirst(StoragePaths.getExternalPath(), "");
        String fileSeparator = getSeparator();
        if (filePath.startsWith(fileSeparator)) {
            filePath = filePath.substring(1);
        }

        String[] folderNames = filePath.split(fileSeparator);

        for(String folderName : folderNames) {
            documentFile = documentFile.findFile(folderName);
            if (documentFile == null) {
                return null;
            }
        }

        return documentFile;
    }

    public static String[] splitPath(String pathString) {
        String fileSeparator = getSeparator();
        // Removes one leading and one trailing separator before splitting, so "/a/b/" yields ["a",
        // "b"] with no empty element at either end.
        if (pathString.startsWith(fileSeparator)) {
            pathString = pathString.replaceFirst(fileSeparator, "");
        }
        if (pathString.endsWith(fileSeparator)) {
            pathString = pathString.substring(0, pathString.lastIndexOf(fileSeparator));
        }
        return pathString.split(fileSeparator);
    }

    public static String getFileExtension(String filePath) {
        if (filePath == null) {
            return null;
        }

        // Takes the text after the last dot, so "x.tar.gz" gives "gz" and "name." gives an empty
        // string. A path with no dot gives null.
        int dot = filePath.lastIndexOf(".");
        if (dot != -1) {
            return filePath.substring(dot + 1);
        }

        return null;
    }

    public static String getMimeType(String filePath) {
        if (filePath == null) {
            return null;
        }

        // Lowercasing first means "PHOTO.JPG" is looked up under "jpg" in both the platform table
        // and MIME_TYPES.
        filePath = filePath.toLowerCase();
        String extension = getFileExtension(filePath);

        if (extension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = MIME_TYPES.get(extension);
            }
            return mimeType;
        }
        return null;
    }

    public static String getSeparator() {
        return File.separator;
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("image");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("video");
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static Uri getUriForFile(Context context, File file) {
        // From API 24, a content URI is built through FileProvider with the authority
        // "<package>.file_provider", which needs a matching provider declaration. Older versions
        // return a plain file URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context, String.format("%s.%s", context.getPackageName(),
                        "file_provider"), file) :
                Uri.fromFile(file);
    }

    public static boolean isDocumentPathSupported(String path) {
        // Requires API 21 for document trees, external storage reported by StoragePaths, and the
        // external path appearing anywhere within the given path.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                StoragePaths.hasExternalStorage() &&
                path.contains(StoragePaths.getExternalPath());
    }

    public static boolean isExternalPath(String path) {
        return StoragePaths.hasExternalStorage() && path.contains(StoragePaths.getExternalPath());
    }

    private static native String getCanonicalPath(String path);
    static native String getFilePermissions(String path);

    static native boolean isSymLink(String path);
    /**
     * Always passes the native check an absolute path, even when the File was built from a
     * relative one.
     */
    static boolean isSymbolicLink(File file) {
        return isSymLink(file.getAbsolutePath());
    }
}

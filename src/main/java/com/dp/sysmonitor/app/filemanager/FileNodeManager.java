/*
 * Builds FileNode descriptions of files and folders, sorts listings, hashes files with MD5, and
 * copies, moves or deletes trees between plain File paths and DocumentFile trees. A lazily created
 * singleton holds two concurrent maps. sizeCache is filled by refresh() with recursive size and
 * count stats keyed by canonical path, and fileToNode reads it, so node sizes reflect the last
 * scan. md5Cache is filled by getMd5 and pruned when a delete succeeds. refresh() raises
 * calculating, and the delete entry points and pause() block on waitLock until it clears; pause()
 * also sets paused, which makes scanSizes return empty stats so a running scan unwinds early.
 */
package com.dp.sysmonitor.app.filemanager;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.dp.sysmonitor.app.util.service.NumberUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide holder for directory size stats and file MD5 hashes, plus the copy, move and
 * delete helpers. Each bulk operation returns the nodes it failed on rather than throwing.
 */
public class FileNodeManager {
    /**
     * Volatile so the unlocked first read in getInstance sees either null or a fully built
     * manager.
     */
    private static volatile FileNodeManager instance;
    private final static Object instanceLock = new Object();

    private String internalRoot;
    private String externalRoot;
    /**
     * When true, directory nodes take the recursive size from sizeCache instead of File.length().
     */
    private boolean useDirCache;

    /**
     * Volatile because pause() may set it while refresh() is scanning on another thread, and the
     * scan must see the change.
     */
    private volatile boolean paused;
    private volatile boolean calculating;
    private final Object waitLock = new Object();

    /**
     * Keys are the path strings passed to getMd5. deleteFileTree removes by canonical path, so an
     * entry is dropped only if it was stored under that same string.
     */
    private Map<String, String> md5Cache;
    /**
     * Canonical path to SizeStats for every entry visited by the last refresh(), plain files
     * included.
     */
    private Map<String, SizeStats> sizeCache;

    /**
     * Double-checked locking: the local copy avoids a second volatile read on the fast path, and
     * the re-check under instanceLock stops two threads from each building an instance.
     */
    public static FileNodeManager getInstance() {
        FileNodeManager result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new FileNodeManager();
                }
            }
        }
        return result;
    }

    /**
     * Empties the old instance's caches and drops it, so the next getInstance builds a new manager
     * that re-reads the storage roots. Code still holding the old reference sees empty caches, so
     * its nodes fall back to File.length() sizes.
     */
    public static void reset() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.md5Cache.clear();
                instance.sizeCache.clear();
                instance.useDirCache = false;
            }
            instance = null;
        }
    }

    private void scanInternal(Map<String, SizeStats> sizes) {
        scanSizes(new File(internalRoot), sizes);
    }

    private void scanExternal(Map<String, SizeStats> sizes) {
        // No external root was found, so only internal storage is scanned.
        if (externalRoot != null) {
            scanSizes(new File(externalRoot), sizes);
        }
    }

    /**
     * Returns at once when no refresh is running. The while loop re-checks the flag after each
     * wake-up, and an interrupt is swallowed so the thread keeps waiting rather than leaving
     * early.
     */
    private void waitWhileCalculating() {
        synchronized (waitLock) {
            while (calculating) {
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads the whole file through DigestUtils and hex-encodes the 16-byte digest as 32 lowercase
     * characters. A missing or unreadable file raises an IOException and yields null.
     */
    private String computeMd5(String path) {
        try {
            return new String(Hex.encodeHex(DigestUtils.md5(new FileInputStream(new File(path)))));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Rebuilds the source under targetParentDoc depth first. When a folder cannot be created or
     * listed, that folder is recorded once and its children are skipped, so a single entry stands
     * for the whole subtree.
     */
    private void copyDocumentTree(Context context, DocumentFile sourceDoc, DocumentFile targetParentDoc,
                                  ArrayList<FileNode> nodes) {
        if (sourceDoc.isDirectory()) {
            DocumentFile targetDoc = targetParentDoc.createDirectory(sourceDoc.getName());
            if (targetDoc == null) {
                nodes.add(documentToNode(sourceDoc));
                return;
            }
            DocumentFile[] sources = sourceDoc.listFiles();
            if (sources == null) {
                nodes.add(documentToNode(sourceDoc));
                return;
            }
            for (DocumentFile source : sources) {
                copyDocumentTree(context, source, targetDoc, nodes);
            }
        } else {
            DocumentFile targetDoc = targetParentDoc.createFile(sourceDoc.getType(), sourceDoc.getName());
            // Short-circuit: the copy is not attempted when the target document could not be
            // created.
            if (targetDoc == null || !FileUtils.copyUri(context, sourceDoc, targetDoc)) {
                nodes.add(documentToNode(sourceDoc));
            }
        }
    }

    /**
     * targetFile is the path of the copy itself, not its parent. If it exists it is renamed first,
     * so an existing folder becomes a new "name (1)" folder instead of being merged into.
     */
    private void copyDocumentToFile(Context context, DocumentFile sourceDoc, File targetFile,
                                    ArrayList<FileNode> nodes) {
        if (targetFile.exists()) {
            targetFile = makeUniqueFile(targetFile);
        }
        if (sourceDoc.isDirectory()) {
            if (!targetFile.mkdir()) {
                nodes.add(documentToNode(sourceDoc));
                return;
            }
            DocumentFile[] sources = sourceDoc.listFiles();
            if (sources == null) {
                nodes.add(documentToNode(sourceDoc));
                return;
            }
            for (DocumentFile source : sources) {
                // Children are placed under the possibly renamed targetFile, so the whole subtree
                // follows the new name.
                File target = new File(targetFile, source.getName());
                copyDocumentToFile(context, source, target, nodes);
            }
        } else {
            try {
                // A false from createNewFile, a failed copy and an IOException during creation all
                // record the source and leave any partly written target in place.
                if (!targetFile.createNewFile() || !FileUtils.copyUriToFile(context, sourceDoc, targetFile)) {
                    nodes.add(documentToNode(sourceDoc));
                }
            } catch (IOException e) {
                nodes.add(documentToNode(sourceDoc));
            }
        }
    }

    private void copyFileToDocument(Context context, File sourceFile, DocumentFile targetParentDoc,
                                    ArrayList<FileNode> nodes) {
        // A symlinked folder takes the file branch, so the walk never follows links into their
        // targets and cannot loop.
        if (sourceFile.isDirectory() && !FileUtils.isSymLink(sourceFile.getAbsolutePath())) {
            DocumentFile targetDoc = targetParentDoc.createDirectory(sourceFile.getName());
            if (targetDoc == null) {
                nodes.add(fileToNode(sourceFile));
                return;
            }
            File[] sources = sourceFile.listFiles();
            if (sources == null) {
                nodes.add(fileToNode(sourceFile));
                return;
            }
            for (File source : sources) {
                copyFileToDocument(context, source, targetDoc, nodes);
            }
        } else {
            // The MIME type comes from the source path's extension through FileUtils.getMimeType.
            DocumentFile targetDoc = targetParentDoc.createFile(FileUtils.getMimeType(sourceFile.getAbsolutePath()),
                    sourceFile.getName());
            if (targetDoc == null || !FileUtils.copyFileToUri(context, sourceFile, targetDoc)) {
                nodes.add(fileToNode(sourceFile));
            }
        }
    }

    /**
     * Same shape as copyDocumentToFile for plain paths: the target is renamed if taken, symlinked
     * folders are treated as files, and failures are recorded per source item.
     */
    private void copyFileTree(File sourceFile, File targetFile, ArrayList<FileNode> nodes) {
        if (targetFile.exists()) {
            targetFile = makeUniqueFile(targetFile);
        }
        if (sourceFile.isDirectory() && !FileUtils.isSymLink(sourceFile.getAbsolutePath())) {
            if (!targetFile.mkdir()) {
                nodes.add(fileToNode(sourceFile));
                return;
            }
            File[] sources = sourceFile.listFiles();
            if (sources == null) {
                nodes.add(fileToNode(sourceFile));
                return;
            }
            for (File source : sources) {
                File target = new File(targetFile, source.getName());
                copyFileTree(source, target, nodes);
            }
        } else {
            try {
                if (!targetFile.createNewFile() || !FileUtils.copyFile(sourceFile, targetFile)) {
                    nodes.add(fileToNode(sourceFile));
                }
            } catch (IOException e) {
                nodes.add(fileToNode(sourceFile));
            }
        }
    }

    /**
     * Fills only the name, date, length and folder flag. path is set to the document name as well,
     * and parent, permissions and counts stay at their defaults.
     */
    private FileNode documentToNode(DocumentFile documentFile) {
        FileNode node = new FileNode();
        node.name = documentFile.getName();
        node.path = documentFile.getName();
        node.lastModified = documentFile.lastModified();
        node.length = documentFile.length();
        node.directory = documentFile.isDirectory();
        return node;
    }

    /**
     * Uses the cached SizeStats when refresh() recorded this canonical path. Otherwise it counts
     * direct children only and uses the entry's own length as its size.
     */
    private FileNode fileToNode(File file) {
        FileNode node = new FileNode();
        node.name = file.getName();
        node.path = FileUtils.canonicalize(file);
        node.totalSpace = file.getTotalSpace();
        node.lastModified = file.lastModified();
        node.length = file.length();
        node.directory = file.isDirectory();
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            node.parentPath = FileUtils.canonicalize(parentFile);
        }

        node.permissions = FileUtils.getFilePermissions(node.path);
        node.symlink = FileUtils.isSymbolicLink(file);

        SizeStats stats = sizeCache.get(node.path);
        if (stats != null) {
            // Only non-symlink folders, and only while useDirCache is set, take the recursive
            // cached size. Everything else keeps File.length().
            node.size = (useDirCache && node.directory && !node.symlink) ? stats.size : node.length;
            node.fileCount = stats.files;
            node.folderCount = stats.folders;
            node.symlinkCount = stats.symlinks;
            node.totalFileCount = stats.totalFiles;
            node.totalFolderCount = stats.totalFolders;
            node.totalSymlinkCount = stats.totalSymlinks;
        } else {
            node.size = node.length;
            // listFiles() returns null for a plain file or an unreadable folder, which leaves all
            // three counts at zero.
            File[] list = file.listFiles();
            if (list != null) {
                for (File f : list) {
                    // File.isDirectory follows links, so in this fallback a link to a folder
                    // counts as a folder, and symlinks are counted only among non-folder entries.
                    if (f.isDirectory()) {
                        ++node.folderCount;
                    } else {
                        ++node.fileCount;
                        if (FileUtils.isSymbolicLink(f)) ++node.symlinkCount;
                    }
                }
            }
        }
        // Share of the partition's total space. For example, 512 MiB on a 64 GiB partition gives
        // 0.0078125. When getTotalSpace() is 0, float division yields NaN or Infinity instead of
        // throwing.
        node.percent = (float) node.size / node.totalSpace;
        return node;
    }

    /**
     * Walks the File view to get child names, then looks each name up as a child document and
     * recurses. A child with no matching document is recorded and left in place. The folder itself
     * is deleted last, and md5Cache is not touched on this path.
     */
    private void deleteDocumentTree(File targetFile, DocumentFile sourceDoc, ArrayList<FileNode> nodes) {
        if (sourceDoc.isDirectory()) {
            File[] targetList = targetFile.listFiles();
            if (targetList != null) {
                for (File target : targetList) {
                    DocumentFile source = sourceDoc.findFile(target.getName());
                    if (source == null) nodes.add(fileToNode(target));
                    else deleteDocumentTree(target, source, nodes);
                }
            }
            if (!sourceDoc.delete()) nodes.add(fileToNode(targetFile));
        } else {
            if (!sourceDoc.delete()) nodes.add(fileToNode(targetFile));
        }
    }

    /**
     * The path is taken before deletion. A cached MD5 entry is dropped only when the delete
     * succeeds.
     */
    private void deleteFileTree(File deleteFile, ArrayList<FileNode> nodes) {
        String path = FileUtils.canonicalize(deleteFile);
        // A symlink is removed as a link and never descended into, so the linked folder's contents
        // survive.
        final boolean isSymLink = FileUtils.isSymLink(deleteFile.getAbsolutePath());
        if (!deleteFile.isDirectory() || isSymLink) {
            if (deleteFile.delete()) {
                md5Cache.remove(path);
            } else {
                nodes.add(fileToNode(deleteFile));
            }
        } else {
            // Children go first because File.delete() removes only empty folders. A failed child
            // therefore also makes the parent's delete fail, so both are reported.
            File[] list = deleteFile.listFiles();
            if (list != null) {
                for (File file : list) {
                    deleteFileTree(file, nodes);
                }
            }
            if (deleteFile.delete()) {
                md5Cache.remove(path);
            } else {
                nodes.add(fileToNode(deleteFile));
            }
        }
    }

    /**
     * PRIMARY collator strength compares base letters only, so "apple", "Apple" and "Äpple" tie.
     * When dirsFirst is set, the folder check runs before the sort order is applied, so descending
     * order still keeps folders above files. An unknown sortMode returns null, and Arrays.sort
     * then falls back to the elements' natural ordering.
     */
    private Comparator<FileNode> createComparator(int sortMode, int sortOrder, final boolean dirsFirst) {
        final Collator coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);
        Comparator<FileNode> comp;
        switch (sortMode) {
            case Options.SORT_BY_DATE:
                if (dirsFirst) {
                    comp = (object1, object2) -> {
                        if (object1.directory && !object2.directory) {
                            return -1;
                        } else if (!object1.directory && object2.directory) {
                            return 1;
                        }
                        // Any sortOrder other than ORDER_DESCENDING sorts ascending.
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            return -NumberUtils.compareLong(object1.lastModified, object2.lastModified);
                        } else {
                            return NumberUtils.compareLong(object1.lastModified, object2.lastModified);
                        }
                    };
                } else {
                    comp = (object1, object2) -> {
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            return -NumberUtils.compareLong(object1.lastModified, object2.lastModified);
                        } else {
                            return NumberUtils.compareLong(object1.lastModified, object2.lastModified);
                        }
                    };
                }
                break;
            case Options.SORT_BY_NAME:
                if (dirsFirst) {
                    comp = (object1, object2) -> {
                        String f1Name = object1.name;
                        String f2Name = object2.name;
                        if (object1.directory && !object2.directory) {
                            return -1;
                        } else if (!object1.directory && object2.directory) {
                            return 1;
                        }
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            return -coll.compare(f1Name, f2Name);
                        } else {
                            return coll.compare(f1Name, f2Name);
                        }
                    };
                } else {
                    comp = (object1, object2) -> {
                        String f1Name = object1.name;
                        String f2Name = object2.name;
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            return -coll.compare(f1Name, f2Name);
                        } else {
                            return coll.compare(f1Name, f2Name);
                        }
                    };
                }
                break;
            case Options.SORT_BY_SIZE:
                if (dirsFirst) {
                    comp = (object1, object2) -> {
                        if (object1.directory && !object2.directory) {
                            return -1;
                        } else if (!object1.directory && object2.directory) {
                            return 1;
                        }
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            // For folders, size is the recursive cached size only when fileToNode
                            // found stats for them; otherwise it is the folder's own length.
                            return -NumberUtils.compareLong(object1.size, object2.size);
                        } else {
                            return NumberUtils.compareLong(object1.size, object2.size);
                        }
                    };
                } else {
                    comp = (object1, object2) -> {
                        if (sortOrder == Options.ORDER_DESCENDING) {
                            return -NumberUtils.compareLong(object1.size, object2.size);
                        } else {
                            return NumberUtils.compareLong(object1.size, object2.size);
                        }
                    };
                }
                break;
            default:
                comp = null;
        }
        return comp;
    }

    /**
     * Sort codes accepted by createComparator. Ascending order has no constant, because any
     * sortOrder other than ORDER_DESCENDING is treated as ascending.
     */
    public static class Options {
        public static final int SORT_BY_NAME = 1;
        public static final int SORT_BY_SIZE = 2;
        public static final int SORT_BY_DATE = 3;

        public static final int ORDER_DESCENDING = 2;

        public boolean foldersFirst;
        public int sortMethod;
        public int sortOrder;
    }

    /**
     * files, folders and symlinks count direct children only, while the total* fields count the
     * whole subtree. size sums the lengths of non-folder entries and leaves out the folders' own
     * lengths.
     */
    private static class SizeStats {
        long size = 0;
        long files = 0;
        long folders = 0;
        long symlinks = 0;
        long totalFiles = 0;
        long totalFolders = 0;
        long totalSymlinks = 0;

        @Override
        public String toString() {
            return "size: " + size +
                    ", files: " + files +
                    ", folders: " + folders +
                    ", symlinks: " + symlinks +
                    ", total files: " + totalFiles +
                    ", total folders: " + totalFolders +
                    ", total symlinks: " + totalSymlinks;
        }
    }

    /**
     * Both roots are copied once here, so StoragePaths must be initialised first, and later
     * changes to its paths are seen only after reset().
     */
    private FileNodeManager() {
        md5Cache = new ConcurrentHashMap<>();
        sizeCache = new ConcurrentHashMap<>();
        useDirCache = true;
        paused = false;
        calculating = false;
        internalRoot = StoragePaths.getInternalPath();
        externalRoot = StoragePaths.getExternalPath();
    }

    /**
     * Static and uncached. It adds each folder's own length to its children's sizes, and does not
     * descend into symlinks. For example, a folder of length 4096 holding files of 10 and 20 bytes
     * gives 4126. An unlistable folder gives 0, its own length included.
     */
    public static long computeSize(String path) {
        File file = new File(path);
        boolean isSymLink = FileUtils.isSymLink(path);
        if (!isSymLink && file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList == null) return 0L;
            long size = 0L;
            for (File f : fileList) {
                size += computeSize(f.getAbsolutePath());
            }
            size += file.length();
            return size;
        } else {
            return file.length();
        }
    }

    /**
     * Post-order walk that stores stats for every visited entry in sizes under its canonical path,
     * the same key fileToNode looks up.
     */
    public SizeStats scanSizes(File target, Map<String, SizeStats> sizes) {
        SizeStats stats = new SizeStats();
        // Once a pause is requested during a refresh, each later call returns zeros without
        // storing anything, so parents finish with partial totals.
        if (calculating && paused) {
            return stats;
        }
        boolean isSymLink = FileUtils.isSymLink(target.getAbsolutePath());
        if (!target.isDirectory() || isSymLink) {
            stats.size += target.length();
        } else {
            File[] list = target.listFiles();
            if (list != null) {
                for (File file : list) {
                    boolean isSymbolicLink = FileUtils.isSymbolicLink(file);
                    // A symlinked folder counts as a symlink, not as a folder. Because isDirectory
                    // follows links, it is not counted as a file either.
                    if (file.isDirectory() && !isSymbolicLink) {
                        ++stats.folders;
                        ++stats.totalFolders;
                    } else {
                        if (!file.isDirectory()) {
                            ++stats.files;
                            ++stats.totalFiles;
                        }
                        if (isSymbolicLink) {
                            ++stats.symlinks;
                            ++stats.totalSymlinks;
                        }
                    }
                    // Every child is recursed into, and the child's own call decides whether to
                    // descend. Only size and the total* counts roll up. For example, folder A
                    // holds file f (100 bytes) and folder B, and B holds files of 10 and 20 bytes.
                    // This gives A.files=1, A.folders=1, A.totalFiles=3 and A.size=130.
                    SizeStats subStats = scanSizes(file, sizes);
                    stats.size += subStats.size;
                    stats.totalFiles += subStats.totalFiles;
                    stats.totalFolders += subStats.totalFolders;
                    stats.totalSymlinks += subStats.totalSymlinks;
                }
            }
        }
        sizes.put(FileUtils.canonicalize(target), stats);
        return stats;
    }

    /**
     * Builds into a fresh map and then merges it in. Because sizeCache is cleared first, readers
     * see an empty cache for the whole scan, and fileToNode falls back to direct-child counts.
     */
    public void refresh() {
        {
            calculating = true;
            ConcurrentHashMap<String, SizeStats> sizes = new ConcurrentHashMap<>();
            sizeCache.clear();
            scanInternal(sizes);
            // A pause requested during the internal scan skips the external root entirely.
            if (!paused) scanExternal(sizes);
            sizeCache.putAll(sizes);
            paused = false;
        }
        {
            // calculating is cleared under waitLock, so every thread woken in waitWhileCalculating
            // sees false and leaves its loop.
            synchronized (waitLock) {
                calculating = false;
                waitLock.notifyAll();
            }
        }
    }

    /**
     * Sorts in place. Arrays.sort on objects is stable, so equal elements keep their listing
     * order. A null or empty array is left untouched.
     */
    public void sortNodes(FileNode[] nodes, int sortMode, int sortOrder, boolean dirsFirst) {
        if (nodes == null || nodes.length == 0) return;
        Arrays.sort(nodes, 0, nodes.length, createComparator(sortMode, sortOrder, dirsFirst));
    }

    /**
     * With cache set, a stored hash is returned even if the file has changed since. A null result
     * is never stored, so a failed hash is retried on the next call.
     */
    public String getMd5(String path, boolean cache) {
        String md5;
        if (cache) {
            md5 = md5Cache.get(path);
            if (md5 == null) {
                md5 = computeMd5(path);
                if (md5 != null) {
                    md5Cache.put(path, md5);
                }
            }
        } else {
            md5 = computeMd5(path);
        }
        return md5;
    }

    /**
     * Blocks until any running refresh() finishes, and returns at once when none is running.
     * paused is cleared afterwards so the next refresh scans fully.
     */
    public void pause() {
        paused = true;
        waitWhileCalculating();
        paused = false;
    }

    /**
     * Drops only size stats. MD5 hashes are kept.
     */
    public void clearCache() {
        sizeCache.clear();
    }

    /**
     * An empty result means every item was copied.
     */
    public ArrayList<FileNode> copyDocToDoc(Context context, DocumentFile doc, DocumentFile target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        copyDocumentTree(context, doc, target, nodes);
        return nodes;
    }

    /**
     * Copies first, then clears or checks the source through deleteViaDocuments, unless the copy
     * failed. HashSet removes duplicates within each list but not across the two, and leaves the
     * order unspecified.
     */
    public ArrayList<FileNode> moveDocToDoc(Context context, DocumentFile doc,
                                            String path, DocumentFile target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        ArrayList<FileNode> docNodes = copyDocToDoc(context, doc, target);
        ArrayList<FileNode> fileNodes = docNodes.isEmpty() ?
                deleteViaDocuments(context, path) : new ArrayList<>();
        nodes.addAll(new HashSet<>(docNodes));
        nodes.addAll(new HashSet<>(fileNodes));
        return nodes;
    }

    public ArrayList<FileNode> copyDocToFile(Context context, DocumentFile doc, File target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        copyDocumentToFile(context, doc, target, nodes);
        return nodes;
    }

    /**
     * Same pattern as moveDocToDoc. path is the filesystem path of the source, used to delete it
     * only when the copy reported no failures.
     */
    public ArrayList<FileNode> moveDocToFile(Context context, DocumentFile doc,
                                             String path, File target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        ArrayList<FileNode> docNodes = copyDocToFile(context, doc, target);
        ArrayList<FileNode> fileNodes = docNodes.isEmpty() ?
                deleteViaDocuments(context, path) : new ArrayList<>();
        nodes.addAll(new HashSet<>(docNodes));
        nodes.addAll(new HashSet<>(fileNodes));
        return nodes;
    }

    /**
     * target is the parent document that receives the copy, unlike copyFileToFile, where target is
     * the copy's own path.
     */
    public ArrayList<FileNode> copyFileToDoc(Context context, File source, DocumentFile target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        copyFileToDocument(context, source, target, nodes);
        return nodes;
    }

    /**
     * A copy followed by deletion of the source makes a move. The source is kept whole where the
     * copy failed. Failures from both steps are merged.
     */
    public ArrayList<FileNode> moveFileToDoc(Context context, File source, DocumentFile target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        ArrayList<FileNode> docNodes = copyFileToDoc(context, source, target);
        ArrayList<FileNode> fileNodes = docNodes.isEmpty() ?
                deleteFiles(FileUtils.canonicalize(source)) : new ArrayList<>();
        nodes.addAll(new HashSet<>(docNodes));
        nodes.addAll(new HashSet<>(fileNodes));
        return nodes;
    }

    /**
     * target names the copy itself and is renamed with " (1)" if it already exists.
     */
    public ArrayList<FileNode> copyFileToFile(File source, File target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        copyFileTree(source, target, nodes);
        return nodes;
    }

    /**
     * Same move pattern for plain files. Where parts of the copy failed, the source is kept whole
     * and those failures are reported.
     */
    public ArrayList<FileNode> moveFileToFile(File source, File target) {
        ArrayList<FileNode> nodes = new ArrayList<>();
        ArrayList<FileNode> fileNodes = copyFileToFile(source, target);
        ArrayList<FileNode> restNodes = fileNodes.isEmpty() ?
                deleteFiles(FileUtils.canonicalize(source)) : new ArrayList<>();
        nodes.addAll(new HashSet<>(fileNodes));
        nodes.addAll(new HashSet<>(restNodes));
        return nodes;
    }

    /**
     * Waits for any refresh first. When no root document is found for the path, it falls back to
     * plain File deletion, which also prunes md5Cache.
     */
    public ArrayList<FileNode> deleteViaDocuments(Context context, String path) {
        waitWhileCalculating();
        ArrayList<FileNode> rest = new ArrayList<>();
        DocumentFile rootDoc = FileUtils.getRootDocumentFile(context, path);
        if (rootDoc == null) {
            deleteFileTree(new File(path), rest);
        } else {
            deleteDocumentTree(new File(path), rootDoc, rest);
        }
        return rest;
    }

    /**
     * Waits for any refresh, then deletes the tree through File.delete().
     */
    public ArrayList<FileNode> deleteFiles(String source) {
        waitWhileCalculating();
        ArrayList<FileNode> rest = new ArrayList<>();
        deleteFileTree(new File(source), rest);
        return rest;
    }

    /**
     * No existence check is made: a missing path yields a node with zero length and counts.
     */
    public FileNode getNode(String path) {
        return fileToNode(new File(path));
    }

    /**
     * Returns null when the path is not a folder or cannot be listed, and an empty array for an
     * empty folder.
     */
    public FileNode[] listNodes(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                FileNode[] nodes = new FileNode[fileList.length];
                for (int i = 0; i < fileList.length; ++i) {
                    nodes[i] = fileToNode(fileList[i]);
                }
                return nodes;
            }
        }
        return null;
    }

    public FileNode[] listSortedNodes(String path, int sortMode, int sortOrder, boolean dirsFirst) {
        FileNode[] nodes = listNodes(path);
        if (nodes != null) {
            sortNodes(nodes, sortMode, sortOrder, dirsFirst);
            return nodes;
        }
        return null;
    }

    /**
     * Also false during a refresh, because refresh() clears sizeCache before scanning.
     */
    public boolean hasCachedSizes() {
        return !sizeCache.isEmpty();
    }

    /**
     * Appends " (1)" until the name is free, keeping an extension that MimeTypeMap recognises. For
     * example, "report.txt" becomes "report (1).txt" and then "report (1) (1).txt". A name with an
     * unrecognised extension gets the suffix after the whole name.
     */
    private File makeUniqueFile(File file) {
        String path = file.getAbsolutePath();
        String ext = FileUtils.getFileExtension(path);
        String suffix = "";
        if (ext != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (type != null) {
                // The extra -1 also removes the dot before the extension.
                path = path.substring(0, path.lastIndexOf(ext) - 1);
                suffix = "." + ext;
            }
        }
        StringBuilder b = new StringBuilder(path);
        while (file.exists()) {
            file = new File(b.toString() + " (1)" + suffix);
            b.append(" (1)");
        }
        return file;
    }
}

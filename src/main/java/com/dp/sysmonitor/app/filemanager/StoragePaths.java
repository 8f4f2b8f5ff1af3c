/*
 * Resolves the internal emulated-storage root and a removable storage root into static fields, and
 * keeps total, free and used space for both in a lazily created singleton. initInternalPath must
 * run before getInternalPath returns a computed path, and getInstance resolves the external root
 * once before the constructor reads the space figures. The external root comes from the first
 * mounted removable volume reported by the mount service through reflection, then the
 * SECONDARY_STORAGE environment variable, then the second app-specific external files directory.
 * FileNodeManager copies both roots when it is first built, so they should be set before that.
 */
package com.dp.sysmonitor.app.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.UserManager;

import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {
    private static volatile StoragePaths instance;
    private final static Object instanceLock = new Object();

    private static String internalPath = "";
    /**
     * Stays null until initExternalPath finds a removable root.
     */
    private static String externalPath;

    /**
     * Set only together with a non-null externalPath.
     */
    private static boolean hasExternal;

    private ValueWithUnit internalUsed;
    private ValueWithUnit internalFree;
    private ValueWithUnit internalTotal;
    private ValueWithUnit externalFree;
    private ValueWithUnit externalUsed;
    private ValueWithUnit externalTotal;

    /**
     * The external path is resolved once, under the lock. A card mounted or removed later is not
     * picked up by this instance.
     */
    public static StoragePaths getInstance(Context context) {
        StoragePaths result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    initExternalPath(context);
                    instance = result = new StoragePaths();
                }
            }
        }
        return result;
    }

    public static String getInternalPath() {
        return internalPath;
    }

    @SuppressLint("DefaultLocale")
    private static String computeEmulatedPath(Context context) {
        String emulatedPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            UserHandle myUserHandle = UserHandle.getUserHandleForUid(android.os.Process.myUid());
            long myUserSerial = userManager.getSerialNumberForUser(myUserHandle);
            emulatedPath = String.format("/storage/emulated/%d", myUserSerial);
        } else {
            emulatedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return emulatedPath;
    }

    /**
     * Any failure of the reflective lookup falls through to the environment variable. Of a
     * ':'-separated list, only the first entry is used.
     */
    private static File findSdCardDir(Context context) {
        try {
            List<File> files = listRemovableVolumes(context);
            if (!files.isEmpty()) {
                return files.get(0);
            }
        } catch (Exception ignore) {
        }

        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            return new File(secondaryStorage.split(":")[0]);
        }

        return null;
    }

    /**
     * Reaches the hidden "mount" service through reflection and keeps only volumes that are
     * removable and in the MEDIA_MOUNTED state, in the order the service returns them. A missing
     * hidden method throws, and findSdCardDir catches it.
     */
    private static List<File> listRemovableVolumes(Context context) throws PackageManager.NameNotFoundException,
            ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<File> files = new ArrayList<>();

        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
        Method getService = serviceManagerClass.getDeclaredMethod("getService", String.class);
        if (!getService.isAccessible()) {
            getService.setAccessible(true);
        }
        IBinder mountService = (IBinder) getService.invoke(null, "mount");
        Class<?> stub = Class.forName("android.os.storage.IMountService$Stub");
        Method asInterface = stub.getDeclaredMethod("asInterface", IBinder.class);
        if (!asInterface.isAccessible()) {
            asInterface.setAccessible(true);
        }
        Object mountServiceObj = asInterface.invoke(null, mountService);
        Object[] storageVolumes;
        // API 23 and later expose getVolumeList with a uid, package name and flags, so the app's
        // own uid is looked up first.
        if (Build.VERSION.SDK_INT >= 23) {
            String pkgName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            //  getPackageInfo(String packageName, int flags)
            ApplicationInfo info = pm.getPackageInfo(pkgName, 0).applicationInfo;
            int uid = info.uid;
            Class<?> clazz = mountServiceObj.getClass();
            //  public StorageVolume[] getVolumeList(int uid, String packageName, int flags)
            Method getVolumeList = clazz.getDeclaredMethod("getVolumeList", int.class, String.class,
                    int.class);
            if (!getVolumeList.isAccessible()) {
                getVolumeList.setAccessible(true);
            }
            storageVolumes = (Object[]) getVolumeList.invoke(mountServiceObj, uid,
                    pkgName, 0);
        } else {
            Method getVolumeList = mountServiceObj.getClass().getDeclaredMethod("getVolumeList");
            if (!getVolumeList.isAccessible()) {
                getVolumeList.setAccessible(true);
            }
            storageVolumes = (Object[]) getVolumeList.invoke(mountServiceObj);
        }

        for (Object storageVolume : storageVolumes) {

            Class<?> clazz = storageVolume.getClass();
            Method isRemovable = clazz.getDeclaredMethod("isRemovable");
            if (!isRemovable.isAccessible()) isRemovable.setAccessible(true);
            boolean removable = (boolean) isRemovable.invoke(storageVolume);
            if (!removable) {
                continue;
            }
            Method getState = clazz.getDeclaredMethod("getState");
            if (!getState.isAccessible()) getState.setAccessible(true);
            String state = (String) getState.invoke(storageVolume);
            // Only the exact MEDIA_MOUNTED state passes, so a read-only volume is skipped.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                continue;
            }

            Method getPath = clazz.getDeclaredMethod("getPath");
            if (!getPath.isAccessible()) {
                getPath.setAccessible(true);
            }
            String absolutePath = (String) getPath.invoke(storageVolume);
            File dir = new File(absolutePath);
            files.add(dir);
        }
        return files;
    }

    public static String getExternalPath() {
        return externalPath;
    }

    public static boolean hasExternalStorage() {
        return hasExternal;
    }

    public static void initInternalPath(Context context) {
        internalPath = computeEmulatedPath(context);
    }

    private static void initExternalPath(Context context) {
        try {
            File storageDir = findSdCardDir(context);
            if (storageDir != null) {
                externalPath = storageDir.getAbsolutePath();
                hasExternal = true;
            }
        } catch (Exception ignore) {
        }

        // fallback if the block above fails to find externalPath
        if (!hasExternal && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            File[] externalFilesDirs = context.getExternalFilesDirs(null);
            if (externalFilesDirs.length >= 2 && externalFilesDirs[1] != null) {
                String path = externalFilesDirs[1].getAbsolutePath();
                try {
                    // Cuts the path just before "/Android". For example,
                    // "/storage/XXXX-XXXX/Android/data/<pkg>/files" becomes "/storage/XXXX-XXXX".
                    // Without "Android", substring gets a negative end index and throws, which
                    // clears both fields.
                    externalPath = path.substring(0, path.indexOf("Android") - 1);
                    hasExternal = true;
                } catch (Exception e) {
                    externalPath = null;
                    hasExternal = false;
                }
            }
        }
    }

    public static boolean isExternalPath(String path) {
        // Matches externalPath anywhere in the string, not only as a prefix.
        return hasExternal && path.contains(externalPath);
    }

    public static boolean isStoragePath(String path) {
        // && binds tighter than ||, so an exact match with internalPath counts even when there is
        // no external storage.
        return hasExternal && path.equals(externalPath) || path.equals(internalPath);
    }

    private StoragePaths() {
        internalUsed = new SizeValue();
        internalFree = new SizeValue();
        internalTotal = new SizeValue();
        externalFree = new SizeValue();
        externalUsed = new SizeValue();
        externalTotal = new SizeValue();
        updateInternal();
        // Without a card, the external figures keep their freshly constructed SizeValue state.
        if (hasExternal) {
            updateExternal();
        }
    }

    public ValueWithUnit getExternalTotal() {
        return externalTotal;
    }

    public ValueWithUnit getExternalUsed() {
        return externalUsed;
    }

    /**
     * Returns -1 as a marker when the total is not positive, for example when no card was
     * measured.
     */
    public float getExternalUsedRatio() {
        if (externalTotal.getOriginalValue() > 0) {
            return (float) (externalUsed.getOriginalValue() / externalTotal.getOriginalValue());
        } else {
            return -1.0f;
        }
    }

    public ValueWithUnit getInternalTotal() {
        return internalTotal;
    }

    public ValueWithUnit getInternalUsed() {
        return internalUsed;
    }

    public float getInternalUsedRatio() {
        if (internalTotal.getOriginalValue() > 0) {
            return (float) (internalUsed.getOriginalValue() / internalTotal.getOriginalValue());
        } else {
            return -1.0f;
        }
    }

    /**
     * Used is derived as total minus free, so a 64 GB volume with 20 GB free reports 44 GB used.
     * Callers must check hasExternalStorage first, because new File(null) throws a
     * NullPointerException.
     */
    public void updateExternal() {
        File external = new File(externalPath);
        externalTotal.setValue(external.getTotalSpace());
        externalFree.setValue(external.getFreeSpace());
        externalUsed.setValue(externalTotal.getOriginalValue() - externalFree.getOriginalValue());
    }

    /**
     * Same derivation for the internal root. File.getTotalSpace() returns 0 for a path that does
     * not exist, which makes all three figures 0 and the ratio -1.
     */
    public void updateInternal() {
        File internal = new File(internalPath);
        internalTotal.setValue(internal.getTotalSpace());
        internalFree.setValue(internal.getFreeSpace());
        internalUsed.setValue(internalTotal.getOriginalValue() - internalFree.getOriginalValue());
    }
}

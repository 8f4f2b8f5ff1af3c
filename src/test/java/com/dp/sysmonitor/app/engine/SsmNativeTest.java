package com.dp.sysmonitor.app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dp.sysmonitor.app.filemanager.FileUtils;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The five JNI functions of libSSM. */
@RunWith(RobolectricTestRunner.class)
public class SsmNativeTest {

    private static Object call(Class<?> c, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = String.class;
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static long getconf(String name) throws Exception {
        Process p = new ProcessBuilder("getconf", name).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return Long.parseLong(r.readLine().trim());
        }
    }

    @Test
    public void pageSizeAndClockTicksAreThisMachines() throws Exception {
        assertEquals(getconf("PAGESIZE"), call(ActiveProcessesMonitor.class, "getMemPageSizeNative"));
        assertEquals(getconf("CLK_TCK"), call(CpuMonitor.class, "getCpuTimeUnitNative"));
    }

    @Test
    public void pathPermissionsAndSymlinks() throws Exception {
        File dir = Files.createTempDirectory("ssm").toFile();
        File file = new File(dir, "f.txt");
        Files.write(file.toPath(), new byte[] {1});
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        File link = new File(dir, "link");
        Files.createSymbolicLink(link.toPath(), file.toPath());
        try {
            String real = file.getCanonicalPath();
            assertEquals(real, call(FileUtils.class, "getCanonicalPath", dir + "/./link"));
            assertEquals("-rwxr-x---", call(FileUtils.class, "getFilePermissions", file.getPath()));
            assertEquals('d', ((String) call(FileUtils.class, "getFilePermissions", dir.getPath())).charAt(0));
            assertEquals("", call(FileUtils.class, "getFilePermissions", dir + "/missing"));
            assertTrue((Boolean) call(FileUtils.class, "isSymLink", link.getPath()));
            assertFalse((Boolean) call(FileUtils.class, "isSymLink", file.getPath()));
        } finally {
            link.delete();
            file.delete();
            dir.delete();
        }
    }
}

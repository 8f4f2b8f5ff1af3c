package com.dp.sysmonitor.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed /proc files for a test. The tests run as root in the device stand-in's own mount
 * namespace (README), where a bind mount over a /proc file changes what the app reads there.
 */
public final class ProcFiles {
    private ProcFiles() {}

    /** Runs the action while each path reads as the text after it: path, text, path, text... */
    public static void with(Runnable action, String... pathsAndTexts) throws Exception {
        List<String> mounted = new ArrayList<>();
        try {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                File file = File.createTempFile("proc", null);
                file.deleteOnExit();
                Files.writeString(file.toPath(), pathsAndTexts[i + 1]);
                run("mount", "--bind", file.getPath(), pathsAndTexts[i]);
                mounted.add(pathsAndTexts[i]);
            }
            action.run();
        } finally {
            for (String path : mounted) run("umount", path);
        }
    }

    private static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}

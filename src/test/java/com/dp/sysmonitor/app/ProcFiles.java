/*
 * Overlays /proc files for the length of one action by bind-mounting temporary files over them,
 * and always unmounts what it mounted.
 */
package com.dp.sysmonitor.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

/**
 * Fixed /proc files for a test. The tests run as root in the device stand-in's own mount
 * namespace (README), where a bind mount over a /proc file changes what the app reads there.
 */
public final class ProcFiles {
    private ProcFiles() {}

    /** Runs the action while each path reads as the text after it: path, text, path, text... */
    public static void with(Runnable action, String... pathsAndTexts) throws Exception {
        int mounted = 0;
        try {
            // mounted advances only after a mount succeeds, so the finally block unmounts exactly
            // the paths that were mounted. An odd argument count fails with
            // ArrayIndexOutOfBoundsException at the last path.
            for (; mounted < pathsAndTexts.length; mounted += 2) {
                File file = File.createTempFile("proc", null);
                file.deleteOnExit();
                Files.writeString(file.toPath(), pathsAndTexts[mounted + 1]);
                run("mount", "--bind", file.getPath(), pathsAndTexts[mounted]);
            }
            action.run();
        } finally {
            for (int i = 0; i < mounted; i += 2) run("umount", pathsAndTexts[i]);
        }
    }

    private static void run(String... command) throws Exception {
        // A nonzero exit fails the test with the command line as the message.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}

/*
 * Tests the shell session API under Robolectric. A session is keyed by an id from
 * ShellManager.nextSessionId; the id is opened, its ShellRunner is fetched and used, and the
 * session is closed again. A second test runs single commands, one through a freshly built shell
 * and one through ShellManager. Each result is checked for exit status and for its standard output
 * split into lines.
 */
package com.dp.sysmonitor.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.shell.CommandResult;
import com.dp.sysmonitor.app.util.shell.ShellBuilder;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.shell.ShellRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellRunnerTest {

    @Test
    public void sessionRunsCommandsAndReportsTheirStatus() throws IOException {
        // The same id later keys getSession, IoUtils.catFileReader and closeSession, so it must be
        // fetched first.
        int id = ShellManager.nextSessionId();
        // openShell reports whether the session started, and the test stops here if it did not.
        assertTrue(ShellManager.openShell(id));
        ShellRunner shell = ShellManager.getSession(id);
        try {
            // output without a final newline is still a line of its own
            CommandResult ok = shell.run("echo one; printf two");
            assertTrue(ok.isSuccess());
            // Output comes back one array element per line, with the newline characters removed.
            assertArrayEquals(new String[] {"one", "two"}, ok.getStdOut());

            CommandResult failed = shell.run("ls /no/such/dir");
            // ls on a missing directory exits non-zero, which isSuccess reports as false.
            assertFalse(failed.isSuccess());

            // the session stays alive and keeps its state after a failed command
            shell.run("X=42");
            // X, set by the previous run call, is still visible here, so every run on the session
            // goes to the same shell.
            assertArrayEquals(new String[] {"42"}, shell.run("echo $X").getStdOut());

            File f = File.createTempFile("shell", ".txt");
            try (FileWriter w = new FileWriter(f)) {
                w.write("first\nsecond\n");
            }
            // The reader is bound to the session id and returns the file's lines in order, then
            // null at the end.
            BufferedReader r = IoUtils.catFileReader(id, f);
            assertEquals("first", r.readLine());
            assertEquals("second", r.readLine());
            assertNull(r.readLine());
            f.delete();
        } finally {
            // Closing in finally means a failed assertion still leaves no session open.
            ShellManager.closeSession(id);
        }
        // After closing, the manager no longer returns a runner for this id.
        assertNull(ShellManager.getSession(id));
    }

    @Test
    public void oneOffAndRootCommands() throws IOException {
        // Exit status 3 makes the result a failure, yet the output printed before the exit is
        // still captured.
        CommandResult exit3 = ShellRunner.runWith(ShellBuilder.create(), "echo out; exit 3");
        assertFalse(exit3.isSuccess());
        assertArrayEquals(new String[] {"out"}, exit3.getStdOut());

        // ShellManager's one-off command runs through su
        CommandResult root = ShellManager.runCommand("id -u");
        assertTrue(root.isSuccess());
        // id -u prints the numeric user id, and 0 is the root user.
        assertArrayEquals(new String[] {"0"}, root.getStdOut());
    }
}

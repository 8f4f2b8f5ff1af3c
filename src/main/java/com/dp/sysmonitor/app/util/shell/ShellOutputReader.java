/*
 * Exposes a command's standard output as a character stream. The constructor runs the command once
 * on the given session and keeps its lines, and read then replays them with a newline after each
 * line.
 */
package com.dp.sysmonitor.app.util.shell;

import java.io.IOException;
import java.io.Reader;

public class ShellOutputReader extends Reader {
    private String[] lines;
    private int charPos;
    private int lineIndex;

    @Override
    public int read(char buf[], int offset, int len) {
        // Example: lines {"ab", "c"} read as a, b, newline, c, newline. A read of length 3 returns
        // "ab\n", and once everything is consumed the next call returns -1.
        if (lineIndex == lines.length) {
            return -1;
        }

        int start = offset;
        int written = 0;
        for (int i = offset, skipped = 0; i < start + len; i++, skipped++) {
            if (lineIndex == lines.length) {
                break;
            }
            // At the end of the current line it emits a newline and moves to the next line, so the
            // last line also ends with one.
            if (charPos == lines[lineIndex].length()) {
                buf[offset + skipped] = '\n';
                charPos = 0;
                lineIndex++;
            } else {
                buf[offset + skipped] = lines[lineIndex].charAt(charPos);
                charPos++;
            }
            written++;
        }
        return written;
    }

    @Override
    public void close() {
        lines = null;
    }

    public ShellOutputReader(ShellRunner shellSession, String command) throws IOException {
        this(shellSession, command, false);
    }

    /**
     * When outputOnly is false, as through the public constructor, the session is left open for
     * the caller.
     */
    private ShellOutputReader(ShellRunner shellSession, String command, boolean outputOnly) throws IOException {
        if (shellSession == null) {
            throw new IOException("shellSession is null");
        }
        CommandResult res = shellSession.run(command);
        lines = res.getStdOut();
        charPos = 0;
        lineIndex = 0;

        if (outputOnly) {
            shellSession.close();
        }
    }
}

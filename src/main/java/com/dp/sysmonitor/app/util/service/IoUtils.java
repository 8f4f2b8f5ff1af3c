/*
 * Null-tolerant helpers that close streams and readers and discard close errors, plus factories
 * that wrap a file, a shell command's output or a cat of a path in a BufferedReader. The shell
 * variants either fetch a session by id from ShellManager or use a given ShellRunner. Every
 * factory returns null instead of throwing when opening fails, so callers must check for null and
 * close what they receive, for example with closeReader.
 */
package com.dp.sysmonitor.app.util.service;

import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.shell.ShellOutputReader;
import com.dp.sysmonitor.app.util.shell.ShellRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public final class IoUtils {

    // Closes the given stream and ignores any error while doing so.
    static public void closeInputStream(InputStream stream) {
        // Null is accepted, so callers can close in a finally block even when opening failed.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
    }

    static public void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
    }

    static public void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {}
        }
    }


    //
    // BufferedReader factory methods
    //

    // Attaches to an existing shell session
    static public BufferedReader openProcReader(int id, String command) {
        // An IOException from getting the session or starting the command becomes null.
        try {
            return new BufferedReader(new ShellOutputReader(
                    ShellManager.getSession(id), command));
        } catch (IOException e) {
            return null;
        }
    }

    static public BufferedReader openShellReader(ShellRunner shell, String command) {
        try {
            return new BufferedReader(new ShellOutputReader(shell, command));
        } catch (IOException e) {
            return null;
        }
    }

    static public BufferedReader catFileReader(int id, File file) {
        return openProcReader(id, "cat " + file.getAbsolutePath());
    }

    static public BufferedReader catProcReader(int id, String filePath) {
        // Same as catFileReader, except the path string is passed unchanged, whether relative or
        // absolute.
        return openProcReader(id, "cat " + filePath);
    }

    static public BufferedReader catShellReader(ShellRunner shell, String filePath) {
        return openShellReader(shell, "cat " + filePath);
    }


    static public BufferedReader openFileReader(File file) {
        try {
            // FileReader decodes with the default charset.
            return new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            // A missing or unopenable file yields null rather than an exception.
            return null;
        }
    }

    static public BufferedReader openPathReader(String filePath) {
        try {
            return new BufferedReader(new FileReader(filePath));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

}

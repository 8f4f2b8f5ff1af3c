/*
 * Keeps one shell process open across calls. The constructor starts it, together with a daemon
 * thread that drains its standard error. run writes each command followed by an echo of a marker
 * and the exit status, then reads stdout up to that marker, and close ends the process. runWith
 * instead starts a fresh shell for each command and reads it to its end.
 */
package com.dp.sysmonitor.app.util.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A shell process ("sh", or "su" when the ShellBuilder says so) that runs commands one after the
 * other. Each command's stdout lines and exit code come back as a CommandResult. Standard error
 * never mixes into stdout: with redirectErrors its lines go to the result's error output,
 * otherwise they are dropped.
 */
public class ShellRunner {
    /**
     * Written after each command by run and searched for in stdout to find where that command's
     * output stops.
     */
    private static final String END_MARK = "__shell_runner_end__";

    private final ShellBuilder config;
    private final Process process;
    private final OutputStream stdin;
    private final BufferedReader stdout;
    private final List<String> errLines = new ArrayList<>();

    public ShellRunner(ShellBuilder config) throws IOException {
        this.config = config;
        process = start(config);
        stdin = process.getOutputStream();
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Standard error is always read, even when its lines are dropped, so the shell does not
        // stall on a full error pipe.
        drain(new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)),
                config.redirectErrors ? errLines : null);
    }

    private static Process start(ShellBuilder config) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(config.command);
        pb.environment().putAll(config.env);
        return pb.start();
    }

    private static Thread drain(final BufferedReader reader, final List<String> lines) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (lines == null) continue;
                        // The list is filled here and read and cleared on the caller's thread, so
                        // both sides lock it.
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ignored) {}
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Runs the command in this session and waits for it. Throws IOException when the shell has
     * ended or cannot be written to.
     */
    public synchronized CommandResult run(String command) throws IOException {
        // For the command ls, this writes "ls" and then "echo __shell_runner_end__ $?", so the
        // line after ls's output is "__shell_runner_end__ 0" on success, giving exit code 0. The
        // method is synchronized on the runner, so calls from several threads take turns.
        stdin.write((command + "\necho " + END_MARK + " $?\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();

        List<String> out = new ArrayList<>();
        String line;
        while ((line = stdout.readLine()) != null) {
            int mark = line.indexOf(END_MARK);
            if (mark < 0) {
                out.add(line);
                continue;
            }
            // Output without a final newline ends up in front of the mark.
            if (mark > 0) {
                // For the line "abc__shell_runner_end__ 2", the list gets "abc" and the exit code
                // is 2.
                out.add(line.substring(0, mark));
            }
            int exitCode;
            try {
                exitCode = Integer.parseInt(line.substring(mark + END_MARK.length()).trim());
            } catch (NumberFormatException e) {
                // Anything after the marker that is not a number counts as exit code 1.
                exitCode = 1;
            }
            String[] err;
            synchronized (errLines) {
                // Takes the error lines gathered since the last call and empties the list for the
                // next command.
                err = errLines.toArray(new String[0]);
                errLines.clear();
            }
            return new CommandResult(exitCode, config.successExitValues, out.toArray(new String[0]), err);
        }
        // Reaching the end of stdout before the marker means the shell process has ended.
        throw new IOException("shell ended");
    }

    public void close() {
        try {
            // Asks the shell to exit before its streams close; write errors are ignored because
            // the process is destroyed right after anyway.
            stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.close();
        } catch (IOException ignored) {}
        try {
            stdout.close();
        } catch (IOException ignored) {}
        process.destroy();
    }

    /**
     * Starts a shell from the config, gives it the command as its input and waits for it to end.
     * The result carries the shell's exit code.
     */
    public static CommandResult runWith(ShellBuilder config, String command) throws IOException {
        // Uses one process per call, so nothing is shared with a ShellRunner instance.
        Process p = start(config);
        List<String> err = new ArrayList<>();
        Thread errThread = drain(new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8)),
                config.redirectErrors ? err : null);
        OutputStream in = p.getOutputStream();
        try {
            in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            // Closing stdin gives the shell end of input, so it exits after the command.
            in.close();
        } catch (IOException ignored) {
            // the shell may end before reading its input
        }
        List<String> out = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Stdout is read to its end before waitFor, so a command with much output cannot fill the
        // pipe and block the wait.
        while ((line = reader.readLine()) != null) {
            out.add(line);
        }
        reader.close();
        int exitCode;
        try {
            exitCode = p.waitFor();
            // Joining the error thread makes sure every error line is in the list before it is
            // copied. An interrupt destroys the process and is rethrown as IOException.
            errThread.join();
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException(e);
        }
        synchronized (err) {
            return new CommandResult(exitCode, config.successExitValues, out.toArray(new String[0]), err.toArray(new String[0]));
        }
    }
}

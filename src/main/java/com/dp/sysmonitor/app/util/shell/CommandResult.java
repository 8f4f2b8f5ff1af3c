/*
 * Holds a finished shell command's exit code, its output and error lines, and the exit codes that
 * count as success.
 */
package com.dp.sysmonitor.app.util.shell;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CommandResult {

    private int exitCode;
    private Set<Integer> successExitValues;
    private String[] stdOut;
    private String[] errOut;

    /**
     * Exit code 1 with an empty success set, so isSuccess returns false.
     */
    static CommandResult failure() {
        return new CommandResult(1, new HashSet<>());
    }

    CommandResult(int exitCode, Set<Integer> successExitValues) {
        this(exitCode, successExitValues, new String[0], new String[0]);
    }

    CommandResult(int exitCode, Set<Integer> successExitValues, String[] stdOut, String[] errOut) {
        this.exitCode = exitCode;
        this.successExitValues = successExitValues;
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public boolean isSuccess() {
        // An empty set means only 0 succeeds; otherwise membership decides. With {0, 1}, exit 1
        // succeeds; with {1}, exit 0 fails.
        if (successExitValues.isEmpty()) {
            return exitCode == 0;
        }
        return successExitValues.contains(exitCode);
    }

    public String[] getStdOut() {
        // Returns the stored array itself, so a caller's changes show in this result.
        return stdOut;
    }

    @Override
    public String toString() {
        return "CommandResult{" +
                "mExitCode=" + exitCode +
                ", mStdOut=" + Arrays.toString(stdOut) +
                ", mErrOut=" + Arrays.toString(errOut) +
                ", mSuccessExitValues=" + successExitValues +
                '}';
    }
}

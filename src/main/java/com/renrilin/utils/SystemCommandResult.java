/*
 * An immutable record of a command's exit code and its captured standard output and error. Only
 * stdout has a getter, while toString shows all three.
 */
package com.renrilin.utils;

/**
 * The exit code and output of a system command. The default result, for a command that could not
 * be started, has exit code -1 and no output.
 */
public class SystemCommandResult {

    private final int exitCode;
    private final String stdOut;
    private final String stdErr;

    public SystemCommandResult() {
        // An exit code of -1 marks a result that has no real exit code.
        this(-1, null, null);
    }

    public SystemCommandResult(int exitCode, String stdOut, String stdErr) {
        this.exitCode = exitCode;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
    }

    public String getStdOut() {
        return stdOut;
    }

    @Override
    public String toString() {
        return "SystemCommandResult[exitCode=" + exitCode + ", stdOut=" + stdOut + ", stdErr=" + stdErr + "]";
    }
}

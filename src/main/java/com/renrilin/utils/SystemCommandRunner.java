/*
 * Runs an external command through a ProcessBuilder and drains its standard output and error on
 * two background threads into optional Appendable buffers and OutputStreams. Fluent setters fill
 * the sink fields and adjust the builder. start() then launches the process and starts one
 * StreamReader per stream. It then either joins both readers and waits for the exit code or, in
 * async mode, returns 0 at once. The static runForResult and run helpers split a command line,
 * capture both streams into StringBuilders and wrap them with the exit code in a
 * SystemCommandResult. Sinks and mode must be set before start(), since the readers receive the
 * field values at that moment.
 */
package com.renrilin.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SystemCommandRunner class provides a useful interface for running system commands, either synchronously or asynchronously, with output copied to
 * string buffers and/or redirected to output streams. Asynchronous mode is enabled by specifying async = true; this assures that system commands will not
 * block if they are not expected to terminate quickly.
 */
public class SystemCommandRunner {
    private static final Logger log = Logger.getLogger(SystemCommandRunner.class.getName());

    /**
     * Destinations for standard output and error; a stream whose sinks are both null is still read
     * to its end and its data dropped, so the child does not stall on a full pipe.
     */
    private Appendable stdOutString;
    private OutputStream stdOutStream;
    private Appendable stdErrString;
    private OutputStream stdErrStream;
    /**
     * When true, start() waits neither for the readers nor for the process and reports 0, so a
     * long-running command does not block the caller.
     */
    private boolean async = false;

    /**
     * Exit code start() reports when the calling thread is interrupted before the process exit
     * code has been read.
     */
    private static int ERROR = Integer.MAX_VALUE;
    private final ProcessBuilder processBuilder;

    /**
     * Constructor for SystemCommandRunner
     * 
     * @param pb
     *            - process builder describing the command to run
     */
    public SystemCommandRunner(ProcessBuilder pb) {
        // The builder is used as given, so its environment, working directory and redirect setting
        // are kept rather than cleared.
        processBuilder = pb;
    }
    
    /**
     * Defaults to clearing the environment, so the child starts with no inherited variables unless
     * they are added through environment().
     */
    public SystemCommandRunner(String command) {
        this(command, true);
    }

    /**
     * The command line is split on the space character by LangUtils.split before reaching the
     * builder; the String[] form takes each element as one argument.
     */
    public SystemCommandRunner(String command, boolean clearEnvironment) {
        this(convertToArray(command), clearEnvironment);
    }

    /**
     * Constructor for SystemCommandRunner
     * 
     * @param systemCommand
     *            - String array representing command and arguments
     */
    public SystemCommandRunner(String[] systemCommand) {
        this(systemCommand, true);
    }

    public SystemCommandRunner(String[] systemCommand, boolean clearEnvironment) {
        processBuilder = new ProcessBuilder();
        if (clearEnvironment) {
            // ProcessBuilder starts with a copy of this JVM's environment; clearing it here
            // removes every inherited variable for the child.
            processBuilder.environment().clear();
        }
        processBuilder.command(systemCommand);
    }

    public SystemCommandRunner stdOut(OutputStream os) {
        this.stdOutStream = os;
        return this;
    }

    public SystemCommandRunner stdOut(Appendable buffer) {
        this.stdOutString = buffer;
        return this;
    }

    public SystemCommandRunner stdErr(OutputStream os) {
        this.stdErrStream = os;
        return this;
    }

    public SystemCommandRunner stdErr(Appendable buffer) {
        this.stdErrString = buffer;
        return this;
    }

    /**
     * With true, the child's error output is merged into standard output, so the stdOut sinks
     * receive both and the stdErr sinks receive nothing.
     */
    public SystemCommandRunner redirectErrorStream(boolean redirect) {
        processBuilder.redirectErrorStream(redirect);
        return this;
    }

    public boolean redirectErrorStream() {
        return processBuilder.redirectErrorStream();
    }

    public SystemCommandRunner directory(File workingDir) {
        processBuilder.directory(workingDir);
        return this;
    }

    public File directory() {
        return processBuilder.directory();
    }

    /**
     * The map belongs to the builder, so entries put here become the child's environment on the
     * next start().
     */
    public Map<String, String> environment() {
        return processBuilder.environment();
    }

    public SystemCommandRunner async(boolean asynchronous) {
        this.async = asynchronous;
        return this;
    }

    /**
     * Returns the process exit code in synchronous mode, 0 in async mode, or ERROR if interrupted;
     * an IOException from launching the process propagates to the caller.
     */
    public int start() throws IOException {
        // The check skips building the string when INFO is off; each argument is followed by a
        // space, so ["df", "-k"] logs "start: df -k ".
        if (log.isLoggable(Level.INFO)) {
            StringBuilder cmd = new StringBuilder();
            for (String s : processBuilder.command()) {
                cmd.append(s).append(" ");
            }
            log.info("start: " + cmd);
        }
        Process p = processBuilder.start();
        int exitCode = ERROR;
        try {
            // Each stream is read on its own thread so that neither pipe can fill and block the
            // child while the other one is being read.
            Thread iThread = new Thread(new StreamReader(p.getInputStream(), stdOutString, stdOutStream));
            Thread eThread = new Thread(new StreamReader(p.getErrorStream(), stdErrString, stdErrStream));

            iThread.start();
            eThread.start();

            // Joining both readers before waitFor means every byte has reached the sinks by the
            // time the method returns.
            if (async == false) {
                iThread.join();
                eThread.join();
                exitCode = p.waitFor();
            } else {
                // The readers keep writing after return in this mode, so buffers passed to stdOut
                // and stdErr may still be growing.
                exitCode = 0;
            }
        } catch (InterruptedException ie) {
        }
        return exitCode;
    }

    /**
     * Class for use with SystemCommandRunner Handles reading incoming stream (stdout and stderr normally) as well as redirection to (optional) StringBuilder and
     * OutputStream objects.
     */
    static class StreamReader implements Runnable {
        private InputStream is = null;
        private Appendable sb = null;
        private OutputStream redirect = null;
        private final int bufSize = 1024;

        /**
         * Either sink may be null; bytes then go only to the other one, or nowhere if both are
         * null.
         */
        public StreamReader(InputStream is, Appendable sb, OutputStream redirect) {
            this.is = is;
            this.sb = sb;
            this.redirect = redirect;
        }

        /**
         * Reads up to bufSize bytes at a time until end of stream and hands each chunk to both
         * sinks; a read error ends the loop after its stack trace is printed.
         */
        public void run() {
            try {
                byte[] buf = new byte[bufSize];
                int readByteCount;

                while ((readByteCount = is.read(buf)) != -1) {
                    // Each chunk is decoded with the platform default charset before being
                    // appended.
                    if (sb != null) {
                        // TODO: make this code, or the entire class charset aware
                        String str = new String(buf, 0, readByteCount);
                        sb.append(str);
                    }
                    // The raw bytes are written unchanged, so an OutputStream sink gets the exact
                    // output.
                    if (redirect != null)
                        redirect.write(buf, 0, readByteCount);
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Shared by the String constructors and runForResult(String).
     */
    private static String[] convertToArray(String cmd) {
        return LangUtils.split(cmd, ' ');
    }

    public static SystemCommandResult runForResult(String command) {
        return runForResult(convertToArray(command));
    }

    /**
     * Uses the String[] constructor, so the command runs synchronously with an empty environment.
     */
    public static SystemCommandResult runForResult(String[] command) {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // Kept only if start() throws; otherwise replaced by the real exit code.
        int exitCode = 1;
        SystemCommandResult result = new SystemCommandResult();
        try {
            exitCode = new SystemCommandRunner(command).stdOut(out).stdErr(err).start();
        } catch (IOException e) {
            log.log(Level.WARNING, "IOException running system command: " + LangUtils.toString(command) + " Message: " + e.getMessage());
            // When the command cannot be started, the caller gets the no-argument
            // SystemCommandResult rather than null.
            return result;
        }
        result = new SystemCommandResult(exitCode, out.toString(), err.toString());
        // Any standard error output is logged as a warning, even when the exit code is 0.
        if (err.length() > 0) {
            log.log(Level.WARNING, "System command " + LangUtils.toString(command) + " had error. standard error=\n" + err.toString() + "\nstandard out=" + out.toString());
        }
        return result;
    }

    public static String run(String command) {
        SystemCommandResult result = runForResult(command);
        // Returns only standard output; the exit code and standard error are dropped.
        return result != null ? result.getStdOut() : null;
    }

    private static void checkExitCode(int exitCode, int expectedExitCode, String label) {
        if (exitCode == expectedExitCode)
            System.out.println(label + ": SUCCESS");
        else
            System.out.println(label + ": ERROR");
    }

    /**
     * Runs four fixed commands and prints the standard output of each.
     */
    public static void main(String[] args) {
        int SUCCESS = 0;

        System.out.println("======== df -k ==========");
        System.out.println(run("df -k"));

        System.out.println("======== vmstat ==========");
        System.out.println(run("vmstat"));

        System.out.println("======== w ==========");
        System.out.println(run("w"));

        System.out.println("======== cat /proc/stat ==========");
        System.out.println(run("cat /proc/stat"));
    }
}

/*
 * Starts an external program from a one-line command, either waiting for its exit code or not, and
 * reports the computer's name through Network. The command string is split on whitespace into
 * arguments. A first argument naming a file inside the working folder is made absolute, and a
 * non-executable .sh file is handed to /bin/sh. Failures are logged and returned as false, not
 * thrown.
 */
package com.ixlatra.common.util;

import com.renrilin.net.Network;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the launch scripts of the upgrade and the desktop, and names this computer.
 */
public class SystemUtil {
    private static final Logger log = Logger.getLogger(SystemUtil.class.getName());

    private SystemUtil() {
    }

    public static String getComputerName() {
        return Network.getComputerName();
    }

    /**
     * Same as the four-argument form, with the environment of this process passed on.
     */
    public static boolean executeCommand(String command, File dir, boolean background) {
        return executeCommand(command, dir, background, false);
    }

    /**
     * Runs the command (program and arguments separated by spaces) in the given folder. A program
     * that is a file in that folder is started from there; a shell script that may not be executed
     * directly is run through /bin/sh.
     *
     * @param background
     *            true: return once the process started; false: wait for it to end
     * @param clearEnv
     *            true: start the process without the environment variables of this process
     * @return background: whether the process started; else whether it ended with exit code 0
     */
    public static boolean executeCommand(String command, File dir, boolean background, boolean clearEnv) {
        final List<String> args = new ArrayList<String>();
        // Quoting is not understood: every run of whitespace ends an argument. Trimming first and
        // skipping empty parts turns a blank command into an empty list, which is caught below.
        for (String part : command.trim().split("\\s+")) {
            if (part.length() > 0) {
                args.add(part);
            }
        }
        if (args.isEmpty()) {
            log.warning("executeCommand: empty command");
            return false;
        }
        final File program = new File(dir, args.get(0));
        // Only a relative program name that exists as a file in dir is rewritten; anything else is
        // left for the process start to resolve.
        if (!new File(args.get(0)).isAbsolute() && program.isFile()) {
            args.set(0, program.getAbsolutePath());
            if (program.getName().endsWith(".sh") && !program.canExecute()) {
                // Inserted in front, so the script path becomes the shell's argument.
                args.add(0, "/bin/sh");
            }
        }
        final ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(dir);
        // Error output is merged into standard output, and that goes to this process's own output,
        // so the child never blocks on a full pipe that nobody reads.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        if (clearEnv) {
            pb.environment().clear();
        }
        try {
            final Process process = pb.start();
            if (background) {
                // The child keeps running, and its exit code is never read.
                return true;
            }
            final int exit = process.waitFor();
            if (exit != 0) {
                log.warning("Command ended with exit code " + exit + ", command=" + command + ", dir=" + dir);
            }
            return exit == 0;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to execute command=" + command + ", dir=" + dir + ", " + e, e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

/*
 * Answers Spotlight questions by running mdutil and mdfind as child processes and reading their
 * standard output line by line, and by reading the backup-exclusion extended attribute directly.
 * The single shared instance caches only a positive indexing status. findChanged builds its query
 * with QE: a relative change-time bound joined with a filter that drops excluded items.
 * SpotlightFileWatcherDriver uses it for polling.
 */
package com.renrilin.os.mac.spotlight;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spotlight, the Mac metadata index, reached through its command-line tools (mdutil, mdfind) and
 * the extended attributes it reads.
 */
public class Spotlight {
    private static final Logger log = Logger.getLogger(Spotlight.class.getName());

    /** Attribute Time Machine sets on items excluded from backup. */
    private static final String EXCLUDE_ATTRIBUTE = "com_apple_backup_excludeItem";
    private static final String EXCLUDE_XATTR = "com.apple.metadata:" + EXCLUDE_ATTRIBUTE;
    private static final String EXCLUDE_VALUE = "com.apple.backupd";

    private static final Spotlight instance = new Spotlight();

    /** Once seen enabled, indexing is taken to stay enabled. */
    private volatile boolean available;

    private Spotlight() {
    }

    public static Spotlight getInstance() {
        return instance;
    }

    /**
     * Whether Spotlight indexes the startup volume ("mdutil -s /" says indexing is enabled).
     */
    public boolean isSpotlightAvailable() {
        // Until indexing is seen as enabled, every call runs mdutil again. Racing threads are
        // harmless because they can only set the flag to true.
        if (!available) {
            try {
                for (String line : run("mdutil", "-s", "/")) {
                    if (line.contains("Indexing enabled")) {
                        available = true;
                        break;
                    }
                }
            } catch (IOException e) {
                // A failed run is logged at FINE only and leaves available false, so the method
                // reports false.
                log.log(Level.FINE, "Spotlight status unknown, " + e);
            }
        }
        return available;
    }

    /**
     * Whether the item carries the Time Machine exclusion. False when it can't be read.
     */
    public boolean isExcludedFromBackup(String path) {
        try {
            Path p = new File(path).toPath();
            UserDefinedFileAttributeView view = Files.getFileAttributeView(p, UserDefinedFileAttributeView.class);
            if (view == null || !view.list().contains(EXCLUDE_XATTR)) {
                return false;
            }
            // The buffer is sized from the attribute's length, so read() fills it and array()
            // holds exactly the value.
            ByteBuffer value = ByteBuffer.allocate(view.size(EXCLUDE_XATTR));
            view.read(EXCLUDE_XATTR, value);
            // the value is a property list holding the string
            String text = new String(value.array(), StandardCharsets.ISO_8859_1);
            return text.contains(EXCLUDE_VALUE);
        } catch (FileSystemException e) {
            return false;
        } catch (Exception e) {
            log.log(Level.FINE, "Unable to read backup exclusion of " + path + ", " + e);
            return false;
        }
    }

    /**
     * The items under dir whose attributes changed in the last given seconds, leaving out those
     * excluded from backup.
     */
    public List<File> findChanged(File dir, long seconds) throws IOException {
        // mdfind's relative time: with seconds = 11 the bound is $time.now(-11), eleven seconds
        // before mdfind runs. The leading '$' makes QE leave it unquoted.
        String time = "$time.now(" + (-seconds) + ")";
        String query = QE.and(QE.gt("kMDItemAttributeChangeDate", time), QE.notEq(EXCLUDE_ATTRIBUTE, EXCLUDE_VALUE));
        List<File> files = new ArrayList<File>();
        for (String line : run("mdfind", "-onlyin", dir.getAbsolutePath(), query)) {
            if (line.length() > 0) {
                files.add(new File(line));
            }
        }
        return files;
    }

    private static List<String> run(String... command) throws IOException {
        // Standard error is discarded, so a tool writing to it cannot block while standard output
        // is being read.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> lines = new ArrayList<String>();
        try {
            process.getOutputStream().close();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                in.close();
            }
            // Output is read to the end before waiting, because a child can block on a full stdout
            // pipe. The exit status is not checked, so a failing tool just yields whatever lines
            // it printed.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted running " + command[0], e);
        } finally {
            // Runs on every path, including an interrupted wait, so no child process is left
            // behind.
            process.destroy();
        }
        return lines;
    }
}

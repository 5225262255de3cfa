/*
 * Batch tool that runs BlockManifestDiagnostics over one or many computer archive directories and
 * tallies the results. The constructor reads its settings from system properties once, building an
 * optional throttler and duplicate-block cache that every archive then shares. execute picks
 * directories through getComputerDirs, runs diagnoseBMF on each in turn and folds each outcome
 * into the single Stats instance, which is logged at the end. A failure on one directory is logged
 * and counted, and the loop goes on to the next.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BlockManifestDiagnostics;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.MultiSourceBlockManifest;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A runner for running block manifest diagnostics against the entire datatree. 
 * Requires specifying the starting data tree directory via the command line. 
 * Can specify the archive type via a system property: 'isBackupTarget' (defaults to destination). 
 * Can throttle how many to run via a system property: 'numToCheck' (defaults to everything).
 * Can dump the blocks to comma-separated files via a system property: 'dumpToCSV' (defaults to false).
 * Can verify block checksums via a system properties: 'verifyChecksums' (defaults to false).
 * A throttle rate is a value between 1 and 100 for percentage of work that should be done.
 * Can configure the size of the block map via system properties: 'bmd.initialCapacity' and 'bmd.loadFactor'
 */
public class BlockManifestDiagnosticRunner {
    private static final Logger log = Logger.getLogger(BlockManifestDiagnosticRunner.class.getName());
    private final boolean isBackupTarget;
    private final int numToCheck;
    private final boolean dumpToCSV;
    private final boolean verifyChecksums;
    /**
     * Null unless throttleRate is set; one instance is shared by every archive diagnosed in the
     * run.
     */
    private Throttler.ThrottlerInstance throttlerInstance;
    /**
     * Null unless analyzeDuplicates is true. It is shared across all archives so duplicates
     * between them can be seen, and its overall stats are logged after the loop.
     */
    private BlockManifestDiagnostics.DuplicateBlockCache duplicateBlockCache;
    
    /**
     * Counters for the whole run, updated by execute and diagnoseBMF and never reset.
     */
    private final Stats stats = new Stats();
    
    public BlockManifestDiagnosticRunner() {
        // The default of Integer.MAX_VALUE means that in practice there is no limit.
        numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
        dumpToCSV = SystemProperties.getOptionalBoolean("dumpToCSV", false);
        verifyChecksums = SystemProperties.getOptionalBoolean("verifyChecksums", false);
        isBackupTarget = SystemProperties.getOptionalBoolean("isBackupTarget", false);
        // throttleRate has no default, so when the property is absent throttling stays off.
        Integer throttleRate = SystemProperties.getOptionalInt("throttleRate");
        if (throttleRate != null) {
            // Values outside 1..100 fail construction with a RuntimeException before any directory
            // is touched.
            if (throttleRate < 1 || throttleRate > 100) {
                throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + throttleRate);
            }
            Throttler t = new Throttler(1000L); // 1 second
            // The rate is a percentage of the 1000 cycle: 25 gives a run duration of 250, and 100
            // gives 1000, the whole cycle.
            t.setRunDuration(throttleRate * 10);
            throttlerInstance = t.getInstance();
        }
        boolean analyzeDuplicates = SystemProperties.getOptionalBoolean("analyzeDuplicates", false);
        if (analyzeDuplicates) {
            log.info("Analyzed duplicates is ON");
            duplicateBlockCache = new BlockManifestDiagnostics.DuplicateBlockCache();
        }
    }
    
    public void execute(File startingDir, File guidFile) {
        final Stopwatch st = new Stopwatch();
        log.info("STARTING BLOCK MANIFEST DIAGNOSTICS for startingDir=" + startingDir);
        if (!startingDir.isDirectory()) {
            log.warning("Starting point dir is not a directory! " + startingDir);
            return;
        }
        final File[] computerDirs = getComputerDirs(startingDir, guidFile);
        final int num = computerDirs.length;
        log.info("#computerDirs=" + num);
        // An empty list only draws a warning; the loop then does nothing and the summary is still
        // logged.
        if (num == 0) {
            log.warning("**** NO COMPUTERS FOUND **** in " + startingDir);
        }
        for (int i = 0; i < computerDirs.length; i++) {
            final File computerDir = computerDirs[i];
            log.fine((i + 1) + "/" + num + "; computerDir=" + computerDir);
            try {
                // Counted before diagnosing, so a directory that throws still counts toward
                // numComputers and toward the numToCheck limit.
                stats.numComputers++;
                diagnoseBMF(computerDir);
                long guid = Long.valueOf(computerDir.getName());
                log.fine(guid + ": ------------------------------------------------------------------------------------------"); 
                // The limit is tested only after a successful diagnosis. With numToCheck=2, a
                // first directory that throws leaves the count at 1, and a second that succeeds
                // brings it to 2 and stops the loop.
                if (stats.numComputers >= numToCheck) {
                    log.info("Reached limit to check. numToCheck=" + numToCheck);
                    break;
                }
            } 
            catch (Throwable e) {
                log.log(Level.WARNING, "Exception checking computerDir=" + computerDir + ", " + e, e);
                stats.numExceptions++;
            }
        }
        log.info("DONE with BLOCK MANIFEST DIAGNOSTICS for startingDir=" + startingDir + ", time(ms)=" + 
                st.stop() + ", stats=" + stats);
        // Duplicate stats are logged only when the cache exists and at least one directory was
        // attempted.
        if (stats.numComputers > 0 && duplicateBlockCache != null) {
            duplicateBlockCache.logOverallStats();
        }
    }
    
    /**
     * Three cases, tried in order: startingDir is itself a guid folder, a guid file lists names
     * under startingDir, or every qualifying child directory is scanned.
     */
    private File[] getComputerDirs(File startingDir, File guidFile) {
        // This test comes first, so passing a guid folder ignores any guid file.
        if (isValidGuidDir(startingDir)) {
            log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir); 
            return new File[] { startingDir };
        }
        final ArrayList<File> files = new ArrayList<File>();
        if (guidFile != null) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(guidFile));
                String guid;
                while ((guid=reader.readLine()) != null) {
                    // Each line is trimmed and resolved against startingDir. A blank line resolves
                    // to startingDir itself, which has already failed the guid-name test, so it is
                    // logged and skipped.
                    guid = guid.trim();
                    final File computerDir = new File(startingDir + "/" + guid);
                    if (!computerDir.exists() || !computerDir.isDirectory() || !isValidGuidDir(computerDir)) {
                        log.warning("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
                        continue;
                    }
                    files.add(computerDir);
                }
                reader.close();
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
        } 
        else {
            final File[] children = startingDir.listFiles();
            for (final File child : children) {
                // Plain files are skipped, and so are directories whose names are not long enough
                // digit strings; the latter are logged at FINER.
                if (!child.isDirectory()) {
                    continue;
                }
                if (!isValidGuidDir(child)) {
                    log.finer("This is not a computer backup repository root: " + child.getAbsolutePath());
                    continue;
                }
                files.add(child);
            }
        }
        return files.toArray(new File[files.size()]);
    }
    
    private static boolean isValidGuidDir(File dir) {
        // A guid folder name is 15 or more digits and nothing else: "123456789012345" qualifies,
        // while "12345678901234" and "1234567890123456a" do not.
        return Pattern.matches("\\d{15,}", dir.getName());
    }
    
    private void diagnoseBMF(File computerDir) throws Throwable {
        // A name longer than a long can hold passes the digit test but throws
        // NumberFormatException here; execute catches it and counts it as an exception.
        final long guid = Long.valueOf(computerDir.getName());
        final IBlockManifest bmf;
        if (isBackupTarget) {
            bmf = new MultiSourceBlockManifest(computerDir.getAbsolutePath());
        } 
        else {
            bmf = new MultiBlockArchive(computerDir.getAbsolutePath());
        }
        try {
            bmf.open();
            // An unlocked manifest is counted in numFailedToLock and skipped without diagnosis,
            // and the finally block still closes it.
            if (!bmf.isLocked()) {
                log.fine(guid  + ": Skipping BMF that failed to lock " + bmf);
                stats.numFailedToLock++;
                return;
            }
            final BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, bmf);
            diagnostics.setDumpToCSV(dumpToCSV);
            diagnostics.setVerifyChecksums(verifyChecksums);
            if (throttlerInstance != null) {
                diagnostics.setThrottlerInstance(throttlerInstance);
            }
            // The cross-archive cache is attached only to non-target archives, so it receives none
            // when isBackupTarget is set.
            if (duplicateBlockCache != null && !isBackupTarget) {
                diagnostics.setDuplicateBlockCache(duplicateBlockCache);
            }
            diagnostics.diagnose();
            stats.numDiagnosed++;
            // One diagnosis can raise several counters, because invalid blocks, sequence problems
            // and lost blocks are tallied independently.
            if (diagnostics.getNumInvalid() > 0) {
                stats.numWithInvalidBlocks++;
            }
            final BlockManifestDiagnostics.Summary s = diagnostics.getSequenceSummary();
            // A single upward skip is tolerated: numSkipsUp of 1 is not counted and 2 is, while
            // any out-of-order count above zero is counted.
            if (s.numOutOfOrder > 0 || s.numSkipsUp > 1) {
                stats.numWithSequenceProblems++;
            }
            if (s.numBlocksLost > 0) {
                stats.numWithBlocksLost++;
            }
        } 
        finally {
            // Runs on every path, including the lock-failure return and exceptions thrown by
            // diagnose.
            DataFile.close(bmf);
        }
    }

    public static class Stats {
        private long numComputers;
        private long numDiagnosed;
        private long numFailedToLock;
        private long numWithMissingBMF;
        private long numWithInvalidBlocks;
        private long numWithSequenceProblems;
        private long numWithBlocksLost;
        private long numExceptions;
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Stats[");
            buffer.append("numComputers = ").append(numComputers);
            buffer.append(", numDiagnosed = ").append(numDiagnosed);
            buffer.append(", numFailedToLock = ").append(numFailedToLock);
            buffer.append(", numWithMissingBMF = ").append(numWithMissingBMF);
            buffer.append(", numWithInvalidBlocks = ").append(numWithInvalidBlocks);
            buffer.append(", numWithSequenceProblems = ").append(numWithSequenceProblems);
            buffer.append(", numWithBlocksLost = ").append(numWithBlocksLost);
            buffer.append(", numExceptions = ").append(numExceptions);
            buffer.append("]");
            return buffer.toString();
        }
    }
    
    public static void main(String[] args) {
        // Fewer than two arguments prints usage and exits with status 0; arguments after the third
        // are ignored.
        if (args.length < 2) {
            System.out.println("Usage: java " + BlockManifestDiagnosticRunner.class.getName() + 
                    " <startingDir> <logLevel> [<guidFile>]");
            System.out.println("Where: ");
            System.out.println("- startingDir => starting dir that includes multiple guid folders or a specific guid folder ");
            System.out.println("- logLevel => the Java logging level (OFF,SEVERE,WARNING,INFO,FINE,FINER,FINEST)");
            System.out.println("- guidFile => optional file contain a list of guids to run (must exist in the startingDir)");
            System.out.println("Optional system properties: ");
            System.out.println("- isBackupTarget => 'true' to run against source side block manifests");
            System.out.println("- numToCheck => the number to check in this run");
            System.out.println("- dumpToCSV => 'true' to dump the blocks to a comma-separated file");
            System.out.println("- verifyChecksums => 'true' to verify the MD5 checksums (destination-side only)");
            System.out.println("- throttleRate => the throttler rate between 1 and 100 (100% means run the entire cycle)");
            System.out.println("- analyzeDuplicates => 'true' to analyze for duplicate blocks across archives");
            System.out.println("- bmd.initialCapacity => the initial capacity of the block hash map");
            System.out.println("- bmd.loadFactor => the load factor of the block hash map");
            System.exit(0);
        }
        final File startingDir = new File(args[0]).getAbsoluteFile();
        // Level.parse accepts the standard level names or an integer, and throws
        // IllegalArgumentException for anything else, which propagates out of main.
        final Level lvl = Level.parse(args[1]);
        Format42.start(lvl);
        File guidFile = null;
        if (args.length > 2) {
            String name = args[2];
            // When LangUtils.hasValue rejects the third argument, guidFile stays null and the
            // directory scan is used instead.
            if (LangUtils.hasValue(name)) {
                guidFile = new File(name);
            }
        }
        new BlockManifestDiagnosticRunner().execute(startingDir, guidFile);
    }
}

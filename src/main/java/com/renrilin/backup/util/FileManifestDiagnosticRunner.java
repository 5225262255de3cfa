/*
 * Walks a backup store made of per-computer directories named with 15 or more digits. It opens
 * each directory's cpfmf and cphdf pair as a FileManifest and tallies the entries by kind into one
 * shared Stats object. Live files also feed two FileSizeCache instances: a fresh one for each
 * computer and one that builds up across the whole run, each grouping files into power-of-two size
 * buckets with their version counts. execute picks the directories, diagnoses them one at a time,
 * logs the per-computer and running tables after each, and logs the totals at the end. System
 * properties read in the constructor cap how many computers are checked and can throttle the entry
 * loop.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.exception.DebugException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FileManifestDiagnosticRunner {

  private static final Logger log = Logger.getLogger(FileManifestDiagnosticRunner.class.getName());

  /**
   * Upper bound on the computers counted in execute; it defaults to Integer.MAX_VALUE, which in
   * effect means no limit.
   */
  private final int numToCheck;
  /**
   * Stays null unless throttleRate is set, in which case diagnoseFMF throttles once per manifest
   * entry.
   */
  private Throttler.ThrottlerInstance throttlerInstance;

  private final Stats stats = new Stats();
  /**
   * Kept for the whole run, so the overall table logged after each computer covers every computer
   * seen so far.
   */
  private final FileSizeCache overallFileSizeCache = new FileSizeCache();

  private final boolean logMaxVersions;

  public FileManifestDiagnosticRunner() {
    numToCheck = SystemProperties.getOptionalInt("numToCheck", Integer.MAX_VALUE);
    final Integer throttleRate = SystemProperties.getOptionalInt("throttleRate");
    if (throttleRate != null) {
      // For example throttleRate=25 gives a run duration of 250 against the 1000 passed to the
      // Throttler constructor. Values outside 1-100 stop construction with a RuntimeException.
      if (throttleRate < 1 || throttleRate > 100) {
        throw new RuntimeException("Invalid 'throttleRate'!  Must be 1-100.  throttleRate=" + throttleRate);
      }
      Throttler t = new Throttler(1000L);
      t.setRunDuration(throttleRate * 10);
      throttlerInstance = t.getInstance();
    }

    logMaxVersions = SystemProperties.getOptionalBoolean("logMaxVersions", false);
  }

  /**
   * Counters bumped by execute and diagnoseFMF on a single thread with no synchronization;
   * toString is what execute logs at the end.
   */
  public static class Stats {
    private long numComputers;
    private long numDiagnosed;
    private long numMissingFiles;
    private long numFailedToLock;
    private long numExceptions;
    
    private long numFiles;
    private long numDirs;
    private long numSymlinks;
    private long numResourceFiles;
    
    private long numDeleted;
    private long numRemoved;

    @Override
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Stats[");
      buffer.append("numComputers = ").append(numComputers);
      buffer.append(", numDiagnosed = ").append(numDiagnosed);
      buffer.append(", numMissingFiles = ").append(numMissingFiles);
      buffer.append(", numFailedToLock = ").append(numFailedToLock);
      buffer.append(", numExceptions = ").append(numExceptions);
      buffer.append(", numFiles = ").append(numFiles);
      buffer.append(", numDirs = ").append(numDirs);
      buffer.append(", numSymlinks = ").append(numSymlinks);
      buffer.append(", numResourceFiles = ").append(numResourceFiles);
      buffer.append(", numDeleted = ").append(numDeleted);
      buffer.append(", numRemoved = ").append(numRemoved);
      buffer.append("]");
      return buffer.toString();
    }
  }

  /**
   * Counts how many files have a given number of versions, grouped into buckets by file size (power of two).
   */
  private class FileSizeCache {

    private class Bucket {
      // number of files
      long numFiles;
      // total number of versions in this bucket
      long numVersions;
      // total number of files in this bucket that have 2 or more versions
      long numFilesWith2Versions;
      // total number of versions for files in this bucket that have 2 or more versions
      long numVersionsOfFilesWith2Versions;
      // the max versions for any single file in this bucket
      long maxVersions;
    }

    /**
     * A TreeMap makes logStats print buckets in ascending size order, so zero-length files under
     * key -1 come first.
     */
    private final Map<Integer, Bucket> sizes;

    public FileSizeCache() {
      sizes = new TreeMap<Integer, Bucket>();
    }

    public void addFile(FileId fileId, long fileLength, int numVersions) {
      // The bucket key is the ceiling of the log2 of the length, so 1000 and 1024 bytes both land
      // in bucket 10 (printed as 1024) and 1025 lands in 11. Lengths of zero or below go to -1.
      Integer i = fileLength > 0 ? (int) Math.ceil(MathUtils.log2(fileLength)) : -1;
      Bucket b = sizes.get(i);
      if (b == null) {
        b = new Bucket();
        sizes.put(i, b);
      }
      b.numFiles++;
      b.numVersions += numVersions;
      // Only files with two or more versions feed the second pair of counters, so logStats can
      // report an average among files that actually have history.
      if (numVersions > 1) {
        b.numFilesWith2Versions++;
        b.numVersionsOfFilesWith2Versions += numVersions;
      }

      // maxVersions starts at 0, so the first file in a bucket with any versions sets it. With
      // logMaxVersions on, a new maximum can be logged once per cache, because both caches see the
      // same file.
      if (numVersions > b.maxVersions) {
        b.maxVersions = numVersions;
        if (logMaxVersions) {
          log.info("New maxVersions=" + b.maxVersions + ", fileId=" + fileId);
        }
      }
    }

    public void logStats() {
      // The header names the columns in order: key, 2^key bytes, the file and version totals with
      // their average, the same three for files with two or more versions, and then the maximum.
      log.info("b, bytes, numFiles, numVersions, avgNumVersions, numFiles2, numVersions2, avgNumVersions2, max");
      DecimalFormat bytesFormat = new DecimalFormat("#");
      DecimalFormat avgFormat = new DecimalFormat("#.00");
      for (Integer key : sizes.keySet()) {
        Bucket v = sizes.get(key);
        double avgNumVersions = MathUtils.getRatio(v.numVersions, v.numFiles);
        double avgNumVersions2 = MathUtils.getRatio(v.numVersionsOfFilesWith2Versions, v.numFilesWith2Versions);
        log.info(key + ", " + bytesFormat.format(Math.pow(2, key)) + ", " + v.numFiles + ", " + v.numVersions + ", " + avgFormat.format(avgNumVersions) + ", " + v.numFilesWith2Versions + ", " + v.numVersionsOfFilesWith2Versions + ", " + avgFormat.format(avgNumVersions2) + ", " + v.maxVersions);
      }
    }
  }

  public void execute(File startingDir, File guidFile) {

    Stopwatch st = new Stopwatch();
    log.info("STARTING FILE MANIFEST DIAGNOSTICS for startingDir=" + startingDir);

    if (!startingDir.isDirectory()) {
      log.warning("Starting point dir is not a directory! " + startingDir);
      return;
    }

    File[] computerDirs = getComputerDirs(startingDir, guidFile);
    int num = computerDirs.length;
    log.info("#computerDirs=" + num);
    if (num == 0) {
      log.warning("**** NO COMPUTERS FOUND **** in " + startingDir);
    }

    for (int i = 0; i < computerDirs.length; i++) {
      File computerDir = computerDirs[i];
      log.fine((i + 1) + "/" + num + "; computerDir=" + computerDir);
      try {

        // Parsing fails for digit strings above Long.MAX_VALUE, such as any 20-digit name, which
        // the directory pattern still admits. The catch below then counts the failure in
        // numExceptions.
        long guid = Long.valueOf(computerDir.getName());
        log.fine(guid + ": ------------------------------------------------------------------------------------------");
        // A computer counts toward the limit before it is diagnosed, so the loop stops right after
        // the numToCheck-th one. A numToCheck of 1 or less still diagnoses one computer.
        stats.numComputers++;
        diagnoseFMF(computerDir);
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
    log.info("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    log.info("DONE with FILE MANIFEST DIAGNOSTICS for startingDir=" + startingDir + ", time(ms)=" + st.stop());
    log.info("" + stats);
    overallFileSizeCache.logStats();
  }

  private File[] getComputerDirs(File startingDir, File guidFile) {

    // A starting dir that is itself a digit-named folder is diagnosed alone, and any guid file is
    // ignored.
    if (isValidGuidDir(startingDir)) {
      log.info("Starting dir IS a guid folder, using it - startingDir=" + startingDir);
      return new File[] {startingDir};
    }

    ArrayList<File> files = new ArrayList<File>();
    if (guidFile != null) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(guidFile));
        String guid;
        while ((guid = reader.readLine()) != null) {
          // Each line is trimmed and resolved under startingDir. Blank or non-numeric lines fail
          // the checks and are only logged.
          guid = guid.trim();
          File computerDir = new File(startingDir + "/" + guid);
          if (computerDir.exists() && computerDir.isDirectory() && isValidGuidDir(computerDir)) {
            files.add(computerDir);
          } else {
            log.warning("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
          }
        }
        reader.close();
      } catch (Exception e) {
        // A read failure prints the stack trace and keeps the directories collected up to that
        // point.
        e.printStackTrace();
      }
    } else {
      File[] children = startingDir.listFiles();
      for (File child : children) {
        if (child.isDirectory()) {
          if (!isValidGuidDir(child)) {
            log.finer("This is not a computer backup repository root: " + child.getAbsolutePath());
          } else {
            files.add(child);
          }
        }
      }
    }
    return files.toArray(new File[files.size()]);
  }

  private static boolean isValidGuidDir(File dir) {
    // Matches names made only of digits, with at least 15 of them.
    return Pattern.matches("\\d{15,}", dir.getName());
  }

  private void diagnoseFMF(File computerDir) throws Throwable {
    final String fmfPath = computerDir + "/" + "cpfmf";
    final String hdfPath = computerDir + "/" + "cphdf";

    // Both files must exist; a computer missing either one is counted and skipped without opening
    // anything.
    if (!(new File(fmfPath).exists()) || !(new File(hdfPath).exists())) {
      log.warning("fmf or hdf missing!");
      stats.numMissingFiles++;
      return;
    }

    FileSizeCache fileSizeCache = new FileSizeCache();
    try {
      FileManifest fmf = new FileManifest(fmfPath, hdfPath);
      try {
        fmf.open();
        // An unlocked manifest is counted but is still read and still included in numDiagnosed.
        if (!fmf.isLocked()) {
          stats.numFailedToLock++;
        }
        stats.numDiagnosed++;

        int numEntries = fmf.getNumEntries();
        int entryCount = 0;
        
        IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
        while (iter.hasNext()) {
          FileManifest.FileManifestEntry entry = iter.next();
          entryCount++;
          
          if (throttlerInstance != null) {
            throttlerInstance.throttle();
          }
          
          // Logs a progress line every 100,000 entries, such as 200000/450000, against the total
          // the manifest reports.
          if (entryCount % 100000 == 0) {
            log.info("  " + entryCount + "/" + numEntries);
          }

          // Removed entries are counted and skipped, so they appear in no type counter or size
          // bucket.
          if (entry.isRemoved()) {
            stats.numRemoved++;
            continue;
          }

          final SecureFileVersion sfv = entry.getSecureFileVersion();
          final Version v = sfv.getVersion();
          // Deleted entries are still classified by type below, so numDeleted overlaps numFiles,
          // numDirs and the other type counters.
          if (v.isDeleted()) {
            stats.numDeleted++;
          }

          if (sfv.isFile()) {
            stats.numFiles++;
            // Only live files reach the size caches. Their size is the version's source length and
            // their version count comes from the file history.
            if (!v.isDeleted()) {
              // add to stats
              final FileId fileId = entry.getFileId();
              final long sourceLength = v.getSourceLength();
              FileHistory fileHistory = fmf.getFileHistory(entry.getFileHistoryPointer());
              int numVersions = fileHistory.getNumVersions();
              fileSizeCache.addFile(fileId, sourceLength, numVersions);
              overallFileSizeCache.addFile(fileId, sourceLength, numVersions);
            }
          } else if (sfv.isDirectory()) {
            stats.numDirs++;
          } else if (sfv.isSymlink()) {
            stats.numSymlinks++;
          } else if (sfv.isResourceFile()) {
            stats.numResourceFiles++;
          }
        }
      } finally {
        // Closed even when iteration fails, before the exception reaches the outer catch.
        fmf.close();
      }

      log.info("---- archive stats ----");
      fileSizeCache.logStats();

      // The overall table is cumulative, so it grows with each computer and is logged once more at
      // the end of execute.
      log.info("==== overall stats ====");
      overallFileSizeCache.logStats();
    } catch (Throwable t) {
      // Failures are wrapped and logged but not rethrown, so execute's numExceptions does not
      // count them and the next computer still runs.
      DebugException d = new DebugException("Exception diagnosing file manifest for " + computerDir + ", " + t, t);
      log.log(Level.WARNING, d.getMessage(), d);
    }
  }

  public static void main(String[] args) {
    // Prints usage and exits with status 0 when startingDir or logLevel is missing.
    if (args.length < 2) {
      System.out.println("Usage: java " + FileManifestDiagnosticRunner.class.getName() + " <startingDir> <logLevel> [<guidFile>]");
      System.out.println("Where: ");
      System.out.println("- startingDir => starting dir that includes multiple guid folders or a specific guid folder ");
      System.out.println("- logLevel => the Java logging level (OFF,SEVERE,WARNING,INFO,FINE,FINER,FINEST)");
      System.out.println("- guidFile => optional file contain a list of guids to run (must exist in the startingDir)");
      System.out.println("Optional system properties: ");
      System.out.println("- numToCheck => the number to check in this run");
      System.out.println("- throttleRate => the throttler rate between 1 and 100 (100% means run the entire cycle)");
      System.out.println("- logMaxVersions(true|false) => log the max versions, default is false");
      System.exit(0);
    }

    File startingDir = new File(args[0]).getAbsoluteFile();
    // Level.parse accepts a level name such as FINE or its integer value. An unknown one throws
    // IllegalArgumentException before any directory is read.
    Level lvl = Level.parse(args[1]);
    Format42.start(lvl);

    File guidFile = null;
    if (args.length > 2) {
      String name = args[2];
      // An empty third argument is treated as no guid file, so every digit-named child of
      // startingDir is scanned.
      if (LangUtils.hasValue(name)) {
        guidFile = new File(name);
      }
    }

    (new FileManifestDiagnosticRunner()).execute(startingDir, guidFile);
  }

}

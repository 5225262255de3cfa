/*
 * Scans the computer backup directories under a mount point, or only those named in a guid file,
 * and for each one writes a missing-parents.txt report. The report lists manifest entries whose
 * parent file id is not found in the same manifest. execute gets the directories, keeps those
 * named by 15 or more digits, and calls logMissingParents on each until numToCheck computers have
 * been counted. parentIdCache lives across one computer's entries and is cleared before the next,
 * while Stats accumulates over the whole run and is logged at the end.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ManifestChecker {

  private static final Logger log = Logger.getLogger(ManifestChecker.class.getName());

  /**
   * The count is raised before this limit is tested, so 0 or 1 still checks one computer; with 2,
   * the loop breaks after the second computer.
   */
  private final int numToCheck;
  private final Stats stats;
  private final Set<FileId> parentIdCache; // avoids repeated FMF lookups of known parents

  /**
   * Read from the includeRemoved system property, default false, and passed to the manifest entry
   * iterator.
   */
  boolean includeRemoved;

  public ManifestChecker(int numToCheck) {
    this.numToCheck = numToCheck;
    this.stats = new Stats();
    this.parentIdCache = new HashSet<FileId>();

    this.includeRemoved = SystemProperties.getOptionalBoolean("includeRemoved", false);
  }

  public void execute(File mountPointDir, File guidFile) {
    if (!mountPointDir.isDirectory()) {
      log.warning("Mount point dir is not a directory! " + mountPointDir);
      return;
    }

    Stopwatch st = new Stopwatch();

    log.info("STARTING MANIFEST CHECKER for mountPointDir=" + mountPointDir);

    File[] computerDirs = getComputerDirs(mountPointDir, guidFile);

    int num = computerDirs.length;
    log.info("#computerDirs=" + num);
    for (int i = 0; i < computerDirs.length; i++) {
      File computerDir = computerDirs[i];
      log.fine((i + 1) + "/" + num + "; computerDir=" + computerDir);
      if (computerDir.isDirectory()) {
        // A name such as "123" is logged and skipped without being counted toward numToCheck.
        if (!Pattern.matches("\\d{15,}", computerDir.getName())) {
          log.info("This is not a computer backup repository root: " + computerDir.getAbsolutePath());
        }
        else {
          try {
            stats.numComputers++;

            logMissingParents(computerDir);

            if (stats.numComputers >= numToCheck) {
              log.info("Reached limit to check. numToCheck=" + numToCheck);
              break;
            }
          }
          catch (Throwable e) {
            // numComputers was already raised for this computer, so a failed check still counts
            // toward the limit; the loop then moves on to the next directory.
            log.log(Level.WARNING, "Exception checking computerDir=" + computerDir + ", " + e, e);
            stats.numExceptions++;
          }
        }
      }
    }// end for

    log.info("DONE with MANIFEST CHECKER for mountPointDir=" + mountPointDir + ", time(ms)=" + st.stop() + ", stats="
             + stats);
  }// end execute()

  /**
   * With a guid file, each trimmed line is resolved under the mount point and lines that do not
   * name an existing directory are logged and dropped. If reading fails, the stack trace is
   * printed and the directories gathered so far are returned. Without a guid file, every entry of
   * the mount point is returned and execute filters them.
   */
  private File[] getComputerDirs(File mountPointDir, File guidFile) {
    if (guidFile != null) {
      ArrayList<File> files = new ArrayList<File>();
      try {
        BufferedReader reader = new BufferedReader(new FileReader(guidFile));
        String guid;
        while ((guid = reader.readLine()) != null) {
          guid = guid.trim();
          File computerDir = new File(mountPointDir + "/" + guid);
          if (!computerDir.exists() || !computerDir.isDirectory()) {
            log.warning("Invalid guid from guid file! guid=" + guid + ", computerDir=" + computerDir);
          }
          else {
            files.add(computerDir);
          }
        }
        reader.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return files.toArray(new File[files.size()]);
    }

    return mountPointDir.listFiles();
  }

  private void logMissingParents(File computerDir) throws Throwable {
    long guid = Long.valueOf(computerDir.getName());

    // Cleared per computer so parent ids found in one manifest are not reused for another.
    parentIdCache.clear();

    File file = new File(computerDir + "/missing-parents.txt");
    // The old report is deleted first, so a computer whose manifest fails to lock ends up with no
    // report file at all.
    file.delete();
    log.info(guid + ": START writing missing parents to " + file);

    String fmfPath = computerDir + "/" + "cpfmf";
    String hdfPath = computerDir + "/" + "cphdf";
    FileManifest fmf = new FileManifest(fmfPath, hdfPath);
    try {
      fmf.open();
      if (!fmf.isLocked()) {
        log.warning(guid + ": Skipping FMF that failed to lock " + fmf);
        return;
      }

      FileOutputStream out = new FileOutputStream(file);

      IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator(includeRemoved);
      Set<FileId> missing = new HashSet<FileId>();
      int num = 0;
      while (iter.hasNext()) {
        FileManifest.FileManifestEntry entry = iter.next();
        num++;

        if (num % 10000 == 0) {
          log.info(guid + ": ++ " + num);
        }

        if (entry.isRemoved()) {
          SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
          // Removed entries are written as REMOVED|parentId with no parent check, and they do not
          // affect the missing set.
          String line = "REMOVED|" + bf.getParentFileId();
          out.write((line + "\n").getBytes());
          continue;
        }

        FileId parentFileId = entry.getSecureFileVersion().getBackupFile().getParentFileId();
        // Entries directly under the root are skipped because the root id is never looked up.
        if (parentFileId.equals(FileId.ROOT_ID)) {
          log.info(guid + ": Skipping file because parent is ROOT. " + entry.getSecureFileVersion().getBackupFile());
          continue;
        }

        // Each missing parent is written once, as childId|parentId for the first child seen; later
        // children of the same parent add nothing. Missing parents are not cached, so each such
        // child repeats the manifest lookup before the set check.
        if (!parentExists(fmf, parentFileId) && !missing.contains(parentFileId)) {
          missing.add(parentFileId);
          SecureBackupFile bf = entry.getSecureFileVersion().getBackupFile();
          String line = bf.getFileId() + "|" + bf.getParentFileId();
          out.write((line + "\n").getBytes());
        }

      }

      out.close();
      // Only non-removed entries with a missing parent mark the computer here.
      if (!missing.isEmpty()) {
        stats.numWithMissingParents++;
      }

      log.info(guid + ": DONE writing missing parents! num=" + num + ", #missing=" + missing.size());
      log.info(guid + ": MISSING: " + missing);
      log.info(guid + ": ------------------------------------------------------------------------------------------");
    }
    finally {
      fmf.close();
    }
  }

  /**
   * Checks the cache before the manifest and caches only positive results, so a parent that is not
   * found is looked up again each time.
   */
  private boolean parentExists(FileManifest fmf, FileId parentFileId) throws IOException {
    boolean contains = parentIdCache.contains(parentFileId);
    if (!contains) {
      contains = fmf.contains(parentFileId);
      if (contains) {
        parentIdCache.add(parentFileId);
      }
    }
    return contains;
  }

  /**
   * Counters for the whole execute run; they are reported only through toString in the final log
   * line.
   */
  public static class Stats {
    private long numComputers, numWithMissingParents, numExceptions;

    @Override
    public String toString() {
      return "numComputers=" + numComputers + ", numWithMissingParents=" + numWithMissingParents + ", numExceptions="
             + numExceptions;
    }

  }

  public static void main(String[] args) {
    // A fourth argument is optional, so only fewer than three arguments print usage.
    if (args.length < 3) {
      System.out.println("Usage: java " + ManifestChecker.class.getName()
                         + " <mountPointDirectory> <numToCheck> <logLevel>");
      System.exit(0);
    }
    Level lvl = Level.parse(args[2]);
    Format42.start(lvl);

    // Optional, read guids from a file instead of dumping the entire mount point directory. 
    // this should contain one guid per line
    File guidFile = null;
    if (args.length > 3) {
      String name = args[3];
      if (LangUtils.hasValue(name)) {
        guidFile = new File(name);
      }
    }

    File mountPointDir = new File(args[0]); // partition dir
    int numToCheck = Integer.parseInt(args[1]); // to get ALL, make number large
    new ManifestChecker(numToCheck).execute(mountPointDir, guidFile);
  }

}

/*
 * Walks every directory of a partition and, for each one named by 15 or more digits that holds a
 * cpfmf file, opens a ManifestManager on it and then closes its files and releases it. The
 * existing comment below says that opening is what migrates the manifest. Successes are counted in
 * Stats and reported with the elapsed time.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MigrationUtility {

  private static final Logger log = Logger.getLogger(MigrationUtility.class.getName());


  public MigrationUtility() {
  }

  public void migrateRepository(File partitionDir) {
    // Created per call, so counts from one migrateRepository call never carry into another.
    Stats stats = new Stats();
    if (!partitionDir.isDirectory()) {
      log.warning("Partition is not a directory! " + partitionDir);
      return;
    }

    Stopwatch st = new Stopwatch();

    log.info("Starting migration for partitionDir=" + partitionDir);
    File[] computerDirs = partitionDir.listFiles();
    for (File computerDir : computerDirs) {
      if (computerDir.isDirectory()) {

        if (!Pattern.matches("\\d{15,}", computerDir.getName())) {
          log.log(Level.INFO, "This is not a computer backup repository root: " + computerDir.getAbsolutePath());
        }
        else {
          try {
            // The 15-or-more-digit check allows names longer than a long can hold; a 20-digit name
            // throws here, inside the try, so it is logged and skipped.
            long guid = Long.valueOf(computerDir.getName());

            String fmfPath = computerDir.getAbsolutePath() + "/" + "cpfmf";
            if (!new File(fmfPath).exists()) {
              // Directories without a cpfmf file are skipped without being logged or counted.
              continue;
            }

            // opening the manager migrates the manifest
            ManifestManager mgr =
                ManifestManager
                    .getInstance(new ManifestConfiguration(ManifestManager.class, computerDir.getAbsolutePath(), guid,
                                                           42L, false, false, 4242538496L));
            mgr.closeFiles();
            mgr.release();
            // Counted only after closeFiles and release both return; a throw from either is logged
            // and the computer is not counted.
            stats.computersMigrated++;
          }
          catch (Throwable e) {
            log.log(Level.WARNING, "Exception opening manifest mgr for computerDir=" + computerDir + ", " + e, e);
          }
        }
      }
    }

    log.info("DONE with migration for partitionDir=" + partitionDir + ", time(ms)=" + st.stop() + ", stats=" + stats);
  }

  public static class Stats {
    private long computersMigrated;

    @Override
    public String toString() {
      return "computersMigrated=" + computersMigrated;
    }
  }

  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Usage: java " + MigrationUtility.class.getName() + " <partitionDir>");
      System.exit(0);
    }
    // Logging is fixed at FINE, unlike the other tools, which take the level as an argument.
    Format42.start(Level.FINE);

    File partitionDir = new File(args[0]);
    new MigrationUtility().migrateRepository(partitionDir);
  }

}

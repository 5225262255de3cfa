/*
 * Opens the file manifest of one computer's backup directory, held in its cpfmf and cphdf files,
 * and either repairs it or dumps it. Both public methods follow the same path: check the
 * directory, parse its name as a long guid, require both files, open the manifest, skip it if no
 * lock was obtained, act on it, and always close it. main runs repair and then dump on the same
 * directory.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpFileManifest {

  private static final Logger log = Logger.getLogger(DumpFileManifest.class.getName());

  public void dump(File computerDir) {
    // A missing or non-directory path is only logged, so callers get no signal beyond the warning.
    if (!computerDir.isDirectory()) {
      log.warning("Not a directory! " + computerDir);
      return;
    }
    // This parse sits outside the try, so a non-numeric directory name throws
    // NumberFormatException to the caller instead of being logged.
    long guid = Long.valueOf(computerDir.getName());
    String fmfPath = computerDir + "/" + "cpfmf";
    String hdfPath = computerDir + "/" + "cphdf";
    if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
      log.warning("fmf or hdf missing!");
      return;
    }
    try {
      FileManifest fmf = new FileManifest(fmfPath, hdfPath);
      try {
        fmf.open();
        // Returning here still runs the finally block, so an unlocked manifest is closed without
        // being dumped.
        if (!fmf.isLocked()) {
          log.warning(guid + ": Skipping FMF that failed to lock " + fmf);
          return;
        }
        // The current time in milliseconds is passed as the dump's time argument.
        fmf.dumpFMF(System.currentTimeMillis(), false, null);
      }
      finally {
        fmf.close();
      }
    }
    catch (Throwable e) {
      // Every Throwable, including one thrown by close, is wrapped and logged, never rethrown.
      DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
      log.log(Level.WARNING, d.getMessage(), d);
    }

  }

  /**
   * Same checks, locking and close handling as dump, but calls the manifest's repair instead.
   */
  public void repair(File computerDir) {
    if (!computerDir.isDirectory()) {
      log.warning("Not a directory! " + computerDir);
      return;
    }
    long guid = Long.valueOf(computerDir.getName());
    String fmfPath = computerDir + "/" + "cpfmf";
    String hdfPath = computerDir + "/" + "cphdf";
    if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
      log.warning("fmf or hdf missing!");
      return;
    }
    try {
      FileManifest fmf = new FileManifest(fmfPath, hdfPath);
      try {
        fmf.open();
        if (!fmf.isLocked()) {
          log.warning(guid + ": Skipping FMF that failed to lock " + fmf);
          return;
        }
        fmf.repair(null);
      }
      finally {
        fmf.close();
      }
    }
    catch (Throwable e) {
      DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
      log.log(Level.WARNING, d.getMessage(), d);
    }

  }

  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("Usage: java " + DumpFileManifest.class.getName() + " <computerDir> <logLevel>");
      System.exit(0);
    }
    Level lvl = Level.parse(args[1]);
    Format42.start(lvl);
    File computerDir = new File(args[0]); // a computer's backup directory, named by its guid
    DumpFileManifest d = new DumpFileManifest();
    // Repair closes the manifest before dump opens it again, so the dump runs on the manifest as
    // repair left it.
    d.repair(computerDir);
    d.dump(computerDir);
  }

}

/*
 * Writes one timestamped status file per build call into a per-job directory under a root
 * directory, and prunes old status files. The constructor and setRootDirName derive jobDir from
 * the root name plus the job name. build forms the file path, lets write fill the file, and then
 * runs cleanup only while Time.getToday() is later than the value recorded by the last cleanup.
 * Cleanup deletes regular .stats files older than historyDays. Failures inside build are logged at
 * WARNING and not rethrown.
 */
package com.renrilin.stats;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StatsFileBuilder is a simple utility class to log job results for external tool reporting and continuous monitoring.
 * "jobs" can be classes or individual operations--it is up to the developer to determine the appropriateness of usage.
 * 
 * The directory to watch is pulled from the system property '<tt>c42.batchjob.status.dir</tt>' or from code.
 * 
 * StatsFileBuilder does a best-effort job; failures while writing a status file are logged. Log files will
 * be written in the format <tt>$dir/$job/yyyy-MM-dd_HHmmss.stats</tt>.
 * 
 * All files older than {@code historyDays} will be cleaned up.
 */
public class StatsFileBuilder<T> {

  private final static Logger log = Logger.getLogger(StatsFileBuilder.class.getName());

  private final static DateFormat TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
  public final static String STATUS_FILE_EXTENSION = ".stats";

  /**
   * The current directory is used when the system property is absent.
   */
  private String rootDirName = SystemProperties.getOptional("c42.batchjob.status.dir", ".");
  private File rootDir = null;
  private File jobDir = null;
  private String dirName = null;
  private int historyDays = 30;

  private long lastCleanupDate = 0;

  public StatsFileBuilder() {
    this("MiscellaneousStats");
  }

  public StatsFileBuilder(String jobName) {
    this.dirName = jobName;
    this.rootDir = new File(this.rootDirName);
    // One trailing slash is stripped, so root "/data/status/" and job "Jobs" give
    // "/data/status/Jobs", not "//Jobs".
    this.jobDir = new File(rootDirName.replaceFirst("/$", "") + "/" + this.dirName);
  }

  public void build() {
    build(null);
  }

  public void build(T statsObject) {
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Logging batch status for " + this.dirName + " to " + rootDir.getAbsolutePath());
    }
    // File names carry the time down to the second, so two builds in the same second get the same
    // name and FileWriter overwrites the earlier file.
    String statusFileString = jobDir.getAbsolutePath() + "/" + TS_FORMAT.format(Time.getNow()) + STATUS_FILE_EXTENSION;
    File statusFile = new File(statusFileString);
    FileUtility.ensurePath(statusFile);

    try {
      FileWriter writer = new FileWriter(statusFile);
      write(writer, statsObject);
      // Cleanup is reached only after the file has been written and closed; any exception from
      // writing or cleanup is logged below instead of propagating.
      writer.close();
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Batch status log saved to " + statusFile.getAbsolutePath());
      }
      // lastCleanupDate starts at 0, so the first successful build always runs cleanup.
      if (Time.getToday().getTime() > lastCleanupDate) {
        cleanupOldFiles(jobDir);
      }
    } catch (Exception e) {
      log.log(Level.WARNING, this.dirName + " job completed successfully but was not able to create the status file: "
        + statusFile.getAbsolutePath(), e);
      return;
    }
  }

  public void write(FileWriter writer, T statsObject) throws IOException {
    // A null statsObject is written as the single line "success".
    if (statsObject == null) {
      // No stat object, consider success
      writer.write("success\n");
    } else if (statsObject != null) {
      // A Map is written as one key=value line per entry in the map's iteration order, with
      // String.valueOf printing null keys or values as "null"; any other object is written by its
      // toString.
      if (statsObject instanceof Map) {
        Map<?, ?> map = (Map) statsObject;
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry<?, ?>) iter.next();
          writer.write(String.valueOf(entry.getKey()));
          writer.write("=");
          writer.write(String.valueOf(entry.getValue()));
          writer.write("\n");
        }
      } else {
        writer.write(statsObject.toString());
      }
    }
  }

  public int getHistoryDays() {
    return historyDays;
  }

  public void setHistoryDays(int historyDays) {
    // Zero and negative values are ignored and the previous value is kept.
    if (historyDays > 0) {
      this.historyDays = historyDays;
    }
  }

  public String getRootDirName() {
    return rootDirName;
  }

  public void setRootDirName(String rootDirName) {
    // Both directories are recomputed so that later builds use the new root while keeping the same
    // job name.
    this.rootDirName = rootDirName;
    this.rootDir = new File(this.rootDirName);
    this.jobDir = new File(this.rootDirName.replaceFirst("/$", "") + "/" + this.dirName);
  }

  private void cleanupOldFiles(File dir) {
    // The date is recorded first, so the day counts as cleaned even if listing or deleting fails
    // partway.
    lastCleanupDate = Time.getToday().getTime();

    FileFilter oldFileFilter = new OldFileFilter(getHistoryDays());
    int deleteCount = 0;
    for (File f : dir.listFiles(oldFileFilter)) {
      if (f.delete()) {
        deleteCount++;
        log.log(Level.FINER, "Removed " + f.getAbsolutePath());
      } else {
        log.log(Level.WARNING, "Not able to delete this old status file: " + f.getAbsolutePath());
      }
    }
    if (deleteCount > 0) {
      log.log(Level.INFO, "Removed " + deleteCount + " old status files for " + this.dirName);
    }
  }

  private static class OldFileFilter implements FileFilter {

    private long cutoff;

    public OldFileFilter(int daysOld) {
      // The cutoff is today minus daysOld × 86,400,000 ms; with the default of 30 days that is
      // 2,592,000,000 ms back.
      this.cutoff = Time.getToday().getTime() - (86400000L * daysOld);
    }

    @Override
    public boolean accept(File file) {
      // Only regular files ending in .stats qualify, so subdirectories and other files are kept.
      if (!file.isFile()) {
        return false;
      }
      if (!file.getName().endsWith(STATUS_FILE_EXTENSION)) {
        return false;
      }
      // Only files strictly older than the cutoff are accepted for deletion.
      return file.lastModified() < cutoff;
    }

  }

  public static void main(String[] args) throws Exception {
    // Runs cleanup directly on one fixed directory with the default 30-day history, without
    // writing a status file.
    StatsFileBuilder builder = new StatsFileBuilder();
    File dir = new File("/Users/exampleuser/Support/ExampleCustomer/PROServer/batch-status/RepositoryDiskVacuumer");
    builder.cleanupOldFiles(dir);
  }
}

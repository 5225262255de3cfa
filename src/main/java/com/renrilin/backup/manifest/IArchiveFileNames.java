package com.renrilin.backup.manifest;

/**
 * File names for an archive. Current names start with PREFIX. The index, parent-child and stats
 * names are built by suffixing FILE_MANIFEST_NAME, so FMF_INDEX_NAME is "cpfmfx", and changing a
 * base name moves every name derived from it.
 */
public interface IArchiveFileNames {

  String PREFIX = "cp";

  // CP format

  String TX_LOG_NAME = PREFIX + "tl"; // transaction log
  String FILE_MANIFEST_NAME = PREFIX + "fmf"; // File to FileId mapping
  String FMF_INDEX_NAME = FILE_MANIFEST_NAME + "x";
  String FMF_PARENT_CHILD_NAME = FILE_MANIFEST_NAME + "p";
  String FMF_STATS_NAME = FILE_MANIFEST_NAME + "s";
  String HISTORY_DATA_FILE_NAME = PREFIX + "hdf"; // File histories
  String BLOCK_MANIFEST_NAME = PREFIX + "bmf"; // Block to recipe mapping
  String BLOCK_DATA_FILE_NAME = PREFIX + "bdf"; // Block data
  String BACKUP_PATHS_NAME = PREFIX + "bp"; // backupPaths
  String RETENTION_POLICY_NAME = PREFIX + "rp"; // RetentionPolicy
  String MULTI_FOLDER_PREFIX = PREFIX + "bf"; // Multi-folder may use master-folder/cpbfNNN
  String PROPERTIES_NAME = PREFIX + ".properties"; // properties, one for a collection of sub folders
  String RELATED_PATHS_PREFIX = PREFIX + "sbfp."; // Superset related paths "cpsbfp.folderName"
  String FILE_TODOS_NAME = PREFIX + "ft"; // -> pruneToDos
  String GLOBAL_FILE_TODOS_NAME = PREFIX + "gft"; // -> pruneToDos
  String SCAN_STATS_NAME = PREFIX + "ss"; // -> scanStats

  // Legacy file names. Kept just for reference.

  interface LegacyFileNames {
    /**
     * These shadow the outer constants with the older "~" names. Inside this interface,
     * unqualified names refer to these.
     */
    String TX_LOG_NAME = "~tl"; // transaction log
    String FILE_MANIFEST_NAME = "~fmf"; // File to FileId mapping
    String FMF_INDEX_NAME = FILE_MANIFEST_NAME + "x";
    String FMF_PARENT_CHILD_NAME = FILE_MANIFEST_NAME + "p";
    String FILE_HISTORY_DATA_FILE_NAME = "~hdf"; // File histories
    String BACKUP_PATHS_NAME = "~bp"; // -> backupPaths
    String BLOCK_MANIFEST_NAME = "~bmf"; // Block to recipe mapping
    String BLOCK_LOOKUP_PERSIST_NAME = BLOCK_MANIFEST_NAME + ".prst";
    String BLOCK_DATA_FILE_NAME = "~bdf"; // Block data
    String STATE_NAME = "~s"; // process state
    String PROPERTIES_NAME = ".properties"; // properties, one for a collection of sub folders
    String FILE_TODOS_NAME = "~ft"; // -> pruneToDos
    String GLOBAL_FILE_TODOS_NAME = "~gft"; // -> global prune toDos
    String SCAN_STATS_NAME = "~ss"; // -> scanStats
  }

}

/*
 * Migrates a manifest store from version 6 to version 7 and then stores the new version in the
 * manager's properties. A marker file chooses the path. If the marker is present, only the version
 * is stored. Otherwise the manager and its open manifest are both locked. A backup target copies
 * live records from the old version-1 manifest and deletes the old files, while any other store
 * rewrites its remote path set. The marker is created before the version is stored, so a run that
 * stops between the two takes the short path next time.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.SourceBlockManifestVersion1;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.SecurePath;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationFrom6To7 {
	private final static Logger log = Logger.getLogger(MigrationFrom6To7.class.getName());

	private static final int MIGRATION_TO_VERSION = 7;

	private final ManifestManager mgr;

	public MigrationFrom6To7(ManifestManager mgr) {
		this.mgr = mgr;
	}

	void migrate() {
		File migrationIndicator = new File(mgr.getMigration6To7IndicatorPath());
		// The marker is created only near the end of a full run, so here just the version property
		// is written and stored.
		if (migrationIndicator.exists()) {
			try {
				log.warning(msg("Migration INDICATOR EXISTS! Marking to version 7 and skipping!"));
				mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
			}
			catch (IOException e) {
				throw new DebugRuntimeException(msg("Exception saving state when migration already occurred!"), e);
			}
		}
		else {
			log.info(msg("Starting migration!"));
			synchronized (mgr) {
				Manifest manifest = mgr.openManifest();
				// When no manifest can be opened nothing is migrated and the version property is
				// not stored.
				if (manifest != null) {
					try {
						synchronized (manifest) {
							Stopwatch st = new Stopwatch();
							if (mgr.isBackupTarget()) {
								String manifestPath = mgr.getManifestPath();
								// The old block manifest sits beside the current one under the
								// fixed name "~bmf"; without it there is nothing to copy.
								File oldBMF = new File(manifestPath + "/" + "~bmf");
								if (oldBMF.exists()) {
									ISourceBlockManifest sbmf = manifest.getSourceBlockManifest();

									boolean completed = false;
									SourceBlockManifestVersion1 version1 = null;
									try {
										version1 = new SourceBlockManifestVersion1(oldBMF.getPath());
										version1.open();

										long numRecords = version1.getNumRecords();
										log.info(msg("Start copying to new SBMF - numRecords=" + numRecords));

										long numAdded = 0;
										// Records are read by position from 0 to numRecords - 1;
										// those flagged removed are skipped, so numAdded can be
										// lower than numRecords.
										for (long recordNum = 0; recordNum < numRecords; recordNum++) {
											SourceBlock sourceBlock = version1.getSourceBlockForRecordNum(recordNum);
											if (!sourceBlock.isRemoved()) {
												sbmf.addExistingBlockRecord(sourceBlock);
												numAdded++;
											}

											// Progress is logged at record 0 and at every 100000th
											// record after it.
											if (recordNum % 100000 == 0) {
												log.info(msg("...copying to new SBMF - recordNum=" + recordNum
														+ ", numRecords=" + numRecords));
											}
										}
										completed = true;
										log.info(msg("Done copying to new SBMF - numAdded=" + numAdded));
									}
									catch (Throwable t) {
										DebugException d = new DebugException(msg("Exception while migrating, " + t), t);
										log.log(Level.WARNING, d.getMessage(), d);
									}
									finally {
										DataFile.close(version1);
										oldBMF.delete(); // delete the old manifest

										// delete the old data file
										File oldBDF = new File(manifestPath + "/" + "~bdf");
										oldBDF.delete();

										// delete the persisted data
										File oldBMFPersist = new File(oldBMF + ".prst");
										oldBMFPersist.delete();
									}

									// Emptying the new manifest avoids keeping a partial set of
									// copied records.
									if (!completed) {
										// clear any partially copied records
										log.info(msg("Failed to complete migration, clearing BMF"));
										sbmf.clear();
									}
								}
							}
							else {
								try {
									SecurePathSet oldPathSet = mgr.getRemoteBackupPaths();
									if (oldPathSet != null) {
										log.info(msg("Migrating remote SecurePathSet - oldPathSet=" + oldPathSet));
										List<SecurePath> allPaths = oldPathSet.getAllPaths();
										SecurePathSet newPathSet = new SecurePathSet();
										// Each stored path is added to a fresh set, which is saved
										// back; failures are logged and the migration goes on.
										for (SecurePath path : allPaths) {
											newPathSet.addSecurePath(path);
										}
										mgr.saveRemoteBackupPaths(newPathSet);
										log.info(msg("DONE migrating remote SecurePathSet. newPathSet=" + newPathSet));
									}
								}
								catch (Throwable t) {
									DebugException d = new DebugException(msg("Exception migration remote SecurePathSet, ignoring! "
											+ t), t);
									log.log(Level.WARNING, d.getMessage(), d);
								}
							}
							// all done so update the property so the code initialized correctly
							log.info(msg("Done with migration! time(ms)=" + st.stop()));

							try {
								log.info(msg("Creating migration success indicator file. " + migrationIndicator));
								// indicator that we upgraded
								migrationIndicator.createNewFile();
							}
							catch (Throwable t) {
								DebugException d = new DebugException(msg("Exception creating indicator file! " + t), t);
								log.log(Level.WARNING, d.getMessage(), d);
							}

							mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
						}
					}
					catch (Throwable t) {
						// Any failure in the locked block ends the migration unchecked; the
						// finally still closes the manifest.
						throw new DebugRuntimeException(msg("Exception while migrating, " + t));
					}
					finally {
						mgr.closeManifest(manifest);
					}
				}
				else {
					log.info(msg("Failed to open the Manifest...skipping"));
				}
			}
		}
	}

	/**
	 * Tags every message with a fixed prefix and the manager's text so migration lines are easy to
	 * find.
	 */
	private String msg(String m) {
		return "MIGRATE6>7: " + m + "; " + mgr;
	}
}

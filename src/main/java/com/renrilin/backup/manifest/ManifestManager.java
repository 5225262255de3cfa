/*
 * Keeps one shared manager per archive in a static map, keyed by side (BT or BS), id pair and
 * absolute folder, and counts its users so that the last release removes it and closes the files.
 * A manager loads the properties lazily and runs the 4-to-5, 5-to-6 and 6-to-7 migrations in that
 * order during initialize. On the first openManifest it opens the transaction log, file manifest
 * and block manifest together as one DataFiles bundle. Open manifests are only counted: the files
 * stay open until closeFiles, the last release, delete or a path change. Remote backup paths and
 * the retention policy are cached serialized objects, written through a temporary file.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the archive of one source/target pair in its folder (the manifest path): the transaction
 * log (cptl), the file manifest (cpfmf, cphdf), the block manifest (cpbf folders), the properties
 * (cp.properties) and, on the archive side, the source's backup paths (cpbp) and retention policy
 * (cprp).
 * <p>
 * Managers are shared: getInstance returns the same manager for the same archive and counts the
 * users, and release drops one. The files are opened by openManifest and stay open until
 * closeFiles (or closeFilesIfUnused once no manifest is open any more).
 */
public class ManifestManager {

	private static final Logger log = Logger.getLogger(ManifestManager.class.getName());

	/** Placeholder path of a manager that has no manifest path (yet). */
	public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

	/**
	 * Shared managers by getKey. Reads and writes synchronize on the map itself, and that lock
	 * also guards each manager's instanceKey and refCount.
	 */
	private static final Map<String, ManifestManager> instances = new HashMap<String, ManifestManager>();

	private final ManifestConfiguration config;
	private final BackupStats stats;
	/**
	 * Set once, by getInstance, to the map key. It stays null for managers built directly, and
	 * release then never touches the map for them.
	 */
	private String instanceKey;
	/**
	 * Number of getInstance calls not yet matched by a release. It is only changed under the
	 * instances lock.
	 */
	private int refCount;

	/**
	 * Null until openFiles succeeds, and null again after closeFiles.
	 */
	private DataFiles dataFiles;
	/**
	 * Raised by openManifest, lowered by closeManifest and reset to zero by closeFiles.
	 * closeFilesIfUnused closes the files only when it is zero.
	 */
	private int numOpenManifests;
	private boolean initialized;
	/**
	 * True while initialize runs. A nested call on the same thread then skips initialize instead
	 * of recursing, and getProperties keeps the properties object it makes.
	 */
	private boolean initializing;
	/**
	 * These three caches are dropped by setNewManifestPath and delete, so they are read again from
	 * the folder.
	 */
	private BackupArchiveProperties properties;
	private SecurePathSet remoteBackupPaths;
	private RetentionPolicy remoteRetentionPolicy;

	public ManifestManager(ManifestConfiguration config) {
		this.config = config;
		// Stats are built once from the configured ids. A path change keeps them, and delete only
		// zeroes their counts and sizes.
		this.stats = new BackupStats(config.getSourceId(), config.getTargetId(), config.isBackupTarget());
	}

	/**
	 * @return the shared manager of the archive, made with the configured manager class on first use;
	 *         an existing archive of an older version is migrated when its manager is made
	 */
	public static ManifestManager getInstance(ManifestConfiguration config) {
		String key = getKey(config);
		ManifestManager mgr;
		// Only the call that created the manager checks for a pending migration.
		boolean made = false;
		synchronized (instances) {
			mgr = instances.get(key);
			if (mgr == null) {
				mgr = newInstance(config);
				mgr.instanceKey = key;
				instances.put(key, mgr);
				made = true;
			}
			// Counted for new and existing managers alike, so each getInstance must be matched by
			// exactly one release.
			mgr.refCount++;
		}
		// Read outside the map lock; the manager's own methods synchronize on the manager. For a
		// folder without a properties file this gives null, so creating a manager never creates an
		// archive.
		BackupArchiveProperties props = made ? mgr.getPropertiesWithoutInitializing() : null;
		// Only an existing archive whose properties report a pending migration is initialized at
		// once. A new or current archive waits for initialize or openManifest.
		if (props != null && props.isMigrationNeeded()) {
			mgr.initialize();
		}
		return mgr;
	}

	private static String getKey(ManifestConfiguration config) {
		String path = config.getManifestPath();
		// The absolute path lets different relative spellings of one folder share a manager. For
		// example, a target at folder /a gets "BT", then the id pair, then "|/a".
		String folder = LangUtils.hasValue(path) ? new File(path).getAbsolutePath() : NULL_MANIFEST_PATH;
		return (config.isBackupTarget() ? "BT" : "BS") + config.getBackupId().getIdPair() + "|" + folder;
	}

	private static ManifestManager newInstance(ManifestConfiguration config) {
		Class<? extends ManifestManager> clazz = config.getManifestManagerClass();
		// Falls back to this class when no class is configured, or when it is this class. It also
		// falls back when the subclass has no public constructor taking a ManifestConfiguration,
		// or when that constructor throws.
		if (clazz != null && clazz != ManifestManager.class) {
			try {
				Constructor<? extends ManifestManager> c = clazz.getConstructor(ManifestConfiguration.class);
				return c.newInstance(config);
			}
			catch (Exception e) {
				DebugException d = new DebugException("Unable to make manifest manager of " + clazz + ", using default. "
						+ e, e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
		return new ManifestManager(config);
	}

	/**
	 * Drops one user of the manager; the last one closes the files.
	 */
	public void release() {
		boolean last;
		synchronized (instances) {
			// refCount is clamped at zero, so extra release calls cannot drive it negative. The
			// map entry is removed only while it still maps to this manager, so a stale manager
			// never removes a newer one under the same key.
			refCount--;
			last = refCount <= 0;
			if (last) {
				refCount = 0;
				if (instanceKey != null && instances.get(instanceKey) == this) {
					instances.remove(instanceKey);
				}
			}
		}
		// The files are closed after leaving the map lock; closeFiles synchronizes on this manager
		// instead.
		if (last) {
			closeFiles();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Identity and paths
	// ---------------------------------------------------------------------------------------------

	public ManifestConfiguration getConfig() {
		return config;
	}

	public BackupId getBackupId() {
		return config.getBackupId();
	}

	public long getSourceId() {
		return config.getSourceId();
	}

	public long getTargetId() {
		return config.getTargetId();
	}

	/**
	 * @return true when the archive is the source's own copy (cache) of what a target holds
	 */
	public boolean isBackupTarget() {
		return config.isBackupTarget();
	}

	public String getManifestPath() {
		String path = config.getManifestPath();
		// An unset path gives the placeholder, so path(name) builds names such as the placeholder
		// plus a separator plus the file name instead of failing on null.
		return LangUtils.hasValue(path) ? path : NULL_MANIFEST_PATH;
	}

	private String path(String name) {
		return getManifestPath() + File.separator + name;
	}

	public String getBlockManifestPath() {
		return path(IArchiveFileNames.BLOCK_MANIFEST_NAME);
	}

	public String getMigration4To5IndicatorPath() {
		return path(IArchiveFileNames.PREFIX + "migrated4to5");
	}

	public String getMigration5To6IndicatorPath() {
		return path(IArchiveFileNames.PREFIX + "migrated5to6");
	}

	public String getMigration6To7IndicatorPath() {
		return path(IArchiveFileNames.PREFIX + "migrated6to7");
	}

	/**
	 * Points the manager at another folder; the files are closed and the archive must be
	 * initialized again.
	 */
	public synchronized void setNewManifestPath(String manifestPath) {
		log.info("Setting new manifest path=" + manifestPath + ", " + this);
		// The files are closed before the config changes, so they are closed under the old paths.
		closeFiles();
		config.updatePaths(manifestPath);
		initialized = false;
		properties = null;
		remoteBackupPaths = null;
		remoteRetentionPolicy = null;
	}

	// ---------------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return true when the manifest path is set and the folder holding it can be reached (e.g. its
	 *         volume is mounted)
	 */
	public boolean isAvailable() {
		String path = config.getManifestPath();
		if (!LangUtils.hasValue(path)) {
			return false;
		}
		File folder = new File(path).getAbsoluteFile();
		// An existing path counts only if it is a folder.
		if (folder.exists()) {
			return folder.isDirectory();
		}
		// A missing folder counts when its parent folder exists. For example, a missing /vol/a/x
		// with /vol/a present gives true; a missing /vol/a gives false.
		File parent = folder.getParentFile();
		return parent != null && parent.isDirectory();
	}

	public boolean isAvailableAndExists() {
		return isAvailable() && new File(getManifestPath()).isDirectory() && propertiesExists();
	}

	public boolean propertiesExists() {
		// The path is checked first, because otherwise the properties file would be looked up
		// under the placeholder path.
		return LangUtils.hasValue(config.getManifestPath()) && getPropertiesFile().exists();
	}

	public synchronized boolean isInitializedWithoutConfirming() {
		return initialized;
	}

	/**
	 * @return true when the archive was initialized and its folder and properties are still there
	 */
	public synchronized boolean isInitialized() {
		// Checks the disk on every call. If the folder or the properties file has vanished, the
		// files are closed and the cached properties dropped, so the next initialize finds no file
		// and resets the properties as for a new archive.
		if (initialized && !isAvailableAndExists()) {
			log.warning("Manifest folder or properties disappeared, no longer initialized! " + this);
			closeFiles();
			initialized = false;
			properties = null;
		}
		return initialized;
	}

	/**
	 * Makes the archive ready for use: creates the folder and properties of a new archive and
	 * migrates an older one.
	 *
	 * @return true when the archive is ready
	 */
	public synchronized boolean initialize() {
		// Being initialized counts only while the folder and the properties file are still there.
		if (initialized && isAvailableAndExists()) {
			return true;
		}
		// Since the method holds the lock, only the thread already inside initialize can see this
		// flag set. Its nested call reports success and leaves the result to the outer call.
		if (initializing) {
			return true;
		}
		// Cleared first, so every failure path below leaves the archive uninitialized.
		initialized = false;
		if (!isAvailable()) {
			log.info("Manifest path is not available, not initializing. " + this);
			return false;
		}
		initializing = true;
		try {
			File folder = new File(getManifestPath());
			if (!folder.exists() && !folder.mkdirs()) {
				log.warning("Unable to create manifest folder! " + this);
				return false;
			}
			// Checked before getProperties, which keeps a fresh object during initialization even
			// when the file is missing. A missing file marks a new archive, whose properties are
			// reset.
			boolean existed = propertiesExists();
			BackupArchiveProperties props = getProperties();
			if (!existed) {
				log.info("New archive, initializing properties. " + this);
				props.reset();
			}
			migrate(props);
			// The properties stay cached but initialized stays false, so the next initialize or
			// openManifest tries again.
			if (props.isMigrationNeeded()) {
				log.warning("Manifest still needs migration after migrating! version=" + props.getManifestVersion()
						+ ", " + this);
				return false;
			}
			initialized = true;
			// The last backup time comes from the properties; the sizes come from the folder and
			// any open files.
			stats.setLastBackupTimestamp(props.getLastBackupTimestamp());
			initStats();
			return true;
		}
		catch (Throwable e) {
			DebugException d = new DebugException("Exception initializing manifest! " + this + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
			closeFiles();
			return false;
		}
		finally {
			// Cleared in finally, so a failed run does not make later calls return true without
			// trying.
			initializing = false;
		}
	}

	private void migrate(BackupArchiveProperties props) {
		// The steps run in order, and the version is read again after each one. A version-4
		// archive can therefore pass through all three steps in one call, as long as each step
		// updates the stored version. Any version other than 4, 5 or 6 runs no step.
		int version = props.getManifestVersion();
		if (version == BackupArchiveProperties.ArchiveVersion.FOUR) {
			new MigrationFrom4To5().migrate(this);
			version = props.getManifestVersion();
		}
		if (version == BackupArchiveProperties.ArchiveVersion.FIVE) {
			new MigrationFrom5To6(this).migrate();
			version = props.getManifestVersion();
		}
		if (version == BackupArchiveProperties.ArchiveVersion.SIX) {
			new MigrationFrom6To7(this).migrate();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------------------------------

	private File getPropertiesFile() {
		return new File(path(IArchiveFileNames.PROPERTIES_NAME));
	}

	/**
	 * @return the archive properties: client properties for a source's cache, server properties for
	 *         an archive; loaded from the folder or new. New ones made while the file is absent and the
	 *         archive not initialized are not kept, so the file is read once it is there again.
	 */
	public synchronized BackupArchiveProperties getProperties() throws IOException {
		// Throws instead of building a properties file under the placeholder path.
		if (!LangUtils.hasValue(config.getManifestPath())) {
			throw new IOException("No manifest path! " + this);
		}
		if (properties == null) {
			File file = getPropertiesFile();
			// A properties object is cached only while the archive is initialized or initializing,
			// or when the file exists. For a folder that is not yet an archive, each call returns
			// a fresh, uncached object, so a later initialize still sees the file as missing.
			boolean keep = initialized || initializing || file.exists();
			// A source's cache (isBackupTarget) gets client properties; an archive gets server
			// properties.
			BackupArchiveProperties props = isBackupTarget() ? new BackupClientProperties(file)
					: new BackupServerProperties(file);
			if (!keep) {
				return props;
			}
			properties = props;
		}
		return properties;
	}

	/**
	 * @return the properties when the archive already has them, otherwise null; nothing is created
	 */
	public synchronized BackupArchiveProperties getPropertiesWithoutInitializing() {
		if (properties != null) {
			return properties;
		}
		if (!propertiesExists()) {
			return null;
		}
		// An IOException gives null, as a missing file does.
		try {
			return getProperties();
		}
		catch (IOException e) {
			return null;
		}
	}

	public BackupServerProperties getServerProperties() throws IOException {
		// The cast throws ClassCastException on a source's cache, whose properties are client
		// properties.
		return (BackupServerProperties) getProperties();
	}

	public BackupClientProperties getClientProperties() throws IOException {
		// The cast throws ClassCastException on an archive, whose properties are server
		// properties.
		return (BackupClientProperties) getProperties();
	}

	// ---------------------------------------------------------------------------------------------
	// Remote backup paths and retention policy (kept in the archive for the source)
	// ---------------------------------------------------------------------------------------------

	public synchronized boolean hasRemoteBackupPaths() {
		// True for a cached object or a file on disk; the file itself is not read.
		return remoteBackupPaths != null || new File(path(IArchiveFileNames.BACKUP_PATHS_NAME)).exists();
	}

	public synchronized SecurePathSet getRemoteBackupPaths() throws IOException {
		// A missing file gives null, which is not cached, so every call reads the disk until the
		// file appears.
		if (remoteBackupPaths == null) {
			remoteBackupPaths = (SecurePathSet) readObject(IArchiveFileNames.BACKUP_PATHS_NAME);
		}
		return remoteBackupPaths;
	}

	public synchronized void saveRemoteBackupPaths(SecurePathSet backupPaths) throws IOException {
		// The file is written before the cache is updated, so a failed write leaves the old cached
		// value. Saving null deletes the file and clears the cache.
		writeObject(IArchiveFileNames.BACKUP_PATHS_NAME, backupPaths);
		remoteBackupPaths = backupPaths;
	}

	public synchronized boolean hasRemoteRetentionPolicy() {
		return remoteRetentionPolicy != null || new File(path(IArchiveFileNames.RETENTION_POLICY_NAME)).exists();
	}

	public synchronized RetentionPolicy getRemoteRetentionPolicy() throws IOException {
		if (remoteRetentionPolicy == null) {
			remoteRetentionPolicy = (RetentionPolicy) readObject(IArchiveFileNames.RETENTION_POLICY_NAME);
		}
		return remoteRetentionPolicy;
	}

	public synchronized void saveRemoteRetentionPolicy(RetentionPolicy retentionPolicy) throws IOException {
		// Same order as saveRemoteBackupPaths: the file first, then the cache; null deletes the
		// file.
		writeObject(IArchiveFileNames.RETENTION_POLICY_NAME, retentionPolicy);
		remoteRetentionPolicy = retentionPolicy;
	}

	private Object readObject(String name) throws IOException {
		File file = new File(path(name));
		if (!file.exists()) {
			return null;
		}
		// The stream is closed in finally. A stored class that cannot be loaded is reported as an
		// IOException.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		}
		catch (ClassNotFoundException e) {
			throw new IOException("Unreadable " + file + ", " + e, e);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Writes to a temporary file first, so a failed write leaves the old file in place. A null
	 * object deletes the file.
	 */
	private void writeObject(String name, Object obj) throws IOException {
		File file = new File(path(name));
		if (obj == null) {
			file.delete();
			return;
		}
		File tmp = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
		try {
			out.writeObject(obj);
		}
		finally {
			out.close();
		}
		// The old file is deleted before the rename, because File.renameTo can fail when the
		// target exists on some platforms. Between the two steps only the .tmp file holds the
		// data.
		if (file.exists() && !file.delete()) {
			throw new IOException("Unable to replace " + file);
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("Unable to rename " + tmp + " to " + file);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Stats
	// ---------------------------------------------------------------------------------------------

	public BackupStats getStats() {
		return stats;
	}

	/**
	 * Recomputes the sizes and the number of files from the archive.
	 */
	public synchronized BackupStats initStats() {
		// The folder size is taken before any open file is asked.
		long manifestSize = getManifestSize();
		stats.setManifestSize(manifestSize);
		long dataSize = 0L;
		// With open files, the data size is the data file size of the block archive, and stays 0
		// when the block manifest is not an IBlockArchive. On an IOException the data size stays 0
		// and the file count keeps its old value.
		if (dataFiles != null && dataFiles.isOpen()) {
			try {
				IBlockManifest bmf = dataFiles.getBlockManifest();
				if (bmf instanceof IBlockArchive) {
					dataSize = ((IBlockArchive) bmf).getBlockDataFileSize();
				}
				stats.setNumFilesBackedUp(dataFiles.getFileManifest().getNumSavedFiles());
			}
			catch (IOException e) {
				log.warning("Exception getting data size! " + e + ", " + this);
			}
		}
		else {
			// With closed files, the whole folder size stands in for the data size.
			dataSize = manifestSize;
		}
		stats.setDataSize(dataSize);
		return stats;
	}

	/**
	 * @return the bytes of all files in the archive folder
	 */
	public long getManifestSize() {
		if (!LangUtils.hasValue(config.getManifestPath())) {
			return 0L;
		}
		return sizeOf(new File(getManifestPath()));
	}

	/**
	 * Recurses into folders. A folder that listFiles cannot read (null) adds 0, as does a path
	 * that does not exist. For example, files of 10 and 20 bytes plus a subfolder holding 5 bytes
	 * give 35.
	 */
	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0L;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += sizeOf(f);
			}
		}
		return size;
	}

	// ---------------------------------------------------------------------------------------------
	// Manifest and files
	// ---------------------------------------------------------------------------------------------

	/**
	 * Opens the archive files if needed and returns a manifest over them; every manifest returned
	 * must be given back through closeManifest.
	 *
	 * @return null when the archive cannot be initialized or opened
	 */
	public synchronized Manifest openManifest() {
		// Initialize is skipped while it is running, so a call made from within initialize opens
		// the files without recursing.
		if (!initialized && !initializing && !initialize()) {
			return null;
		}
		try {
			openFiles();
		}
		catch (Throwable e) {
			DebugException d = new DebugException("Exception opening manifest files! " + this + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
			// Closing on failure also zeroes the count of manifests handed out earlier.
			closeFiles();
			return null;
		}
		// Counted only after the files opened, so a null result needs no closeManifest.
		numOpenManifests++;
		return new Manifest(this);
	}

	/**
	 * Gives back a manifest from openManifest; null is ignored. The files stay open.
	 */
	public synchronized void closeManifest(Manifest manifest) {
		// The guard keeps the count from going negative after closeFiles has zeroed it while
		// manifests were still out.
		if (manifest != null && numOpenManifests > 0) {
			numOpenManifests--;
		}
	}

	/**
	 * @return the open files, or null when they are not open
	 */
	public synchronized DataFiles getDataFiles() {
		return dataFiles;
	}

	private void openFiles() throws IOException {
		// Open files are reused. A new bundle replaces the field only after open succeeds.
		if (dataFiles == null || !dataFiles.isOpen()) {
			DataFiles files = new DataFiles();
			files.open();
			dataFiles = files;
			stats.setNumFilesBackedUp(files.getFileManifest().getNumSavedFiles());
		}
	}

	/**
	 * Closes the archive files, even while manifests are open.
	 */
	public synchronized void closeFiles() {
		if (dataFiles != null) {
			dataFiles.close();
			dataFiles = null;
		}
		// Zeroed even when no files were open, so closeFilesIfUnused works from a clean count.
		numOpenManifests = 0;
	}

	public synchronized void closeFilesIfUnused() {
		if (numOpenManifests == 0) {
			closeFiles();
		}
	}

	/**
	 * Empties the archive (transaction log, file manifest, blocks) and resets its properties.
	 *
	 * @return true when the archive was cleared
	 */
	public synchronized boolean clear() {
		// Going through openManifest makes sure the archive is initialized and its files are open.
		// The count taken here is given back in finally, even when clearing fails.
		Manifest manifest = openManifest();
		if (manifest == null) {
			return false;
		}
		try {
			manifest.clearManifest();
			// The properties are reset only after the manifest itself has been cleared.
			getProperties().reset();
			stats.setNumFilesBackedUp(0);
			initStats();
			return true;
		}
		catch (Throwable e) {
			DebugException d = new DebugException("Exception clearing manifest! " + this + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
			return false;
		}
		finally {
			closeManifest(manifest);
		}
	}

	/**
	 * Deletes the archive folder, or moves it aside when soft delete is configured.
	 */
	public void delete() {
		delete(config.isSoftDelete() ? SoftDeleteCode.DELETED : null);
	}

	/**
	 * @param softDeleteCode null deletes the folder; otherwise it is moved aside under the code
	 */
	public synchronized void delete(SoftDeleteCode softDeleteCode) {
		log.info("Deleting manifest! softDeleteCode=" + softDeleteCode + ", " + this);
		// The files are closed before the folder is removed. Without a path nothing is removed,
		// but the cached state and the stats are still reset.
		closeFiles();
		if (LangUtils.hasValue(config.getManifestPath())) {
			ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, false);
		}
		initialized = false;
		properties = null;
		remoteBackupPaths = null;
		remoteRetentionPolicy = null;
		stats.setNumFilesBackedUp(0);
		stats.setManifestSize(0L);
		stats.setDataSize(0L);
	}

	public void log() {
		log.config("ManifestManager=" + this);
		log.config("ManifestManager.config=" + config);
		log.config("ManifestManager.properties=" + properties);
	}

	@Override
	public String toString() {
		// Not synchronized, so the values it shows can be slightly stale.
		StringBuilder b = new StringBuilder("ManifestManager[");
		b.append(getBackupId().getIdPair());
		b.append(", backupTarget=").append(isBackupTarget());
		b.append(", path=").append(getManifestPath());
		b.append(", initialized=").append(initialized);
		b.append(", open=").append(dataFiles != null);
		b.append(", numOpenManifests=").append(numOpenManifests);
		b.append("]");
		return b.toString();
	}

	/**
	 * The open files of the archive.
	 */
	public final class DataFiles {

		private final TransactionLog transactionLog;
		private final FileManifest fileManifest;
		private final IBlockManifest blockManifest;
		private final BlockLookupCache blockLookupCache;
		private boolean open;

		/**
		 * The constructor only builds the objects; nothing is opened until open(). It reads the
		 * outer manager's path and config, so it uses whatever folder the manager points at right
		 * now.
		 */
		DataFiles() throws IOException {
			String manifestPath = getManifestPath();
			transactionLog = new TransactionLog(path(IArchiveFileNames.TX_LOG_NAME));
			fileManifest = new FileManifest(path(IArchiveFileNames.FILE_MANIFEST_NAME),
					path(IArchiveFileNames.HISTORY_DATA_FILE_NAME));
			// A source's cache gets a multi-source block manifest plus a lookup cache over it. An
			// archive gets a block archive, of the legacy kind when the folder holds one.
			if (isBackupTarget()) {
				MultiSourceBlockManifest sbmf = new MultiSourceBlockManifest(manifestPath);
				blockManifest = sbmf;
				blockLookupCache = new BlockLookupCache(sbmf);
			}
			else {
				MultiBlockArchive archive = LegacyMultiBlockArchive.hasLegacyArchive(manifestPath)
						? new LegacyMultiBlockArchive(manifestPath) : new MultiBlockArchive(manifestPath);
				long maxDataFileSize = config.getBlockArchiveDataFileSize();
				// A zero or negative size leaves the archive's own limit unchanged.
				if (maxDataFileSize > 0) {
					archive.setMaxBlockDataFileSize(maxDataFileSize);
				}
				blockManifest = archive;
				blockLookupCache = null;
			}
		}

		void open() throws IOException {
			transactionLog.open();
			fileManifest.open();
			blockManifest.open();
			// Set only after all three opens succeed, so openFiles builds a new bundle whenever
			// this is false.
			open = true;
		}

		void close() {
			// Cleared before closing, so isOpen reports closed even while the closes below run.
			open = false;
			DataFile.close(transactionLog);
			fileManifest.close();
			blockManifest.close();
			if (blockLookupCache != null) {
				blockLookupCache.close();
			}
		}

		public boolean isOpen() {
			return open;
		}

		public TransactionLog getTransactionLog() {
			return transactionLog;
		}

		public FileManifest getFileManifest() {
			return fileManifest;
		}

		public IBlockManifest getBlockManifest() {
			return blockManifest;
		}

		public BlockLookupCache getBlockLookupCache() {
			return blockLookupCache;
		}
	}
}

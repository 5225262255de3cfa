/*
 * Backs up single files as deduplicated, compressed and encrypted blocks, and restores them by
 * reversing those steps block by block. On save, executeSave streams the file through a
 * DeltaBlockOutputStream, which calls back into handleNewBlock or handleExistingBlock. New blocks
 * are numbered and queued on the backup queue, which later hands each one to processBackupDataTask
 * for compression, encryption and storage. On restore, initRestoreFile picks the output file and
 * decodes the stored metadata. Each block then goes through restoreBackupData until the expected
 * count is reached, and finishRestore runs preRestore, applyMetadata and postRestore. The shared
 * context field holds the analyze context while saving and the restore context while restoring.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.context.AnalyzeContext;
import com.renrilin.backup.handler.context.Context;
import com.renrilin.backup.handler.context.RestoreReceiveContext;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.Utf8;

import gnu.trove.TLongArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class BackupHandler implements IBackupHandler, IDeltaBlockStreamHandler {

    private static final Logger log = Logger.getLogger(BackupHandler.class.getName());

    /**
     * Handler id written into every VersionData this handler builds; executeSave reuses earlier
     * block numbers only when the previous version carries this id or has no version data.
     */
    public static final short DEFAULT_HANDLER_ID = 4;

    /**
     * Threshold of 10 MiB (10,485,760 bytes): sources at or above it use the configured large-file
     * block size in getBlockSize.
     */
    private static final long LARGE_FILE_SIZE = 10 * 1024 * 1024;
    
    /**
     * Date pattern for the prefix that injectTimestamp adds when a restore asks for all versions,
     * so that versions of the same file get distinct names.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
    
    /**
     * Restore progress is logged each time at least 1 MiB (1,048,576 bytes) has been written since
     * the last progress line, after which the counter resets to zero.
     */
    private static final long PROGRESS_COUNT = 1024 * 1024;
    
    /**
     * Set only by init; a null env makes getManifest throw BackupHandlerClosedException and
     * executeSave throw QueueNotRunningException.
     */
    protected BackupHandlerEnv env;

    /**
     * Checked between reads and blocks so that a stopped or throttled queue can abort work; the
     * save paths cast it to BackupQueue.SaveControl, so saving needs that type.
     */
    protected Control control;
    
    protected SecureFileVersion secureFileVersion;

    private FileVersion fileVersion;

    /**
     * Holds an AnalyzeContext during a save and a RestoreReceiveContext during a restore; the
     * private getters cast it and assume the matching setter ran first.
     */
    protected Context context;

    /**
     * These two flags are set at the start of executeSave from the backup configuration and are
     * read later by processBackupDataTask for each block of that file.
     */
    private boolean compressionEnabled;
    
    private boolean encryptionEnabled;

    /**
     * Kept in a field, not a local, so that close() can release it if a save is interrupted
     * midway.
     */
    private DeltaBlockOutputStream deltaBlockStream;
    
    private RestoreJob restoreJob;

    /**
     * Digest of the decoded restore bytes; it is only updated when the restore job asks for
     * validation.
     */
    private MD5 restoreMd5;
    
    private AMetadata restoreMetadata;

    private final Stopwatch stopwatch = new Stopwatch();
    
    /**
     * numBlocksToRestore comes from initRestoreFile; numBlocksTransferred counts blocks written.
     * The restore finishes when the two are equal.
     */
    private int numBlocksToRestore;
    
    private int numBlocksTransferred;
    
    private long bytesRestored;
    
    private long progressCount;

    public short getHandlerId() {
        return DEFAULT_HANDLER_ID;
    }

    /**
     * control.check() runs before the other fields are assigned, so a control that is already
     * stopped throws and leaves the handler without an env.
     */
    public void init(BackupHandlerEnv env, Control control, SecureFileVersion secureFileVersion) throws IOException {
        this.control = control;
        this.control.check();
        this.env = env;
        this.secureFileVersion = secureFileVersion;
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }
    
    /**
     * Releases whichever delta stream and context are open; both restore paths call it in their
     * finally blocks.
     */
    public void close() {
        if (deltaBlockStream != null) {
            deltaBlockStream.close();
        }
        if (context != null) {
            context.close();
        }
    }

    private final Manifest getManifest() throws BackupHandlerClosedException {
        if (env == null) {
            throw new BackupHandlerClosedException();
        }
        return env.manifest;
    }

    /**
     * AUTOMATIC turns compression on only when env.near is false, OFF turns it off, and any other
     * setting turns it on.
     */
    private boolean isCompressionEnabled(BackupConfig config) {
        Compression compression = config.compression.get();
        boolean enabled;
        if (Compression.AUTOMATIC.equals(compression)) {
            boolean near = env.near;
            enabled = !near;
        }
        else if (Compression.OFF.equals(compression)) {
            enabled = false;
        }
        else {
            enabled = true;
        }
        return enabled;
    }
        
    /**
     * Directories store no data blocks, only the checksum of the source. Symlinks store the link
     * target as one special block. Regular files are streamed through the delta stream, which
     * reports new and existing blocks. Metadata is saved for every kind except resource files. The
     * result becomes a new VersionData holding the block list and the metadata block number, which
     * is -1 when there is none.
     */
    public VersionData executeSave(IDeltaBlocksContext context) throws CryptoException, IOException, MessageException {        
        if (env == null) {
            throw new QueueNotRunningException("Env is NULL! " + this);
        }

        BackupConfig config = env.backupEntity.getBackupManager().getConfig();
        
        compressionEnabled = isCompressionEnabled(config);
        
        encryptionEnabled = config.encryptionEnabled.getValue().booleanValue();

        DeltaBlockResult deltaBlockResult = null;
        FileTodo fileTodo = (FileTodo) context.getData();
        
        VersionData lastVersionData = null;

        // The backup file is decoded with the 128-bit cipher from env, the same cipher that
        // buildVersionData uses later.
        BackupFile backupFile = secureFileVersion.getBackupFile().toBackupFile(env.getCipher128());

        File sourceFile = getSourceFile(backupFile);

        if (backupFile.isDirectory()) {
            deltaBlockResult = new DeltaBlockResult(new TLongArrayList(), FileUtility.generateFileChecksum(sourceFile));
        }
        else if (backupFile.isSymlink()) {
            TLongArrayList blocks = new TLongArrayList();
            // When the link cannot be read, pair is null and the symlink is recorded with no
            // blocks and a checksum generated from the file itself.
            BlockNumChecksumPair pair = saveSymlink(fileTodo, sourceFile);
            MD5Value checksum;
            if (pair != null) {
                blocks.add(pair.blockNumber);
                checksum = pair.strongChecksum;
            }
            else {
                checksum = FileUtility.generateFileChecksum(sourceFile);
            }
            deltaBlockResult = new DeltaBlockResult(blocks, checksum);
        }
        else {
            // The analyze context must be set and initialized before streaming, because its
            // getDataFile supplies the file that is actually read.
            setAnalyzeContext(sourceFile);
            AnalyzeContext analyzeContext = getAnalyzeContext();
            analyzeContext.init();
            
            Stopwatch st = new Stopwatch();
            if (finer()) log.finer(msg("Start building block todo list."));

            FileManifest fmf = getManifest().getFileManifest();
            FileHistory fileHistory = fmf.getFileHistory(backupFile.getFileId());
            // The file history gets the queue's throttler as its control, so that reading block
            // lists honours throttling.
            fileHistory.setControl(env.backupQueue.getThrottlerInstance());
            lastVersionData = fileHistory.getLastVersionData();
            
            // -1 marks a file with no earlier version; in that case the block list is still read
            // below, because the condition only skips files saved by a different handler.
            short handlerId = lastVersionData != null ? lastVersionData.getHandlerId() : -1;
            
            long[] latestBlockList = null;
            if (handlerId != -1 && handlerId != getHandlerId()) {
                if (finer()) log.finer(msg("Different handler...do not use existing block nums - handlerId=" + handlerId));
            }
            else {
                latestBlockList = fileHistory.getLatestBlockList();               
            }
            
            //We attempt to look up for ways to recover from a block list corruption. Get the data from the non-enhanced 
            //file manifest entry, if exists, and use previous block numbers for de-duping.
            if (lastVersionData == null) {
                try {
                    FileId legacyFileId = FileId.getFileIdLegacy(backupFile.getSourcePath());
                    FileManifest.FileManifestEntry legacyEntry = fmf.getEntry(legacyFileId);
                    if (legacyEntry != null && !legacyEntry.isRemoved()) {
                        FileHistory legacyFileHistory = fmf.getFileHistory(legacyEntry.getFileHistoryPointer());
                        latestBlockList = legacyFileHistory.getLatestBlockList();
                        log.fine(msg("Found legacy file history for " + backupFile));
                    }
                }
                catch (Throwable e) {
                    DebugException d =
                        new DebugException(msg("Exception getting legacy blocks, IGNORING! " + backupFile + ", " + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
            
            // An empty array lets ExistingBlocks and the cache work with no known blocks for new
            // files and for files whose block list could not be recovered.
            if (latestBlockList == null) {
                latestBlockList = new long[0];
            }
            
            // ExistingBlocks is built from the previous block numbers with the minimum block size
            // and the configured number of block sizes; the cache then fills it with those blocks'
            // checksums so the stream can match unchanged data.
            ExistingBlocks existingBlocks =
                new ExistingBlocks(
                    latestBlockList,
                    getMinimumBlockSize(),
                    env.backupEntity.getBackupManager().getConfig().numberOfBlockSizes.getValue());

            BlockLookupCache cache = getManifest().getBlockLookupCache();
            cache.loadExistingBlocks(latestBlockList, existingBlocks);
            
            DataDeDuplication dataDeDuplication = config.dataDeDuplication.get();
            long autoMaxFileSize = config.dataDeDupAutoMaxFileSize.getValue();
            long autoMaxFileSizeForWan = config.dataDeDupAutoMaxFileSizeForWan.getValue();
            boolean newFile = lastVersionData == null;
            long fileSize = secureFileVersion.getVersion().getSourceLength();
            // Rolling matching is chosen per file by isRollingEnabled from the dedup mode, whether
            // the destination is near, whether the file is new, and the size recorded in the
            // version.
            boolean rollingEnabled = isRollingEnabled(env.near, dataDeDuplication, autoMaxFileSize, autoMaxFileSizeForWan, newFile, fileSize);

            deltaBlockStream =
                new DeltaBlockOutputStream(
                    cache,
                    getBlockSize(),
                    this,
                    context,
                    existingBlocks,
                    rollingEnabled,
                    env.deltaBuffer);

            streamFile(analyzeContext.getDataFile(), deltaBlockStream);
            
            // finish() flushes any data left over and returns the ordered block numbers and the
            // whole-file checksum; the stream is closed right after, and close() would also reach
            // it if an exception ends the save earlier.
            deltaBlockResult = deltaBlockStream.finish();

            deltaBlockStream.close();

            if (finer()) log.finer(msg("Done processing blocks. time(ms)=" + st.stop() + ", #blocks=" + deltaBlockResult.getBlockNumbers().size()));
        }
        
        BlockNumChecksumPair metaDataResult = null;
        
        if (!backupFile.isResourceFile()) {
            metaDataResult = saveMetadata(fileTodo, sourceFile);
        }
        
        // -1 is stored as the metadata block number when the file is a resource file or when no
        // metadata bytes exist.
        long metadataBlockNumber = metaDataResult != null ? metaDataResult.blockNumber : -1;

        VersionData versionData = buildVersionData(getManifest(), deltaBlockResult, metadataBlockNumber);

        return versionData;
    }

    /**
     * MINIMAL always turns rolling off and FULL always turns it on. Any other mode decides by
     * destination. For a near destination, a new file gets no rolling and an existing file gets it
     * only below autoMaxFileSize: an existing 5 MB file with a 10 MB limit gives true, while the
     * same file as new gives false. For a non-near destination, a limit of zero or less turns it
     * on for every size; otherwise the file must be smaller than the limit.
     */
    public static final boolean isRollingEnabled(
        boolean near,
        DataDeDuplication dataDeDuplication,
        long autoMaxFileSize,
        long autoMaxFileSizeForWan,
        boolean newFile,
        long fileSize)    
    {
        if (DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
            return false;
        }
        else if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
            return true;
        }
        
        if (near) {
            boolean enabled = !newFile && fileSize < autoMaxFileSize;
            return enabled;
        }
        else {
            boolean enabled = ((autoMaxFileSizeForWan <= 0) || fileSize < autoMaxFileSizeForWan);
            return enabled;
        }
    }

    /**
     * The length from the version is passed in when resolving the source file. On Windows a volume
     * shadow file is swapped for its snapshot file, so the data is read from the snapshot and not
     * from the live file.
     */
    private File getSourceFile(BackupFile backupFile) {
        File sourceFile = backupFile.getSourceFile(secureFileVersion.getVersion().getSourceLength());
        
        if (SystemProperties.isOs(Os.Windows) && sourceFile instanceof VolumeShadowFile) {
            sourceFile = ((VolumeShadowFile)sourceFile).getVssFile();
        }
        
        return sourceFile;
    }

    /**
     * Reads the whole file into the delta stream using env's shared read buffer. The time spent in
     * each read is added to the queue's read duration, and control.check() runs before every write
     * so a stop request ends the loop with an exception. The input stream is closed in the finally
     * block. A null read buffer is treated as a closed handler, and the file is skipped with only
     * a log line.
     */
    private final void streamFile(File file, DeltaBlockOutputStream deltaBlockStream)
        throws IOException 
    {
        byte[] buf = env.readBuffer;
        if (buf != null) {
            FileInputStream io = null;
            try {
                Control control = this.control;
                Duration readDuration = ((BackupQueue.SaveControl)control).getReadDuration();
                io = new FileInputStream(file);
                int bytesRead = 0;
                long start = System.currentTimeMillis();
                // read returns -1 at end of file. A zero-byte read still goes through check and
                // write with a length of zero.
                while ((bytesRead = io.read(buf)) > -1) {
                    readDuration.addTimeAndBytes(System.currentTimeMillis() - start, bytesRead);
                    control.check();
                    deltaBlockStream.write(buf, 0, bytesRead);
                    start = System.currentTimeMillis();
                }
            }
            finally {
                IOUtil.close(io);
            }
            if (finer()) {
                log.finer("*** NOT ENOUGH DATA COUNT: " + deltaBlockStream.notEnoughDataCount);
                log.finer("*** COMPACT COUNT: " + deltaBlockStream.compactCount);
            }
        }
        else {
            log.fine(msg("Backup handler closed when attempting to stream file=" + file));
        }
    }

    private final BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException
    {
        // A null result means the platform metadata service has nothing for this file, so no
        // metadata block is made.
        byte[] bytes = MetadataServices.getInstance().getMetadataBytes(sourceFile);
        if (bytes != null) {
            return saveSpecialData(fileTodo, bytes);
        }
        else {
            log.finer(msg("No metadata bytes for " + sourceFile));
            return null;                
        }
    }
    
    private final BlockNumChecksumPair saveSymlink(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException  
    {
        String linkContents = PosixFileCommands.readlink(sourceFile);
        if (linkContents != null) {
            byte[] bytes = Utf8.getBytes(linkContents);
            return saveSpecialData(fileTodo, bytes);
        }
        else {
            log.finer(msg("No symlink contents for " + sourceFile));
            return null;                
        }
    }

    /**
     * Used for metadata and symlink targets, which are stored whole as a single block rather than
     * going through the delta stream. A block in the lookup cache is reused only when the weak
     * checksum is present and getMatchingBlock also matches the MD5 and the length. Otherwise a
     * new block is numbered, queued with specialData set (which in processBackupDataTask means
     * compression whenever it is enabled), and added to the cache so later identical data in this
     * run is deduplicated.
     */
    private final BlockNumChecksumPair saveSpecialData(FileTodo fileTodo, byte[] data)
        throws IOException, CryptoException
    {
        int sourceLen = data.length;
        int weakChecksum = RollingChecksum.calculate(data);
        MD5Value strongChecksum = new MD5Value(MD5.generateChecksum(data));

        long blockNumber = -1;
        BlockLookupCache blockCache = getManifest().getBlockLookupCache();
        if (blockCache.containsWeak(weakChecksum)) {
            blockNumber = blockCache.getMatchingBlock(weakChecksum, strongChecksum, sourceLen);
        }
        
        if (blockNumber > -1) {
            log.finer("saveBlock: Found existing block: " + blockNumber);
            return new BlockNumChecksumPair(blockNumber, strongChecksum, true);
        }
        else {
            ByteBuffer bytes = ByteBuffer.wrap(data);
            int sourceLength = bytes.remaining();
            SourceBlock block =
                new SourceBlock(sourceLength, weakChecksum, strongChecksum);
    
            blockNumber = addNewBlock(fileTodo, bytes, block, true);
            blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);
            // block.getBlockNumber() equals the value addNewBlock returned, since addNewBlock sets
            // it on the SourceBlock before queueing.
            return new BlockNumChecksumPair(block.getBlockNumber(), strongChecksum, false);
        }
    }

    /**
     * Copies the whole-file checksum into the version, then asks the file history for a new
     * VersionData tagged with this handler's id. The version data also carries the metadata block
     * number and the block list as a primitive array, in the order the stream produced them.
     */
    private final VersionData buildVersionData(Manifest manifest, DeltaBlockResult deltaBlockResult, long metadataBlockNumber)
        throws IOException, CryptoException
    {
        Version version = secureFileVersion.getVersion();
        version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());

        TLongArrayList blockTodoList = deltaBlockResult.getBlockNumbers();
        
        BackupFile backupFile = secureFileVersion.getBackupFile().toBackupFile(env.getCipher128());
        
        FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());

        VersionData versionData =
            fileHistory.newVersionData(
                version,
                getHandlerId(),
                metadataBlockNumber,
                blockTodoList.toNativeArray());

        if (finer()) log.finer(msg("** Done building version data. " + versionData));

        return versionData;
    }

    /**
     * restoreJob must be assigned before setRestoreMetadata runs, because decoding the metadata
     * uses the job's ciphers. The output path is the original source path when the job has no
     * restore path; otherwise it is the restore path plus a relative path. For all-versions
     * restores of plain files, a timestamp prefix is added. The restore context is created and
     * initialized last, once the output file and any directory exist.
     */
    public void initRestoreFile(FileVersion fileVersion, RestoreJob job, int numBlocksToRestore, RestoreMetadata restoreMetadata)
        throws IOException
    {
        this.fileVersion = fileVersion;
        restoreJob = job;
        this.numBlocksToRestore = numBlocksToRestore;
        restoreMd5 = new MD5();
        setRestoreMetadata(restoreMetadata);
        
        BackupFile backupFile = fileVersion.getBackupFile();

        String restorePath = job.getRestorePath();
        String outputPath = null;

        if (restorePath == null) {
            outputPath = backupFile.getSourcePath();
        }
        else {
            String relativePath = getRelativePath(backupFile, job);
            outputPath = restorePath + "/" + relativePath;
        }

        if (job.isAllVersions() && backupFile.isFile()) {
            outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
        }

        // This applies only on Windows and only when the job's source is another computer; paths
        // from this machine are left as they are.
        if (SystemProperties.isOs(Os.Windows) && env.backupEntity.getBackupManager().getSelf().getGuid() != job.getSourceId()) {
            int firstColonInd = outputPath.indexOf(':');
            // Only paths with a second colon change. For example, "C:\C:\path" has its first colon
            // at index 1, so "C:" is kept and the rest becomes "\C_\path".
            if (firstColonInd > -1 && outputPath.indexOf(':', firstColonInd + 1) > -1) {
            	//This is an invalid windows path, most likely from a Linux client (typical field is "<drive>:\<drive>:\path")
            	//Too prevent the OS from throwing an exception, replace non-drive letter colons with underscores
            	outputPath = outputPath.substring(0, firstColonInd + 1) + (outputPath.substring(firstColonInd + 1).replace(':','_'));
            }
        }
        
        File outputFile = getRestoreOutputFile(fileVersion, outputPath, job);
        
        // Directories are created here because they have no data blocks and so never open a file
        // channel.
        if (backupFile.isDirectory()) {
            outputFile.mkdir();
        }

        setRestoreReceiveContext(fileVersion, outputFile, job);
        getRestoreReceiveContext().init();
    }

    /**
     * With duplicate top-level paths, the full source path is kept so that same-named selections
     * do not collide. Otherwise the loop looks for the top-level selection that contains this file
     * and swaps that selection's compare path for its own name, with a slash for directories. A
     * file that is itself a top-level selection, or that no selection contains, falls back to just
     * its name.
     */
    private final String getRelativePath(BackupFile backupFile, RestoreJob job) throws IOException {
        boolean duplicates = job.hasDuplicateTopLevelPaths();
        if (duplicates) {
            return backupFile.getSourcePath();
        }
    
        Collection<Path> paths = job.getAllTopLevelPaths();
        for (Path otherPath : paths) {
            Path thisPath = backupFile.getPath();
            if (otherPath.equals(thisPath)) {
                // An exact match ends the search, so the method returns the file's own name below.
                break;
            }
            else if (otherPath.contains(thisPath)) {
    
                final String otherComparePath = otherPath.getComparePath();
                String otherName = getRelativeRestoreName(otherPath.getName()) + (otherPath.isDirectory() ? "/" : "");
    
                // quote makes regex characters in the path match literally, and quoteReplacement
                // does the same for the replacement, so names containing "$" or "\" are not
                // treated as group references.
                String result = backupFile.getSourcePath().replaceFirst(quote(otherComparePath), Matcher.quoteReplacement(otherName));
    
                return result;
            }
        }
    
        return getRelativeRestoreName(backupFile.getName());
    }
    
    /**
     * Wraps the text in \Q and \E so Pattern treats every character between them literally.
     */
    private static String quote(String str) {
        return "\\Q" + str + "\\E";
    }

    /**
     * Windows root names such as drive roots are made non-absolute so they can be appended under a
     * restore path.
     */
    private static final String getRelativeRestoreName(String name) {
        return Path.isWindowsRoot(name) ? FileUtility.nonAbsolute(name) : name;
    }
    
    public File getRestoreOutputFile() {
        RestoreReceiveContext restoreContext = getRestoreReceiveContext();
        return restoreContext != null ? restoreContext.getOutputFile() : null;
    }
    
    /**
     * Uses the buffer's backing array from position to limit, so it needs an array-backed buffer,
     * and it leaves the buffer's position unchanged for the write that follows.
     */
    private final void updateRestoreMd5(ByteBuffer data) {
        restoreMd5.update(data.array(), data.position(), data.remaining());
    }
    
    public final MD5Value getRestoreChecksum() {
        MD5Value result  = new MD5Value(restoreMd5.getValue());
        return result;
    }
    
    /**
     * Restores a file from blocks held by this process. Each block is fetched from the manifest,
     * decoded and written, and tracked on the restore queue. The loop stops at the first non-null
     * result, which restoreBackupData returns either when the last block is written or when an
     * error occurs. A file with no blocks is finished at once by passing null. Missing blocks and
     * removed manifest entries produce a failed result instead of an exception, and the handler is
     * closed in every case.
     */
    public RestoreResult executeLocalRestore(RestoreJob job, FileHistory fileHistory)
        throws QueueNotRunningException, Exception 
    {
        if (finer()) log.finer(msg("Local restoring: " + secureFileVersion));

        long start = System.currentTimeMillis();
        RestoreResult result = null;

        try {
            FileVersion fileVersion = secureFileVersion.toFileVersion(job.getCipher128());
            
            BackupFile backupFile = fileVersion.getBackupFile();

            // A null list means no usable block list for this version's timestamp; an empty list
            // is valid, for example a directory or an empty file.
            long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
            if (blockList == null) {
                log.warning(msg("BAD block list, skipping local restore for file!"));
                result = new RestoreResult(false, backupFile.getSourcePath()).setProblemUnknown();
                return result;
            }
            
            // Read before initRestoreFile, which decodes this raw metadata.
            RestoreMetadata rm = getRestoreMetadata(fileHistory);

            initRestoreFile(fileVersion, job, blockList.length, rm);

            if (blockList.length > 0) {
                BACKUP:
                for (long blockNumber : blockList) {
                    control.check();
                    BackupData backupData = getManifest().getBackupData(blockNumber);
                    // Removed blocks count as missing, so a partly deleted version stops the
                    // restore instead of writing an incomplete file.
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }
                    result = restoreBackupData(backupData);
                    
                    env.restoreQueue.trackRestoreData(backupData);
                    
                    if (result != null) {
                        break BACKUP;
                    }
                }
            }
            else {
                if (finer()) log.finer(env.backupEntity.getIdPair() + ": No blocks.  Finish restore for " + backupFile.getSourcePath());

                result = restoreBackupData(null);
            }
        }
        catch (BlockNotFoundException e) {
            log.warning(msg("BlockNotFoundException while local restoring. Skipping! e=" + e));
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        }
        catch (FileManifest.FileManifestEntryRemovedException e) {
            DebugException d =
                new DebugException("FileManifestEntryRemovedException while local restoring. Skipping! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        }
        finally {
            close();
        }

        if (finer()) log.finer(msg("Done executing local restore. " + secureFileVersion.getVersion().getSourceLength() + " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));

        return result;
    }
    
    /**
     * The block type decides the steps. -1 means an unknown handler, so the data is taken as
     * compressed and encrypted with the 128-bit cipher. Other types take their compression and
     * encryption bits and their cipher strength from BlockType. Decryption runs before
     * decompression, the reverse of processBackupDataTask. The decoded bytes are added to the
     * validation digest if requested and written to the channel, and the number of bytes written
     * is returned.
     */
    private final int restoreData(BackupData backupData, FileChannel channel) 
        throws CryptoException, IOException 
    {
        if (channel != null) {
        	Blowfish448 cipher;
            byte type = backupData.getType();
            boolean compressed;
            boolean encrypted;
			if (type == -1) {
        		log.finer(msg("Unknown handler id, must use 128 bit cipher for " + backupData));
        		compressed = true;
        		encrypted = true;
        		cipher = restoreJob.getCipher128();
            }
			else {
        		compressed = BlockType.isCompressSet(type);
        		encrypted = BlockType.isEncryptionEnabled(type);
        		if (BlockType.isBlowfish448(type)) {
        			cipher = restoreJob.getCipher448();
        		}
        		else {
        			cipher = restoreJob.getCipher128();
        		}
            }
            
            ByteBuffer data = backupData.getDataBuffer();
            // Each attempt starts from stored.duplicate(), so a failed try that moved the position
            // does not shift the bytes seen by the next attempt.
            final ByteBuffer stored = data;
            
            boolean retry = false;
            
            do {
            	retry = false;
            	data = stored.duplicate();
	            try {
		            if (encrypted) {
		                data = decrypt(cipher, data);
		            }
		
		            if (compressed) {
		                data = uncompress(data);
		            }
	            }
	            catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
	                // A padding error under the 448-bit cipher sets retry and switches to the
	                // 128-bit cipher. The continue jumps to the while test, so the loop runs
	                // exactly once more; a second failure under the 128-bit cipher is thrown.
	                if (encrypted && cipher.is448()) {
	                    log.fine(msg("InvalidPaddingException! Trying 128 bit cipher for " + backupData + ", " + e));
	                    retry = true;
	                    cipher = restoreJob.getCipher128();
	                    continue;
	                }
	                else {
	                	throw e;
	                }
	            }
	            catch (CompressionIOException e) {
	                if (encrypted && cipher.is448()) {
	                    log.fine(msg("CompressionIOException! Trying 128 bit cipher for " + backupData + ", " + e));
	                    retry = true;
	                    cipher = restoreJob.getCipher128();
	                    continue;
	                }
	                else {
		                // For unknown-type blocks, bytes that fail to decompress are accepted as
		                // they stand when their MD5 equals the stored source checksum, so such
		                // blocks may have been stored decrypted but not compressed.
		                if (type == -1) {
		                    MD5Value strong = new MD5Value(MD5.generateChecksum(data));
		                    if (!backupData.getSourceStrongChecksum().equals(strong)) {
		                        throw e;
		                    }
		                    else {
		                        log.fine(msg("CompressionIOException! Matches without inflating! " + backupData + ", " + e));
		                    }
		                }
		                else {
		                	throw e;
		                }
                    }
	            }
            } while (retry);

            // The job is taken from the restore context, not from the field; validation adds the
            // decoded bytes to the digest before they are written.
            RestoreJob restoreJob = getRestoreReceiveContext().getRestoreJob();
            if (restoreJob != null && restoreJob.isValidate()) {
            	updateRestoreMd5(data);
            }
            
            int numBytes = channel.write(data);

            return numBytes;
        }
        else {
            throw new IOException("File channel is null! " + this);
        }
    }

    /**
     * A failed preRestore result is returned with no data finishing, metadata or ownership step.
     * Otherwise the context finishes the output first, then metadata is applied, then postRestore
     * re-locks parents and may change the owner, depending on whether metadata was applied.
     */
    private final RestoreResult finishRestore(RestoreReceiveContext restoreContext) {
    	RestoreResult result = preRestore(restoreContext);

    	if (!result.isOk()) {
    		return result;
    	}
    	
    	restoreContext.finishRestore(result);

        boolean metadataApplied = applyMetadata(restoreContext);

        postRestore(restoreContext, metadataApplied);
        
        return result;
    }
    
    /**
     * Named streams on Windows and resource forks on Mac can only be written when their parent
     * file is not read-only or locked. When the unlock call returns true, the context marks the
     * parent as locked so postRestore locks it again. On other platforms these files were already
     * redirected to safe output files by getRestoreOutputFile.
     */
    protected RestoreResult preRestore(RestoreReceiveContext ctx) {
    	File outputFile = ctx.getOutputFile();
    	
    	RestoreResult result = new RestoreResult(outputFile.getAbsolutePath());
    	
        if (outputFile instanceof NamedStreamFile) {
            if (SystemProperties.isOs(Os.Windows)) {
            	File actualFile = ((ResourceFile)outputFile).getActualFile();
            	boolean readOnly = FileAttributes.setReadOnly(actualFile, false);
            	if (readOnly) {
            		ctx.setParentLocked(true);
            	}
            }
        }
        else if (outputFile instanceof ResourceForkFile) {
        	boolean mac = SystemProperties.isOs(Os.Macintosh);
        	if (mac) {
            	File actualFile = ((ResourceFile)outputFile).getActualFile();
            	boolean readOnly = FileManager.getInstance().setLocked(actualFile, false);
            	if (readOnly) {
            		ctx.setParentLocked(true);
            	}
        	}
        }

        return result;
    }
    
    /**
     * Symlinks and resource files keep whatever modification time they get. Other files get the
     * stored time when it is positive, and a failed set is only warned about for non-directories.
     * Decoded metadata is applied through the platform handler, except for the directory that is
     * the restore path itself; that directory is counted as applied without changes. Any exception
     * there is logged and the method returns false.
     */
    protected boolean applyMetadata(RestoreReceiveContext ctx) {
        boolean applied = false;
        
        File outputFile = ctx.getOutputFile();
        
        if (secureFileVersion.isSymlink() || secureFileVersion.isResourceFile()) {
        }
        else {
        	long lastMod = secureFileVersion.getVersion().getSourceLastModified();
        	if (lastMod > 0 && !outputFile.setLastModified(lastMod)) {
        		if (!ctx.getFileVersion().isDirectory()) {
        			log.warning(msg("Failed to restore last mod - outputFile=" + outputFile + ", lastMod=" + new Date(lastMod)));
        		}
        	}
        }
        
        if (restoreMetadata != null) {
            IMetadataHandler handler = MetadataServices.getInstance().getHandler();
            if (handler != null) {
            	try {
                	String restorePath = ctx.getRestoreJob().getRestorePath();
                	boolean originalLocation = restorePath == null;
                	// The call is skipped only when all of these hold: the restore goes to a new
                	// location, the entry is a directory, and its output file is the restore path.
                	if (originalLocation || !ctx.getFileVersion().isDirectory() || restorePath == null || !outputFile.equals(new File(restorePath).getAbsoluteFile())) {
                        byte fileType = ctx.getFileVersion().getBackupFile().getFileType();
                        applied = handler.applyMetadata(outputFile, fileType, restoreMetadata, originalLocation);
                	}
                	else {
                		log.fine("Skip applying metadata for restore path file " + restorePath);
                		applied = true;
                	}
            	}
            	catch (Exception e) {
            		String msg = msg("Failed to apply metadata=" + restoreMetadata + ", " + e);
            		log.log(Level.WARNING, msg, new DebugException(msg, e));
            	}
            }
            else {
                log.warning(msg("Failed to get a metadata handler!"));
            }
        }
        
        return applied;
    }
    
    /**
     * Locks are restored only if preRestore recorded that it unlocked the parent. When metadata
     * was not applied, including after the AppleDouble merge, non-Windows systems set the owner to
     * the job's uid for file types other than 3. The group falls back to the uid when it is -1,
     * and lchown changes the link itself for symlinks.
     */
    protected void postRestore(RestoreReceiveContext ctx, boolean metadataApplied) {
        File outputFile = ctx.getOutputFile();
        if (outputFile instanceof NamedStreamFile) {
            if (SystemProperties.isOs(Os.Windows)) {
            	if (ctx.isParentLocked()) {
                	File actualFile = ((ResourceFile)outputFile).getActualFile();
                    FileAttributes.setReadOnly(actualFile, true);
            	}
            }
        }
        else if (outputFile instanceof ResourceForkFile) {
        	if (SystemProperties.isOs(Os.Macintosh)) {
        		if (ctx.isParentLocked()) {
                	File actualFile = ((ResourceFile)outputFile).getActualFile();
        			FileManager.getInstance().setLocked(actualFile, true);
        		}
        	}
        }
        else {
            //Resource data restored to a safe output file is merged into the AppleDouble file of its data file.
            if (fileVersion.isResourceFile() && fileVersion.getBackupFile().getFileType() == 3) {
                File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);
                if (dataFile != null) {
                    try {
                        // On success the safe output file is deleted and later steps work on the
                        // AppleDouble file; on failure the safe output file stays and only a
                        // warning is logged.
                        File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
                        outputFile.delete();
                        outputFile = dotFile;
                        metadataApplied = false;
                    }
                    catch (Throwable e) {
                        DebugException d = new DebugException("Exception append resource data to the AppleDouble file for " + outputFile + ", " + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }
        
        if(!metadataApplied) {
            if (!SystemProperties.isOs(Os.Windows) && fileVersion.getBackupFile().getFileType() != 3) {
                long osUid = ctx.getRestoreJob().getOsUid();
                if (osUid > -1) {
                    long osGid = ctx.getRestoreJob().getOsGid();
                    if (osGid == -1) {
                        osGid = osUid;
                    }
                    if (finer()) log.finer(msg("Changing owner/group to: " + osUid + "/" + osGid + " for " + outputFile));
                    PosixFileCommands.lchown(outputFile, osUid, osGid);
                }
            }
        }
    }

    /**
     * Sends the data for another process to rebuild the file instead of writing it here. A start
     * message carries the version, handler id, block count and raw metadata, and one message per
     * block follows. Directories send no block messages. Missing blocks and removed manifest
     * entries only mark the result as a problem after the messages already sent, and the handler
     * is closed afterwards.
     */
    public RestoreResult executeRemoteRestore(FileHistory fileHistory)
        throws QueueNotRunningException, Exception 
    {
        if (finer()) log.finer(msg("Remote restoring: " + secureFileVersion));

        long start = System.currentTimeMillis();
        RestoreResult result = new RestoreResult(secureFileVersion.getFileId().asHex());

        try {

            long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
            if (blockList == null) {
                log.warning(msg("BAD block list, skipping remote restore for file!"));
                result.setProblemUnknown();
                return result;
            }
            
            RestoreMetadata rm = getRestoreMetadata(fileHistory);
            
            env.backupEntity.sendMessage(new FileRestoreStartedMessage(secureFileVersion, getHandlerId(), blockList.length, rm));

            if (!secureFileVersion.isDirectory() && blockList.length > 0) {
                for (long blockNumber : blockList) {
                    control.check();
                    BackupData backupData = getManifest().getBackupData(blockNumber);
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }
                    env.backupEntity.sendMessage(new RestoreBackupDataMessage(backupData));

                    env.restoreQueue.trackRestoreData(backupData);
                }
            }

        }
        catch (BlockNotFoundException e) {
            log.warning(msg("BlockNotFoundException while remote restoring. Skipping! " + e));
            result.setProblemUnknown();
        }
        catch (FileManifest.FileManifestEntryRemovedException e) {
            DebugException d =
                new DebugException("FileManifestEntryRemovedException while remote restoring. Skipping! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            result.setProblemUnknown();
        }
        finally {
            close();
        }

        if (finer()) log.finer(msg("Done executing remote restore. " + secureFileVersion.getVersion().getSourceLength() + " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));

        return result;
    }

    /**
     * Decodes stored metadata into restoreMetadata. The block type bits give the cipher and
     * whether decryption and decompression are needed. When the compression bit is clear but the
     * MD5 does not match the stored source checksum, decompression is tried anyway; a failure
     * there is only logged at fine level. Any exception leaves the field as it was, so the restore
     * goes on without applying metadata.
     */
    private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
        if (restoreMetadata != null) {
            ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());
            byte type = restoreMetadata.getBlockType();
            
            try {
            	boolean compressed = BlockType.isCompressSet(type);
                boolean encrypted = BlockType.isEncryptionEnabled(type);
                
                Blowfish448 cipher;
                if (BlockType.isBlowfish448(type)) {
                    cipher = restoreJob.getCipher448();
                }
                else {
                    log.finer(msg("Using 128 cipher when decrypting restore metadata - handlerId=" + type));
                    cipher = restoreJob.getCipher128();
                }

                if (encrypted) {
                    metadata = decrypt(cipher, metadata);
                }
                if (compressed) {
                    metadata = uncompress(metadata);
                }
                else {
                    MD5Value strong = new MD5Value(MD5.generateChecksum(metadata));
                    if (!restoreMetadata.getSourceStrongChecksum().equals(strong)) {
                        log.finer(msg("Metadata failed to match checksum, uncompress! " + restoreMetadata));
                        try {
                            metadata = uncompress(metadata);
                        }
                        catch (Throwable e) {
                            log.fine(msg("Failed to uncompress potential LEGACY metadata! " + restoreMetadata + ", " + e));
                        }
                    }
                }
                this.restoreMetadata = MetadataServices.getInstance().buildMetadata(metadata);
            }
            catch (Exception e) {
                log.warning(msg("Exception building restore metadata! " + e));
            }
        }
    }
    
    /**
     * Processes one block of the current restore, or none when backupData is null. It returns null
     * while blocks remain, returns the finishRestore result after the last block, and returns a
     * failed result on any exception. A file with zero blocks finishes on the first call with
     * null, since 0 equals 0.
     */
    public RestoreResult restoreBackupData(BackupData backupData) {
        RestoreResult result = null;

        RestoreReceiveContext restoreContext = getRestoreReceiveContext();

        try {
            if (backupData != null) {
                // A null channel means nothing is written and the block is not counted.
                if (restoreContext.getFileChannel() != null) {
                    int len = restoreData(backupData, restoreContext.getFileChannel());
                    numBlocksTransferred++;
                    bytesRestored += len;
                    progressCount += len;
                }
            }

            boolean done = numBlocksToRestore == numBlocksTransferred;
            
            if (done) {
                result = finishRestore(restoreContext);
                log.fine(env.backupEntity.getRemoteId() + ": Restored " + restoreContext.getOutputFile() + ", " + bytesRestored + " bytes, time(ms)=" + stopwatch.stop());
            }
            else {
            	if (progressCount >= PROGRESS_COUNT) {
            		log.fine(env.backupEntity.getRemoteId() + " .." + bytesRestored + " bytes restored, " + numBlocksTransferred + "/" + numBlocksToRestore + " blocks, " + restoreContext.getOutputFile());
            		progressCount = 0;
            	}
            }
        }
        catch (Exception e) {
            log.log(Level.INFO, msg("Exception restoring! backupData=" + backupData + ", " + e), e);
            result = new RestoreResult(false, restoreContext.getOutputFile().getAbsolutePath());
        }

        return result;
    }

    /**
     * Sources of 10 MiB or more use largeFileBlockSize, others use blockSize. The result is
     * multiplied by four when the last-modified time is more than 30 days (2,592,000,000 ms)
     * before env.envTime. For example, a 20 MiB file two months old with a configured large size
     * of 256 KiB gets 1 MiB blocks.
     */
    public int getBlockSize() {
        Version newVersion = secureFileVersion.getVersion();

        BackupConfig bc = env.backupEntity.getBackupManager().getConfig();
        int blockSize =
            (newVersion.getSourceLength() >= LARGE_FILE_SIZE) ? bc.largeFileBlockSize.getValue() : bc.blockSize.getValue();

        // Files > 1 month old should be stored in larger blocks
        if (newVersion.getSourceLastModified() < env.envTime - (1000L * 60 * 60 * 24 * 30)) {
            blockSize *= 4;
        }

        return blockSize;
    }

    public int getMinimumBlockSize() {
        return env.backupEntity.getBackupManager().getConfig().minimumBlockSize.getValue();
    }

    /**
     * Together with isEncrypted, these are the per-handler settings that processBackupDataTask
     * combines with the configuration flags.
     */
    public boolean isCompressed() {
        return true;
    }

    public boolean isEncrypted() {
        return true;
    }

    private final int compress(ByteBuffer toCompress, ByteBuffer output) 
        throws IOException 
    {
        return env.deflate(toCompress, output);
    }

    /**
     * GZIP-framed data is tried with the GZIP decoder first, and a CompressionIOException there
     * only logs. When there is no GZIP header or that attempt fails, env.inflate is used, so its
     * exceptions reach the caller.
     */
    private final ByteBuffer uncompress(ByteBuffer toUncompress) throws IOException {

        ByteBuffer result = null;
        
        if (CompressUtility.isGzip(toUncompress)) {
        	try {
        		result = ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(), toUncompress.position(), toUncompress.remaining()));
        	}
        	catch (CompressionIOException e) {
        		log.warning("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause());
        	}
        }
        
        if (result == null) {
        	result = env.inflate(toUncompress);
        }
        
        return result;
    }

    public Blowfish448 getCipher() {
        return env.getCipher448();
    }

    private final void encrypt(Blowfish448 cipher, ByteBuffer toEncrypt, ByteBuffer output)
        throws CryptoException
    {
        env.encrypt(cipher, toEncrypt, output);
    }

    private final ByteBuffer decrypt(Blowfish448 cipher, ByteBuffer toDecrypt) throws CryptoException {
        return env.decrypt(cipher, toDecrypt);
    }

    /**
     * With a restore path and no duplicate top-level paths, parent directories that do not exist
     * below the restore path are collapsed. For restore path /r and target /r/a/b/f with /r/a
     * missing, the loop moves f up to /r/a/f and then /r/f. Parent directories are then created.
     * Named streams off Windows and resource forks off Mac become their safe output files.
     */
    private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath, RestoreJob job)
        throws IOException 
    {
        String restorePath = job.getRestorePath();
        
        boolean duplicates = job.hasDuplicateTopLevelPaths();
        
        File file = fileVersion.getFile(outputPath);

        if (restorePath != null && !duplicates) {
            File restoreFile = new File(restorePath);

            File parentFile = file.getParentFile();
            while (parentFile != null && !parentFile.equals(restoreFile) && !parentFile.exists()) {
                parentFile = parentFile.getParentFile();
                if (parentFile != null) {
                    file = fileVersion.getFile(parentFile.getAbsolutePath() + "/" + file.getName());
                }
            }
        }

        FileUtility.ensurePath(file);

        if (file instanceof ResourceFile) {
            if (file instanceof NamedStreamFile) {
                if (!SystemProperties.isOs(Os.Windows)) {
                    file = ((NamedStreamFile) file).getSafeOutputFile();
                    log.fine("Changed path for Windows named stream - new path: " + file);
                }
            }
            else if (file instanceof ResourceForkFile) {
                if (!SystemProperties.isOs(Os.Macintosh)) {
                    file = ((ResourceForkFile) file).getSafeOutputFile();
                    log.fine("Changed path for Mac resource file to - new path: " + file);
                }
            }
        }

        return file;
    }
    
    protected void setAnalyzeContext(File sourceFile) {
    	context = new AnalyzeContext(control, sourceFile);
    }
    
    private final AnalyzeContext getAnalyzeContext() {
    	return (AnalyzeContext)context;
    }

    protected void setRestoreReceiveContext(FileVersion fileVersion, File outputFile, RestoreJob ins) {
        context = new RestoreReceiveContext(control, this, fileVersion, outputFile, ins);
    }

    private final RestoreReceiveContext getRestoreReceiveContext() {
        return (RestoreReceiveContext)context;
    }

    public boolean isDisabled() {
        return false;
    }
    
    /**
     * Callback from the delta stream for data that matched nothing. It wraps the block's bytes in
     * the caller's buffer without copying them and queues them as regular file data, not special
     * data.
     */
    public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock)
        throws IOException, CryptoException
    {       
        FileTodo fileTodo = (FileTodo) context.getData();
        int length = sourceBlock.getSourceLength();
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        return addNewBlock(fileTodo, data, sourceBlock, false);
    }

    /**
     * The block number comes from the source block manifest and is set on the SourceBlock before
     * queueing, so callers and the cache can use it right away. Without a backup queue, the
     * handler closes itself but still returns the number it allocated.
     */
    private final long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData) 
        throws IOException, CryptoException 
    {
        long blockNumber = getManifest().getSourceBlockManifest().getNewBlockNum();

        sourceBlock.setBlockNumber(blockNumber);
        if (env.backupQueue != null) {
            env.backupQueue.addNewBlock(this, fileTodo, data, sourceBlock, specialData);
        }
        else {
            log.severe(msg("BackupQueue is NULL!...closing! fileTodo=" + fileTodo));
            close();
        }

        return blockNumber;
    }

    /**
     * Runs when the queue processes a new block. Compression is kept only when the result is
     * shorter than the input; encryption then runs on whatever data is current. Stored data that
     * went through neither step is copied into task shared memory, so stored data always sits in
     * memory from env. The type bits and an MD5 of the stored bytes are recorded, and the source
     * block is saved in the manifest before the data is sent. The source shared memory is freed
     * whatever happens.
     */
    public void processBackupDataTask(BackupDataTask backupDataTask) 
        throws IOException, CryptoException, MessageException 
    {
        SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();

        try {
	        ByteBuffer data = sourceSharedMem.getBuffer();
	        SourceBlock sourceBlock = backupDataTask.getSourceBlock();
	        boolean specialData = backupDataTask.isSpecialData();
	        byte type = 0;
	        SharedMemoryBuffer sharedMem = null;
	        
	        Blowfish448 cipher = getCipher();
	        if (cipher == null) {
	            throw new QueueNotRunningException("Cipher is NULL! " + this);
	        }
	        
	        // With compression enabled, special data is always compressed and other blocks follow
	        // isCompressed(); with it disabled, nothing is compressed.
	        boolean isCompressed = compressionEnabled ? (specialData || isCompressed()) : false;
	        boolean isEncrypted = encryptionEnabled ? isEncrypted() : false;
	        
	        if (isCompressed) {
	            int lenToCompress = data.remaining();
	            int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
	            sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
	            long start = System.currentTimeMillis();
	            int compressedLength = compress(data, sharedMem.getBuffer());
	            // Called after the compressor writes into the shared buffer, so that getBuffer
	            // then returns the compressed bytes.
	            sharedMem.updateOriginalLimit();
	            if (compressedLength < lenToCompress) {
	                data = sharedMem.getBuffer();
	                type = BlockType.setCompress(type);
	            }
	            else {
	                // Dropping sharedMem sends data back to the uncompressed source bytes, and the
	                // block type keeps its compression bit clear; for example, 1000 bytes that
	                // compress to 1010 are stored as the original 1000.
	                sharedMem = null;
	                if (log.isLoggable(Level.FINER)) {
	                    log.finer(msg("Compressed length >= length to compress. Don't used compressed block. compressedLength=" + compressedLength + ", " + sourceBlock));
	                }
	            }
	            ((BackupQueue.SaveControl) control).getCompressDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToCompress);
	            control.check();
	        }
	        if (isEncrypted) {
	            // The encryption code is taken from the cipher object, so the block type records
	            // which cipher strength restoreData must use.
	            byte encryptionCode = BlockType.getEncryptionCode(cipher);
	            int lenToEncrypt = data.remaining();
	            int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
	            sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
	            long start = System.currentTimeMillis();
	            encrypt(cipher, data, sharedMem.getBuffer());
	            sharedMem.updateOriginalLimit();
	            data = sharedMem.getBuffer();
	            type = BlockType.setEncryptionCode(type, encryptionCode);
	            ((BackupQueue.SaveControl) control).getEncryptDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToEncrypt);
	            control.check();
	        }
	
	        if (sharedMem == null) {
	            int outputLen = data.remaining();
	            sharedMem = env.getTaskSharedMemoryForBackupData(outputLen);
	            ByteBuffer output = sharedMem.getBuffer();
	            output.put(data);
	            // reset() moves back to the buffer's mark, so the buffer from
	            // getTaskSharedMemoryForBackupData must come with a mark at the start of the
	            // copied data.
	            output.reset();
	            data = output;
	        }
	
	        sourceBlock.setType(type);
	        // This checksum covers the stored bytes after compression and encryption, not the
	        // source bytes.
	        MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(data));
	
	        BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum, sharedMem);
	
	        getManifest().saveSourceBlock(sourceBlock);
	
	        env.backupQueue.sendBackupData(backupDataTask.getFileTodo(), backupData.getBackupLength(), sourceBlock
	            .getSourceLength(), backupData, specialData);
        }
        finally {
        	sourceSharedMem.free();
        }
    }

    /**
     * Callback for data that matched a known block; only the byte count goes to the queue, and no
     * new data is stored for that block.
     */
    public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
        FileTodo fileTodo = (FileTodo) context.getData();
        if (env.backupQueue != null) {
            env.backupQueue.addExistingBlock(fileTodo, numSourceBytes);
        }
        else {
            log.severe(msg("BackupQueue is NULL!...closing! fileTodo=" + fileTodo));
            close();
        }
    }
    
    /**
     * Adds the timestamp, formatted with TIME_FORMAT and followed by a dot, through
     * FileUtility.prepend.
     */
    private final String injectTimestamp(File path, long timestamp) {
        return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
    }
    
    protected static final boolean fine() {
        return log.isLoggable(Level.FINE);
    }
    
    protected static final boolean finer() {
        return log.isLoggable(Level.FINER);
    }
    
    /**
     * Appends toString() so every log line names the handler, its entity and the file id.
     */
    protected final String msg(String msg) {
        return msg + "; " + this;
    }
    
    /**
     * Finds the version data for this version's timestamp and loads its metadata block as raw,
     * still-encoded bytes plus source checksum and type. It returns null when no version data
     * exists, when the metadata number is -1, or when the block is missing or removed.
     */
    private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
        RestoreMetadata rm = null;
        VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
        if (versionData != null) {
            long metadataBlockNum = versionData.getMetadataBlockNumber();
            if (metadataBlockNum != -1) {
            	BackupData data = getManifest().getBackupData(metadataBlockNum);
                if (data != null && !data.isRemoved()) {
                	rm = new RestoreMetadata(data.getDataBuffer().array(), data.getSourceStrongChecksum(), data.getType());
                }
                else {
                	log.warning(msg("Block not found for metadata - metadataBlockNum=" + metadataBlockNum));
                }
            }
        }
    	return rm;
    }

    /**
     * Restore counters are shown only after a restore has set a positive block count.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass()))
        	.append("@").append(hashCode()).append("[ ")
        	.append(getHandlerId()).append(", ");
        if (env != null) {
        	sb.append(env.backupEntity).append(", ");
        }
        sb.append(stopwatch);
        sb.append(", fileId=").append(secureFileVersion != null ? (Object) secureFileVersion.getFileId() : "na");
        if (numBlocksToRestore > 0) {
	        sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
	        sb.append(", numBlocksTransferred=").append(numBlocksTransferred);
	        sb.append(", bytesRestored=").append(bytesRestored);
	        sb.append(", progressCount=").append(progressCount);
        }
        sb.append("]");
        return sb.toString();
    }


    /**
     * Result of saving special data: the block number, its MD5, and whether an existing block was
     * reused instead of a new one being queued.
     */
    private static final class BlockNumChecksumPair {
        final long blockNumber;
        final MD5Value strongChecksum;
        final boolean existingBlock;
        public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum, boolean existingBlock) {
            this.blockNumber = blockNumber;
            this.strongChecksum = strongChecksum;
            this.existingBlock = existingBlock;
        }
    }
    
    /**
     * Thrown when a listed block is missing or removed from the manifest; both restore paths catch
     * it and mark the result as a problem instead of passing it up.
     */
    public static class BlockNotFoundException extends IOException {
        private static final long serialVersionUID = -2158910402584894975L;
        public BlockNotFoundException(String s) {
            super(s);
        }
    }
}

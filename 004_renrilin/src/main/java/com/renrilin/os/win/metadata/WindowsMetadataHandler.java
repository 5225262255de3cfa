/*
 * Captures and restores Windows file metadata for backup. getMetadata opens a handle with backup
 * semantics to read the creation and last-write times. It packs those times, the attribute flags
 * and the DACL text from CachedWindowsAclReader into a WindowsMetadataV3. applyMetadata works in
 * passes: directories and read-only files first return as deferred, and a later call writes
 * attribute flags, the creation time and, only when useOriginalPermissions is set, a DACL rebuilt
 * by createAclFromAclEntries and createAceFromAclEntry. Named streams are reported as resource
 * files, and files the offline-file utility flags are excluded from backup.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.jna.OsUserUtility;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.FileStreams;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public class WindowsMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(WindowsMetadataHandler.class);

    /**
     * Stays null when not running on Windows or when FileStreams construction throws.
     * getNamedStreams checks for null, so stream lookups then simply return nothing.
     */
    protected FileStreams fileStreams;

    private final CachedWindowsAclReader aclReader;
    private final Win32JnaUtility jna;
    private final OsUserUtility userUtil;
    private final WindowsOfflineFileUtility offlineFileUtil;
    /**
     * Defaults to false, so applyMetadata leaves the target's permissions alone unless a caller
     * opts in through the setter.
     */
    private boolean useOriginalPermissions = false;

    /**
     * Default constructor.
     */
    public WindowsMetadataHandler() {
        // Builds its own collaborators; the four-argument constructor lets callers supply them
        // instead.
        this(new CachedWindowsAclReader(), new Win32JnaUtility(), new OsUserUtility(), new WindowsOfflineFileUtility());
    }

    /**
     * Custom constructor that accepts ACL reader.
     */
    public WindowsMetadataHandler(CachedWindowsAclReader aclReader, Win32JnaUtility jna, OsUserUtility userUtil,
        WindowsOfflineFileUtility offlineFileUtil) {
        this.aclReader = aclReader;
        this.offlineFileUtil = offlineFileUtil;
        this.jna = jna;
        this.userUtil = userUtil;

        // Any exception from FileStreams is logged and swallowed, so a failure there never stops
        // the handler from being constructed.
        if (isWindows()) {
            try {
                fileStreams = new FileStreams();
            } catch (Exception e) {
                log.warn("Problem initializing FileStreams - e=" + e, e);
            }
        }
    }

    /**
     * Consulted only by the constructor, to decide whether named-stream support is set up.
     */
    boolean isWindows() {
        return SystemProperties.isOs(Os.Windows);
    }

    @Override
    public boolean isSupported(FileStat fileStat) {
        // Accepts file types 0, 1 and 2, where the base class accepts 0, 1 and 4.
        byte fileType = fileStat.getFileType();
        return fileType == 0 || fileType == 1 || fileType == 2;
    }

    /**
     * @see IMetadataHandler#getResourceFiles(File)
     */
    @Override
    public ResourceFile[] getResourceFiles(File file) {
        // Returns null rather than an empty array when there are no named streams, the same "none"
        // value the base class uses.
        ResourceFile[] metadataFiles = null;
        NamedStreamFile[] namedStreams = getNamedStreams(file);
        if (null != namedStreams && namedStreams.length > 0) {
            metadataFiles = namedStreams;
        }
        return metadataFiles;
    }

    /**
     * @see IMetadataHandler#getResourceFileParent(String)
     */
    @Override
    public File getResourceFileParent(String filePath) {
        // see if it has a colon, if it does then it is a resourcefile
        int prefixLength = FilenameUtils.getPrefixLength(filePath);
        // Example: for "C:\dir\f.txt:s" the prefix "C:\" has length 3 and the last colon is at
        // index 12, so the parent is "C:\dir\f.txt". For "C:\dir\f.txt" the only colon is at index
        // 1, inside the prefix, so the result is null.
        int locationOfSep = filePath.lastIndexOf(':');
        if (locationOfSep > prefixLength) {
            // it is a resource file so return the parent of the filename
            File parentFile = new File(filePath.substring(0, locationOfSep));
            return parentFile;
        }
        return null;
    }

    /**
     * Get the named streams if there are any.
     */
    private NamedStreamFile[] getNamedStreams(File file) {
        NamedStreamFile[] namedStreams = null;
        // Directories and paths that are not regular files skip the lookup. A
        // FileNotFoundException is logged at debug and leaves the result null.
        if (fileStreams != null && file.isFile()) {
            try {
                namedStreams = fileStreams.getNamedStreams(file);
            } catch (FileNotFoundException e) {
                log.debug("Problem getting named streams for file={}", file, e);
            }
        }
        return namedStreams;
    }

    @Override
    public AMetadata getMetadata(File file) throws Exception {
        // we don't support getting metadata on resource files
        if (file instanceof NamedStreamFile) {
            // Named-stream entries yield no metadata, so only the host file carries times,
            // attributes and ACLs.
            return null;
        }
        WindowsMetadataV3 meta = new WindowsMetadataV3();
        // Attribute flags are read independently of the handle below, so they are recorded even if
        // the handle cannot be opened.
        FileAttributes attrs = new FileAttributes(file);
        meta.setFileAttributeFlags(attrs.getAttributes());
        log.trace("Fetching metadata for file={}", file);
        WinNT.HANDLE fileHandle = null;
        try {
            // Requests only FILE_READ_ATTRIBUTES and shares read, write and delete, so files held
            // open by other processes can still be queried. FILE_FLAG_BACKUP_SEMANTICS is what
            // lets CreateFile open a directory handle.
            fileHandle = jna.CreateFile(file.getAbsolutePath(), WinNT.FILE_READ_ATTRIBUTES,
                WinNT.FILE_SHARE_DELETE | WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                new WinBase.SECURITY_ATTRIBUTES(), WinNT.OPEN_EXISTING, WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);
            // If the handle or the query fails, the times are never set on meta, but attributes
            // and ACLs are still filled in and returned.
            if (fileHandle != null) {
                // The buffer is sized to exactly one FILE_BASIC_INFO, and that same size is passed
                // as the buffer length.
                Memory basicInfoPointer = new Memory(WinBase.FILE_BASIC_INFO.sizeOf());
                // info class 0 = FileBasicInfo
                boolean success = jna.GetFileInformationByHandleEx(fileHandle, 0,
                    basicInfoPointer,
                    new WinDef.DWORD(basicInfoPointer.size()));
                if (success) {
                    WinBase.FILE_BASIC_INFO fbi = new WinBase.FILE_BASIC_INFO(basicInfoPointer);
                    // FILETIME.toTime converts the Windows tick count into Java epoch
                    // milliseconds, the unit applyMetadata later hands to FileTime.fromMillis.
                    long createTime = new WinBase.FILETIME(fbi.CreationTime).toTime();
                    long lastModifiedTime = new WinBase.FILETIME(fbi.LastWriteTime).toTime();
                    log.trace("Processed file={} found createTime={}", file, createTime);
                    meta.setCreateDate(createTime);
                    meta.setLastModifiedDate(lastModifiedTime);
                } else {
                    log.debug("Unable to get file time, skipping adding metadata for file; file={}", file);
                }
            } else {
                log.debug("Unable to open file handle, skipping adding metadata for file; file={}", file);
            }
        } finally {
            // Closing in finally releases the handle even if the information query throws.
            if (fileHandle != null) {
                jna.CloseHandle(fileHandle);
            }
        }
        // get ACLs
        String[] acls = AclEntryUtil.fromAclEntryList(aclReader.getAcls(file));
        meta.setAclText(acls);
        return meta;
    }

    public boolean isUseOriginalPermissions() {
        return useOriginalPermissions;
    }

    public void setUseOriginalPermissions(boolean useOriginalPermissions) {
        this.useOriginalPermissions = useOriginalPermissions;
    }

    @Override
    public void applyMetadata(MetadataItem item) throws Exception {
        // Callers drive this method more than once per item. A call that returns with applied
        // false and deferred true expects to be called again later. Only a call that reaches the
        // attribute write below has actually changed the file.
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        // if it is a directory and not deferred then mark as deferred
        if (file.isDirectory()) {
            if (!item.isDeferred()) {
                item.setApplied(false);
                item.setDeferred(true);
                return;
            }
            // if it is deferred then set deferred back to false so that
            // metadata can be applied now
            item.setDeferred(false);
        }
        // Metadata of any other type is only logged at trace and the item's flags are left
        // untouched.
        if (metadata instanceof WindowsMetadataV1) {
            // Set before the read-only check, which overwrites it with false whenever it defers.
            item.setApplied(true);
            WindowsMetadataV1 winMetadata = (WindowsMetadataV1) metadata;
            // The flags are stored as a long and narrowed to int for FileAttributes and
            // SetFileAttributes.
            FileAttributes attrs = new FileAttributes((int) winMetadata.getFileAttributeFlags());
            // if it is readOnly and not deferred then mark as deferred
            if (!item.isDeferred()) {
                if (attrs.isReadOnly()) {
                    item.setApplied(false);
                    item.setDeferred(true);
                    return;
                }
            } else {
                item.setDeferred(false);
            }
            // if it is not original location then remove the system and hidden flags
            if (!item.isOriginalLocation()) {
                if (attrs.isSystem()) {
                    attrs.remove(4);
                }
                if (attrs.isHidden()) {
                    attrs.remove(2);
                }
            }
            // The attribute flags, possibly with system and hidden removed, are written before the
            // creation time and the DACL.
            jna.SetFileAttributes(file.getAbsolutePath(), attrs.getAttributes());
            if (metadata instanceof WindowsMetadataV2) {
                WindowsMetadataV2 winMetadataV2 = (WindowsMetadataV2) metadata;
                // create date
                try {
                    BasicFileAttributeView basicFileView = Files.getFileAttributeView(file.toPath(),
                        BasicFileAttributeView.class);
                    if (basicFileView != null) {
                        // A stored creation time of zero or less is treated as absent.
                        long createTimeMs = winMetadataV2.getCreateDate();
                        FileTime createTime;
                        if (createTimeMs > 0) {
                            createTime = FileTime.fromMillis(createTimeMs);
                        } else {
                            createTime = null;
                            log.debug("No create time stamp on metadata, not applying to file; file={}", file);
                        }
                        // BasicFileAttributeView.setTimes leaves any time passed as null
                        // unchanged. Only the creation time is written, and nothing at all when
                        // createTime is null; the stored last-modified date is not applied here.
                        basicFileView.setTimes(null, null, createTime);

                    } else {
                        log.debug(
                            "couldn't get basic file attribute view for file, not setting metadata on new file; file={}",
                            file);
                    }
                    if (isUseOriginalPermissions()) {
                        try {
                            // Uses the same prefixed path form that CachedWindowsAclReader uses
                            // for reading.
                            String filePath = jna.getPrefixedFilePath(file);
                            List<AclEntry> aclEntries = AclEntryUtil.fromArray(winMetadataV2.getAclText());

                            // An empty Optional means the ACL could not be initialized, and then
                            // the target's DACL is left as it is.
                            Optional<WinNT.ACL> acl = createAclFromAclEntries(filePath, aclEntries);
                            if (acl.isPresent()) {
                                // DACL_SECURITY_INFORMATION with null owner, group and SACL
                                // replaces only the discretionary ACL.
                                jna.SetNamedSecurityInfo(
                                    filePath,
                                    1, // file object
                                    WinNT.DACL_SECURITY_INFORMATION,
                                    null, // owner
                                    null, // group
                                    acl.get().getPointer(), // dacl
                                    null // sacl
                                    );
                            }
                        } catch (IllegalArgumentException iae) {
                            // Bad ACL text is logged as an error without failing the item; the
                            // attributes and time set above remain.
                            log.error("Invalid ACL when applying metadata", iae);
                        }
                    } else {
                        log.debug("Not applying ACL's because user user chose to restore with user permissions; file={}",
                            file);
                    }
                } catch (InvalidPathException e) {
                    // An unconvertible path skips both the creation time and the ACL, but the
                    // attribute flags were already written.
                    log.debug("Couldn't apply metadata, invalid path; file={}", file, e);
                }

            }
        } else {
            log.trace("Unsupported metadata type for file={}, metadata={}", file, metadata);
        }
    }

    /**
     * Override to not backup offline files.
     * 
     * @see IMetadataHandler#isExcludedForBackup(FileStat)
     */
    @Override
    public boolean isExcludedForBackup(FileStat fileStat) {
        // Decided purely from the offline flag already present on the FileStat.
        return fileStat.isOfflineFile();
    }

    @Override
    public boolean isExcludedForBackup(String filePath) {
        File file = new File(filePath);
        // Passes whether the path is a directory along with the file, because offline detection
        // takes both.
        return offlineFileUtil.isOfflineFile(file, file.isDirectory());
    }

    @Override
    public boolean isAnyPathComponentExcludedForBackup(String filePath) {
        File file = new File(filePath);
        // Checks only the full path itself, the same test as isExcludedForBackup(String), not each
        // parent component.
        return offlineFileUtil.isOfflineFile(file, file.isDirectory());
    }

    /**
     * Builds the ACL in two passes: first every entry is converted to an ACE and its size summed,
     * then a buffer of that size plus the ACL header is allocated, initialized and filled. Entries
     * that yield no ACE are dropped and add nothing to the size.
     */
    private Optional<WinNT.ACL> createAclFromAclEntries(String filePath, List<AclEntry> aclEntries) {
        int cbAcl = 0;
        List<WinNT.ACCESS_ACEStructure> aces = new LinkedList<>();

        for (AclEntry aclEntry : aclEntries) {
            Optional<WinNT.ACCESS_ACEStructure> ace = createAceFromAclEntry(filePath, aclEntry);
            if (ace.isPresent()) {
                aces.add(ace.get());
                cbAcl += ace.get().size();
            }
        }

        cbAcl += Native.getNativeSize(WinNT.ACL.class, null);
        // Rounds up to a multiple of 4, e.g. a running total of 54 bytes becomes 56.
        cbAcl = Advapi32Util.alignOnDWORD(cbAcl);

        WinNT.ACL acl = new WinNT.ACL(cbAcl);
        // note ACL_REVISION is the root, not newest; newer features need newer revisions
        boolean result = jna.InitializeAcl(acl, cbAcl, WinNT.ACL_REVISION);
        if (!result) {
            log.info("Failed to initialize an ACL for file={}", filePath);
            return Optional.empty();
        }

        for (WinNT.ACCESS_ACEStructure pace : aces) {
            // A start index of -1 is MAXDWORD, which makes AddAce append, so ACEs keep the order
            // of the stored entries.
            result = jna.AddAce(acl, WinNT.ACL_REVISION, -1, pace.getPointer(), pace.size());
        }

        return Optional.of(acl);
    }

    private Optional<WinNT.ACCESS_ACEStructure> createAceFromAclEntry(String filePath, AclEntry aclEntry) {
        // Java permission and flag sets are converted to the Windows access mask and ACE flag
        // byte.
        int mask = ACLMappingUtil.javaAclEntryPermissionsToWindowsAclMask(aclEntry.permissions());
        byte flags = ACLMappingUtil.javaAclEntryFlagsToWindowsAceFlags(aclEntry.flags());

        // Don't apply inherited permissions
        if ((flags & WinNT.INHERITED_ACE) != 0) {
            // Dropping the entry also keeps its bytes out of the ACL size computed by the caller.
            log.trace("Skipping inheritied ace");
            return Optional.empty();
        }

        // The principal is resolved by name to a SID on the restoring machine, so an account
        // unknown there silently drops that entry.
        Optional<WinNT.PSID> pSid = userUtil.lookupAccountName(aclEntry.principal().getName());
        if (!pSid.isPresent()) {
            log.info("Unable to find sid for {}", aclEntry.principal().getName());
            return Optional.empty();
        }
        WinNT.ACCESS_ACEStructure ace = null;
        // Only ALLOW and DENY produce an ACE; AUDIT and ALARM entries fall to default and yield an
        // empty Optional.
        switch (aclEntry.type()) {
            case ALLOW:
                ace = new WinNT.ACCESS_ALLOWED_ACE(mask, flags, pSid.get());
                break;
            case DENY:
                ace = new WinNT.ACCESS_DENIED_ACE(mask, flags, pSid.get());
                break;
            default:
                log.info("Unknown aclEntry type. file={}, type={}", filePath, aclEntry.type());
                break;
        }
        return Optional.ofNullable(ace);
    }
}

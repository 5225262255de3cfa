/*
 * Bridges java.io.File objects to the native macOS File Manager through jniwrapper calls: it lists
 * mounted volumes and reads or writes per-file catalog information such as node flags, dates,
 * owner, group and mode. Each call looks up a native function in the inherited library, turns the
 * File into an FSRef with the inherited getFSRef, passes Java-side structures by pointer and logs
 * the returned status. The nested Structure classes mirror the native records field by field, so
 * the native call fills or reads their memory in place. Writes follow a read-modify-write order:
 * getCatalogInfo, change fields, then setCatalogInfo with the same structure, as setLocked(File,
 * boolean) does.
 */
package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.os.Volume;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DataBuffer;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.macosx.cocoa.mactypes.SInt16;
import com.jniwrapper.macosx.cocoa.mactypes.SInt32;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jtux.UFile;

public class FileManager extends AMacFileUtility {
    private static final Logger log = Logger.getLogger(FileManager.class.getName());
    /**
     * Created eagerly when the class loads. The private constructor means every caller shares this
     * one object, and through it the inherited native library handle.
     */
    private static final FileManager instance = new FileManager();

    // CONSTANTS
    static final short kFSInvalidVolumeRefNum = 0;
    /**
     * Status that ends volume enumeration in getVolumes; any other nonzero status also stops the
     * loop there.
     */
    private static final int nsvErr = -35;
    //File Manager Constants
    static final int GET_CATALOG_INFO = 0x0003FFFF;
    /**
     * Same value as kFSCatInfoSettableInfo: 0x1FE3 has bits 0, 1 and 5 to 12 set. A set call
     * therefore writes text encoding, node flags, all five dates, permissions and both Finder info
     * blocks, but never volume, IDs, valence or sizes.
     */
    static final int SET_CATALOG_INFO = 0x00001FE3;

    private FileManager() {
    }

    public static FileManager getInstance() {
        return instance;
    }


    /**
     * FSCatalogInfo is an inner (non-static) class, so outside code needs an enclosing FileManager
     * to build one; this factory supplies this instance.
     */
    public FSCatalogInfo newCatalogInfo() {
        return new FSCatalogInfo();
    }

    /**
     * Walks volume indexes 1, 2, 3 and so on, calling FSGetVolumeInfo once per index, until a
     * nonzero status ends the walk. Each success adds a Volume built from the returned name and
     * the path of the root-directory FSRef. If the very first call fails, the list comes back
     * empty.
     */
    public List<Volume> getVolumes() {
        List<Volume> volumes = new ArrayList<Volume>();
        // The output holders below are allocated once and reused on every pass. That works because
        // each pass copies the name and root path into a new Volume before the next call
        // overwrites them.
        Function f = library.getFunction("FSGetVolumeInfo");
        SInt16 osErr = new SInt16();
        SInt16 actualVolume = new SInt16();
        HFSUniStr255 volumeName = new HFSUniStr255();
        FSRef rootDirectory = new FSRef();
        int volumeIndex = 0;
        // The loop continues only while the last status is zero; both break branches below exit on
        // any nonzero status.
        while (osErr.getValue() == 0) {
            // Incrementing before the call makes the first index requested 1, not 0.
            volumeIndex++;
            f.invoke(
                    osErr,
                    new Parameter[] {
                            new SInt16(kFSInvalidVolumeRefNum),
                            new UInt32(volumeIndex),
                            new Pointer(actualVolume),
                            new UInt32(), //bitmap
                            new Pointer(null, true), //volinfo
                            new Pointer(volumeName),
                            new Pointer(rootDirectory),
                    }
            );
            log.finer("osErr=" + osErr);
            if (osErr.getValue() == nsvErr) { //end of list
                break;
            } else if (osErr.getValue() != 0) {
                //ignore errors
                break;
            }

            // Converts the root FSRef filled in by this pass into a path string via the inherited
            // helper, so the Volume holds a plain File.
            String rootPath = getPathFromFSRef(rootDirectory);
            Volume vol = new Volume(volumeName.getUnicodeString(), new File(rootPath));
            volumes.add(vol);
        }
        return volumes;
    }

    /**
     * Enumerates all volumes afresh on every call and compares roots with File.equals. That
     * compares abstract pathnames only, so a path reaching a volume root through a symbolic link
     * or a relative form does not match.
     */
    public boolean isValidVolume(File dir) {
        List<Volume> volumes = getVolumes();
        for (Volume volume : volumes) {
            if (volume.getRootDir().equals(dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param file the file to get the catalog info from
     *
     * @return the info or null if no FSRef could be obtained for the file.
     */
    public FSCatalogInfo getCatalogInfo(File file) {
        Function f = library.getFunction("FSGetCatalogInfo");
        SInt16 osErr = new SInt16();
        // Uses the inherited conversion; a null FSRef means the file could not be resolved, and
        // the method then returns null without calling the native function.
        FSRef fsRef = super.getFSRef(file);
        if (fsRef == null) {
            return null;
        }

        // Asks for every gettable field, so the returned structure is filled as fully as the
        // native call allows.
        UInt32 whichInfo = new UInt32(GET_CATALOG_INFO);
        FSCatalogInfo fsCatalogInfo = new FSCatalogInfo();

        // The three trailing null pointers decline the optional outputs that follow the
        // catalog-info pointer.
        f.invoke(
                osErr,
                new Parameter[] {
                        new Pointer(fsRef),
                        whichInfo,
                        new Pointer(fsCatalogInfo),
                        new Pointer(null, true),
                        new Pointer(null, true),
                        new Pointer(null, true)
                }
        );
        // The status is only logged at finer level; the caller receives the structure whatever the
        // status was.
        log.finer("osErr=" + osErr);
        return fsCatalogInfo;
    }

    /**
     * Writes the fields selected by SET_CATALOG_INFO from the given structure. The result is -1
     * when no FSRef could be made, otherwise the native status, where 0 is success.
     */
    public long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, false);
    }


    /**
     * Same as setCatalogInfo but with only the ownership bit in the mask, so this call writes no
     * dates, flags or Finder info.
     */
    public long setCatalogInfoOwnership(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, true);
    }


    private long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo, boolean ownership) {
        Function f = library.getFunction("FSSetCatalogInfo");
        SInt16 osErr = new SInt16();
        FSRef fsRef = super.getFSRef(file);
        if (fsRef == null) {
            return -1;
        }

        // Chooses between two masks: kFSCatInfoSetOwnership (0x00100000) alone, or the settable
        // mask 0x1FE3 for the ordinary fields.
        UInt32 whichInfo = new UInt32(ownership ? CatalogInfoBitmaps.kFSCatInfoSetOwnership : SET_CATALOG_INFO);


        f.invoke(
                osErr,
                new Parameter[] {
                        new Pointer(fsRef),
                        whichInfo,
                        new Pointer(fsCatalogInfo),
                }
        );
        log.finer("osErr=" + osErr);
        // Widened from the 16-bit status, so a caller can tell it from the -1 returned above when
        // no FSRef exists.
        return osErr.getValue();
    }


    /**
     * Bit 0 of the node flags field; isLocked and setLocked in FSCatalogInfo test and flip only
     * this bit.
     */
    private interface NodeFlags {
        int kFSNodeLockedMask = 0x0001;
    }

    /**
     * Bit values for the whichInfo argument of the native get and set calls. The combined masks
     * are the OR of single bits: kFSCatInfoAllDates 0x3E0 is 0x20|0x40|0x80|0x100|0x200, the five
     * date bits.
     */
    private interface CatalogInfoBitmaps {
        /*
           These bitmaps select the catalog information to get or set.
       */
        int kFSCatInfoNone = 0x00000000;
        int kFSCatInfoTextEncoding = 0x00000001;
        int kFSCatInfoNodeFlags = 0x00000002;
        int kFSCatInfoVolume = 0x00000004;
        int kFSCatInfoParentDirID = 0x00000008;
        int kFSCatInfoNodeID = 0x00000010;
        int kFSCatInfoCreateDate = 0x00000020;
        int kFSCatInfoContentMod = 0x00000040;
        int kFSCatInfoAttrMod = 0x00000080;
        int kFSCatInfoAccessDate = 0x00000100;
        int kFSCatInfoBackupDate = 0x00000200;
        int kFSCatInfoPermissions = 0x00000400;
        int kFSCatInfoFinderInfo = 0x00000800;
        int kFSCatInfoFinderXInfo = 0x00001000;
        int kFSCatInfoValence = 0x00002000;
        int kFSCatInfoDataSizes = 0x00004000;
        int kFSCatInfoRsrcSizes = 0x00008000;
        int kFSCatInfoSharingFlags = 0x00010000;
        int kFSCatInfoUserPrivs = 0x00020000;
        int kFSCatInfoUserAccess = 0x00080000;
        int kFSCatInfoSetOwnership = 0x00100000;

        /*
         * All date bits together
         */
        int kFSCatInfoAllDates = 0x000003E0;

        /*
         * Bitmap for getting catalog info
         */
        int kFSCatInfoGettableInfo = 0x0003FFFF;

        /*
         * Bitmap for setting catalog info
         */
        int kFSCatInfoSettableInfo = 0x00001FE3;

        /*
         * Reserved bits
         */
        int kFSCatInfoReserved = 0xFFFC0000;
    }


    /**
     * Java mirror of the native catalog-info record. The order of the Parameter array passed to
     * init fixes the memory layout the native call reads and writes, so fields must not be
     * reordered, added or removed without matching the native record.
     */
    public class FSCatalogInfo extends Structure {
        private final UInt16 nodeFlags = new UInt16();
        private final SInt16 volume = new SInt16();
        private final UInt32 parentDirID = new UInt32();
        private final UInt32 nodeID = new UInt32();
        private final UInt8 sharingFlags = new UInt8();
        private final UInt8 userPrivileges = new UInt8();
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 reserved2 = new UInt8();
        private final UTCDateTime createDate = new UTCDateTime();
        private final UTCDateTime contentModDate = new UTCDateTime();
        private final UTCDateTime attributeModDate = new UTCDateTime();
        private final UTCDateTime accessDate = new UTCDateTime();
        private final UTCDateTime backupDate = new UTCDateTime();
        private final FSPermissionInfo permissions = new FSPermissionInfo();
        private final FileInfo finderInfo = new FileInfo();
        private final ExtendedFileInfo extFinderInfo = new ExtendedFileInfo();
        private final UInt64 dataLogicalSize = new UInt64();
        private final UInt64 dataPhysicalSize = new UInt64();
        private final UInt64 rsrcLogicalSize = new UInt64();
        private final UInt64 rsrcPhysicalSize = new UInt64();
        private final UInt32 valence = new UInt32();
        private final UInt32 textEncodingHint = new UInt32();

        // trailing padding on 64-bit
        private final Parameter buf = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 4 : 0]);

        /**
         * Registers every field, including the architecture-sized trailing bytes, as one
         * contiguous native structure; a getter reads whatever the last native call or setter left
         * in that memory.
         */
        public FSCatalogInfo() {
            super.init(
                    new Parameter[] {
                            nodeFlags,
                            volume,
                            parentDirID,
                            nodeID,
                            sharingFlags,
                            userPrivileges,
                            reserved1,
                            reserved2,
                            createDate,
                            contentModDate,
                            attributeModDate,
                            accessDate,
                            backupDate,
                            permissions,
                            finderInfo,
                            extFinderInfo,
                            dataLogicalSize,
                            dataPhysicalSize,
                            rsrcLogicalSize,
                            rsrcPhysicalSize,
                            valence,
                            textEncodingHint,
                            buf
                    }
            );
        }


        /**
         * Debug aid that prints the structure's offset, its length and its raw bytes, read from
         * the data buffer behind the nodeFlags field from that offset.
         */
        public void bufInfo() {
            int off = getDataBufferOffset();
            System.out.println("buf: offset=" + off);
            int len = getLength();
            System.out.println("buf: length=" + len);
            DataBuffer dataBuffer = nodeFlags.getDataBuffer();
            byte[] bytes = dataBuffer.readByteArray(off, len);
            System.out.println("buf: bytes=" + Arrays.toString(bytes));
        }

        /**
         * The cast is lossless because a UInt16 holds only 0 to 65535.
         */
        public int getNodeFlags() {
            return (int) nodeFlags.getValue();
        }

        public void setNodeFlags(long val) {
            nodeFlags.setValue(val);
        }

        public boolean isLocked() {
            return (getNodeFlags() & NodeFlags.kFSNodeLockedMask) != 0;
        }

        /**
         * Changes only the lock bit and keeps the other flags; for example flags 0x0005 with
         * locked false give 0x0004, and 0x0004 with locked true gives 0x0005. The change stays in
         * memory until the structure is passed to setCatalogInfo.
         */
        public void setLocked(boolean locked) {
            int flags = getNodeFlags();
            if (locked) {
                flags |= NodeFlags.kFSNodeLockedMask;
            } else {
                flags &= ~NodeFlags.kFSNodeLockedMask;
            }
            setNodeFlags(flags);
        }

        public long getParentDirID() {
            return parentDirID.getValue();
        }

        public long getNodeID() {
            return nodeID.getValue();
        }

        /**
         * A UInt8 is 0 to 255, so widening to short keeps the value unsigned.
         */
        public short getSharingFlags() {
            return (short) sharingFlags.getValue();
        }

        public short getUserPrivileges() {
            return (short) userPrivileges.getValue();
        }

        public Date getCreateDate() {
            return getDateFromUTCDateTime(createDate);
        }

        /**
         * Copies the 64-bit value into the existing field rather than replacing it. The final
         * field is the object registered in init, so only writing into it reaches the native
         * memory; the other date setters follow the same pattern.
         */
        public void setCreateDate(Date date) {
            createDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getContentModDate() {
            return getDateFromUTCDateTime(contentModDate);
        }

        public void setContentModDate(Date date) {
            contentModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getAttributeModDate() {
            return getDateFromUTCDateTime(attributeModDate);
        }

        public void setAttributeModDate(Date date) {
            attributeModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getAccessDate() {
            return getDateFromUTCDateTime(accessDate);
        }

        public void setAccessDate(Date date) {
            accessDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getBackupDate() {
            return getDateFromUTCDateTime(backupDate);
        }

        public void setBackupDate(Date date) {
            backupDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        /**
         * Returns the embedded structure itself, so changes made through it are written by the
         * next setCatalogInfo or setCatalogInfoOwnership call on this catalog info.
         */
        public FSPermissionInfo getPermissions() {
            return permissions;
        }

        public FileInfo getFinderInfo() {
            return finderInfo;
        }


        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSCatalogInfo[");
            buffer.append("nodeFlags = ").append(getNodeFlags());
            buffer.append(", parentDirID = ").append(getParentDirID());
            buffer.append(", nodeID = ").append(getNodeID());
            buffer.append(", sharingFlags = ").append(getSharingFlags());
            buffer.append(", userPrivileges = ").append(getUserPrivileges());
            buffer.append(", createDate = ").append(getCreateDate());
            buffer.append(", contentModDate = ").append(getContentModDate());
            buffer.append(", attributeModDate = ").append(getAttributeModDate());
            buffer.append(", accessDate = ").append(getAccessDate());
            buffer.append(", backupDate = ").append(getBackupDate());
            buffer.append(", permissions = ").append(getPermissions());
            buffer.append(", finderInfo = ").append(getFinderInfo());
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Owner, group, access and mode portion of the catalog record. Its trailing reserved bytes are
     * 8 on a 64-bit architecture and 4 otherwise, which keeps the embedded size and the offsets of
     * the fields after it in FSCatalogInfo in step with the native layout.
     */
    public class FSPermissionInfo extends Structure {
        private final UInt32 userID = new UInt32();
        private final UInt32 groupID = new UInt32();
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 userAccess = new UInt8();
        private final UInt16 mode = new UInt16();
        private final Parameter reserved2 = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 8 : 4]);

        public FSPermissionInfo() {
            super.init(
                    new Parameter[] {
                            userID,
                            groupID,
                            reserved1,
                            userAccess,
                            mode,
                            reserved2
                    }
            );
        }

        public long getUserID() {
            return userID.getValue();
        }

        public void setUserId(long id) {
            userID.setValue(id);
        }

        public long getGroupID() {
            return groupID.getValue();
        }

        public void setGroupId(long id) {
            groupID.setValue(id);
        }


        /**
         * The UInt8 value 0 to 255 fits in a short; the setter takes a short, so values above 255
         * do not fit the 8-bit field.
         */
        public short getUserAccess() {
            return (short) userAccess.getValue();
        }

        public void setUserAccess(short val) {
            userAccess.setValue(val);
        }

        /**
         * mode is a 16-bit field, so any value up to 65535 round-trips through int; for example
         * 0644 octal is 420.
         */
        public int getMode() {
            return (int) mode.getValue();
        }

        public void setMode(int m) {
            mode.setValue(m);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSPermissionInfo[");
            buffer.append("userID = ").append(getUserID());
            buffer.append(", groupID = ").append(getGroupID());
            buffer.append(", userAccess = ").append(getUserAccess());
            buffer.append(", mode = ").append(getMode());
            buffer.append("]");
            return buffer.toString();
        }

    }

    /**
     * Finder info block embedded in FSCatalogInfo: type and creator as 32-bit values, Finder
     * flags, a Point location and a reserved 16-bit word, in that native order.
     */
    public class FileInfo extends Structure {
        private final UInt32 fileType = new UInt32();
        private final UInt32 fileCreator = new UInt32();
        private final UInt16 finderFlags = new UInt16();
        private final Point location = new Point();
        private final UInt16 reservedField = new UInt16();

        public FileInfo() {
            super.init(
                    new Parameter[] {
                            fileType,
                            fileCreator,
                            finderFlags,
                            location,
                            reservedField
                    }
            );
        }

        public long getFileType() {
            return fileType.getValue();
        }

        public void setFileType(long val) {
            fileType.setValue(val);
        }

        public long getFileCreator() {
            return fileCreator.getValue();
        }

        public void setFileCreator(long val) {
            fileCreator.setValue(val);
        }

        public int getFinderFlags() {
            return (int) finderFlags.getValue();
        }

        public void setFinderFlags(int val) {
            finderFlags.setValue(val);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FileInfo[");
            buffer.append("fileType = ").append(getFileType());
            buffer.append(", fileCreator = ").append(getFileCreator());
            buffer.append(", finderFlags = ").append(getFinderFlags());
            buffer.append("]");
            return buffer.toString();
        }

    }

    /**
     * Two 16-bit coordinates, v before h; it is only embedded in FileInfo to keep that record's
     * layout, and it has no accessors.
     */
    private class Point extends Structure {
        private final ShortInt v = new ShortInt();
        private final ShortInt h = new ShortInt();

        public Point() {
            super.init(
                    new Parameter[] {
                            v,
                            h
                    }
            );
        }
    }

    /**
     * Extended Finder info embedded after FileInfo. The four-element SInt16 reserved array comes
     * first and must stay sized at four, or every later field in FSCatalogInfo would shift.
     */
    public class ExtendedFileInfo extends Structure {
        private final PrimitiveArray reserved1 = new PrimitiveArray(new SInt16(), 4);
        private final UInt16 extendedFinderFlags = new UInt16();
        private final SInt16 reserved2 = new SInt16();
        private final SInt32 putAwayFolderID = new SInt32();

        public ExtendedFileInfo() {
            super.init(
                    new Parameter[] {
                            reserved1,
                            extendedFinderFlags,
                            reserved2,
                            putAwayFolderID
                    }
            );

        }

        /**
         * Appends the jniwrapper field objects themselves, so the text depends on their own
         * toString output rather than on extracted numbers.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ExtendedFileInfo[");
            buffer.append("reserved1 = ").append(reserved1);
            buffer.append(", extendedFinderFlags = ").append(extendedFinderFlags);
            buffer.append(", reserved2 = ").append(reserved2);
            buffer.append(", putAwayFolderID = ").append(putAwayFolderID);
            buffer.append("]");
            return buffer.toString();
        }
    }


    /**
     * Reads the catalog info and writes it back only when the lock state differs, so an unchanged
     * or unresolvable file costs no write. It returns true exactly when a write was issued.
     */
    public boolean setLocked(File file, boolean lock) {
        boolean changed = false;
        FSCatalogInfo info = getCatalogInfo(file);
        // A null info, meaning no FSRef for the file, short-circuits here, so the result is false.
        if ((info != null) && (info.isLocked() != lock)) {
            changed = true;
            info.setLocked(lock);
            setCatalogInfo(file, info);
        }
        return changed;

    }

    /**
     * Starts logging at FINE, prints the architecture flag (it decides the padding sizes above),
     * registers the test library directory, then runs the copy test.
     */
    public static void main(String[] args) throws Exception {
        Format42.start(Level.FINE);
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());
        TestLibPath.addTestDir();
        testCopy();
    }

    /**
     * Prints lstat owner, group and mode for a fixed test file, then the full catalog info from
     * the File Manager, so the two views can be compared.
     */
    private static void test() throws Exception {
        FileManager fm = FileManager.getInstance();
        final String filename = "/FileManager-test/test.pdf";
        UFile.s_stat stat = PosixFileCommands.lstat(new File("/FileManager-test/test.pdf"));
        log.info("stat=" + stat);
        log.info("uid=" + stat.st_uid + ", gid=" + stat.st_gid + ", mode=" + stat.st_mode);
        tos("mode", stat.st_mode);
        tos("perms", PosixFileCommands.getPermissions(stat.st_mode));


        File testFile = new File("/FileManager-test/test.pdf");
        System.out.println("exists=" + testFile.exists());
        FSRef ref = fm.getFSRef(testFile);

        System.out.println(SystemProperties.isArch64bit() ? "** 64 **" : "** 32 **");
        FSCatalogInfo info = fm.getCatalogInfo(testFile);
        System.out.println("info: " + info);
    }

    /**
     * Copies a fixed test file, or makes a directory if the source is one, and prints the copy's
     * catalog info before and after applying the source's ownership and settable fields.
     */
    private static void testCopy() throws Exception {
        FileManager fm = FileManager.getInstance();
        final String filename = "/FileManager-test/test.pdf";

        UFile.s_stat stat = PosixFileCommands.lstat(new File("/FileManager-test/test.pdf"));
        log.info("stat=" + stat);
        log.info("uid=" + stat.st_uid + ", gid=" + stat.st_gid + ", mode=" + stat.st_mode);
        tos("mode", stat.st_mode);
        tos("perms", PosixFileCommands.getPermissions(stat.st_mode));


        File testFile = new File("/FileManager-test/test.pdf");
        System.out.println("exists=" + testFile.exists());
        FSRef fSRef = fm.getFSRef(testFile);
        String path = fm.getPathFromFSRef(fSRef);
        System.out.println("path=" + path);

        testFile = new File("/FileManager-test/test.pdf");
        System.out.println(SystemProperties.isArch64bit() ? "** 64 **" : "** 32 **");


        fSRef = fm.getFSRef(testFile);
        path = fm.getPathFromFSRef(fSRef);
        System.out.println("path=" + path);

        FSCatalogInfo info = fm.getCatalogInfo(testFile);
        System.out.println(testFile);
        System.out.println(info);
        System.out.println("nodeId=" + info.getNodeID());
        System.out.println("parentDirID=" + info.getParentDirID());
        System.out.println("sharingFlags=" + info.getSharingFlags());
        System.out.println("userID=" + info.getPermissions().getUserID());
        System.out.println("groupID=" + info.getPermissions().getGroupID());
        System.out.println("mode=" + info.getPermissions().getMode());
        System.out.println("createDate=" + info.getCreateDate());
        System.out.println("modDate=" + info.getContentModDate());

        // The copy's name comes from prepending a prefix to the test file, so it lands in the same
        // directory.
        File copy = new File(FileUtility.prepend(testFile, "FileManager-copy."));
        if (copy.exists()) {
            // An earlier copy is unlocked first, then deleted, so each run starts from a fresh
            // copy.
            System.out.println("setLocked on copy (false): ok=" + fm.setLocked(copy, false));
            copy.delete();
        }
        System.out.println("copy=" + copy);
        if (testFile.isDirectory()) {
            copy.mkdir();
        } else {
            FileUtility.copyFile(testFile, copy);
        }

        FSCatalogInfo copyInfo = fm.getCatalogInfo(copy);
        System.out.println("\n******************** COPY BEFORE ********************");
        System.out.println(copy);
        System.out.println(copyInfo);
        System.out.println("nodeId=" + copyInfo.getNodeID());
        System.out.println("parentDirID=" + copyInfo.getParentDirID());
        System.out.println("sharingFlags=" + copyInfo.getSharingFlags());
        System.out.println("userID=" + copyInfo.getPermissions().getUserID());
        System.out.println("groupID=" + copyInfo.getPermissions().getGroupID());
        System.out.println("mode=" + copyInfo.getPermissions().getMode());
        System.out.println("createDate=" + copyInfo.getCreateDate());
        System.out.println("modDate=" + copyInfo.getContentModDate());

        // Ownership is written first with its own mask, then the ordinary settable fields, reusing
        // the source's info structure for both calls.
        fm.setCatalogInfoOwnership(copy, info);
        fm.setCatalogInfo(copy, info);
        // Re-reads the catalog info so the printed after state shows what the file now reports,
        // not the structure that was sent.
        copyInfo = fm.getCatalogInfo(copy);
        System.out.println("\n******************** COPY AFTER ********************");
        System.out.println(copy);
        System.out.println(copyInfo);
        System.out.println("nodeId=" + copyInfo.getNodeID());
        System.out.println("parentDirID=" + copyInfo.getParentDirID());
        System.out.println("sharingFlags=" + copyInfo.getSharingFlags());
        System.out.println("userID=" + copyInfo.getPermissions().getUserID());
        System.out.println("groupID=" + copyInfo.getPermissions().getGroupID());
        System.out.println("mode=" + copyInfo.getPermissions().getMode());
        System.out.println("createDate=" + copyInfo.getCreateDate());
        System.out.println("modDate=" + copyInfo.getContentModDate());


    }


    /**
     * Logs the enumerated volumes, then checks a few sample directories against them through
     * isValidVolume.
     */
    private static void testVolumeInfo() {
        FileManager fm = FileManager.getInstance();
        List<Volume> volumes = fm.getVolumes();
        log.info("volumes=" + volumes);
        testValid(new File("/"));
        testValid(new File("/A"));
        testValid(new File("/Volumes/USB"));
        testValid(new File("/Volumes/USB 1"));
    }

    private static void testValid(File dir) {
        boolean valid = FileManager.getInstance().isValidVolume(dir);
        log.info(dir + " is valid? " + valid);
    }

    /**
     * Logs a value in decimal, octal and binary; for example 420 is logged as 420 (644)
     * (110100100), which makes permission bits easy to read.
     */
    private static void tos(String name, int val) {
        log.info(name + "; " + val + " (" + Integer.toOctalString(val) + ")" + " (" + Integer.toBinaryString(val) + ")");
    }


}

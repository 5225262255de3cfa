/*
 * Holds a Mac file's catalog fields and converts them to and from FileManager.FSCatalogInfo. The
 * fields are node flags, timestamps, ownership and permissions, plus the Finder type, creator and
 * flags. The static fromFSCatalogInfo and toFSCatalogInfo copy between the two forms, each
 * wrapping any failure in an Exception whose message carries the source object. toFinderInfo packs
 * the Finder fields into a ByteBuffer for MacMetadataHandler's AppleDouble writer. Dates are kept
 * as milliseconds since the epoch, taken from and turned back into java.util.Date.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * v1 includes standard posix metadata
 */
public class MacMetadataV1 extends AMetadata {
    private static final long serialVersionUID = -7702684322066369361L;

    private int nodeFlags;

    /**
     * Milliseconds since the epoch from Date.getTime(). A value of 0 becomes the epoch start when
     * toFSCatalogInfo rebuilds the Date.
     */
    private long createDate;
    private long contentModDate;
    private long attributeModDate;
    /**
     * Never read from the catalog info. fromFSCatalogInfo copies contentModDate into it, and
     * toFSCatalogInfo writes it back as the access date.
     */
    private long accessDate;
    private long backupDate;

    private long userID;
    private long groupID;
    private short userAccess;
    /**
     * MacMetadataHandler.applyMetadata writes catalog info only when this is above 0. A mode of 0
     * or below therefore also skips ownership, dates and Finder fields.
     */
    private int mode;

    /**
     * Declared long, but toFinderInfo keeps only the low 32 bits; FSCatalogInfo receives the full
     * value.
     */
    private long fileType;
    private long fileCreator;
    private int finderFlags;

    /**
     * Fixed id for this metadata format; MacMetadataV2 overrides it with a different value.
     */
    public short getMetadataId() {
        return 29871;
    }

    public Os getOsCode() {
        return Os.Macintosh;
    }

    public int getNodeFlags() {
        return nodeFlags;
    }

    public void setNodeFlags(int nodeFlags) {
        this.nodeFlags = nodeFlags;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getContentModDate() {
        return contentModDate;
    }

    public void setContentModDate(long contentModDate) {
        this.contentModDate = contentModDate;
    }

    public long getAttributeModDate() {
        return attributeModDate;
    }

    public void setAttributeModDate(long attributeModDate) {
        this.attributeModDate = attributeModDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public long getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public short getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(short userAccess) {
        this.userAccess = userAccess;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public long getFileCreator() {
        return fileCreator;
    }

    public void setFileCreator(long fileCreator) {
        this.fileCreator = fileCreator;
    }

    public int getFinderFlags() {
        return finderFlags;
    }

    public void setFinderFlags(int finderFlags) {
        this.finderFlags = finderFlags;
    }

    public void toFinderInfo(ByteBuffer b) {
        // Writes 10 bytes at the buffer's current position in its byte order, which is big-endian
        // for a fresh ByteBuffer.allocate. The casts keep only the low bits: a fileType of
        // 0x1_0000_0041 is written as 0x41, and finderFlags keeps its low 16 bits. Fewer than 10
        // remaining bytes cause a BufferOverflowException.
        b.putInt((int) fileType);
        b.putInt((int) fileCreator);
        b.putShort((short) finderFlags);
    }

    public static void fromFSCatalogInfo(MacMetadataV1 meta, FileManager.FSCatalogInfo info) throws Exception {
        // Any exception while copying is rethrown with the info in its message, for example a
        // NullPointerException from a null date or permissions object. Fields already copied stay
        // set on meta.
        try {
            meta.nodeFlags = info.getNodeFlags();

            meta.createDate = info.getCreateDate().getTime();
            meta.contentModDate = info.getContentModDate().getTime();
            meta.attributeModDate = info.getAttributeModDate().getTime();
            meta.accessDate = meta.contentModDate; // access date mirrors the content mod date
            meta.backupDate = info.getBackupDate().getTime();

            meta.userID = info.getPermissions().getUserID();
            meta.groupID = info.getPermissions().getGroupID();
            meta.userAccess = info.getPermissions().getUserAccess();
            meta.mode = info.getPermissions().getMode();

            meta.fileType = info.getFinderInfo().getFileType();
            meta.fileCreator = info.getFinderInfo().getFileCreator();
            meta.finderFlags = info.getFinderInfo().getFinderFlags();

        } catch (Exception e) {
            String msg = "Exception converting FSCatalogInfo to MacMetadata - " + e + ", info=" + info;
            throw new Exception(msg, e);
        }
    }

    public static FileManager.FSCatalogInfo toFSCatalogInfo(MacMetadataV1 meta) throws Exception {
        // Starts from a fresh catalog info supplied by FileManager and copies every field into it.
        // Failures are wrapped with meta's toString in the message.
        try {
            FileManager.FSCatalogInfo info = FileManager.getInstance().newCatalogInfo();

            info.setNodeFlags(meta.nodeFlags);

            info.setCreateDate(new Date(meta.createDate));
            info.setContentModDate(new Date(meta.contentModDate));
            info.setAttributeModDate(new Date(meta.attributeModDate));
            info.setAccessDate(new Date(meta.accessDate));
            info.setBackupDate(new Date(meta.backupDate));

            info.getPermissions().setUserId(meta.userID);
            info.getPermissions().setGroupId(meta.groupID);
            info.getPermissions().setUserAccess(meta.userAccess);
            info.getPermissions().setMode(meta.mode);

            info.getFinderInfo().setFileType(meta.fileType);
            info.getFinderInfo().setFileCreator(meta.fileCreator);
            info.getFinderInfo().setFinderFlags(meta.finderFlags);

            return info;

        } catch (Exception e) {
            String msg = "Exception converting MacMetadata to FSCatalogInfo - " + e + ", meta=" + meta;
            throw new Exception(msg, e);
        }
    }

    /**
     * Covers the fields of this class only. MacMetadataV2 does not override it, so aclText never
     * appears.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV1[");
        b.append("nodeFlags = ").append(nodeFlags);
        b.append(", createDate = ").append(createDate);
        b.append(", contentModDate = ").append(contentModDate);
        b.append(", attributeModDate = ").append(attributeModDate);
        b.append(", accessDate = ").append(accessDate);
        b.append(", backupDate = ").append(backupDate);
        b.append(", userID = ").append(userID);
        b.append(", groupID = ").append(groupID);
        b.append(", userAccess = ").append(userAccess);
        b.append(", mode = ").append(mode);
        b.append(", fileType = ").append(fileType);
        b.append(", fileCreator = ").append(fileCreator);
        b.append(", finderFlags = ").append(finderFlags);
        b.append("]");
        return b.toString();
    }

}

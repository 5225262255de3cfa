/*
 * Builds 16-byte identifiers for paths by hashing the path's characters, and keeps fixed ids for
 * the root and a few well-known paths. A File is first turned into FileUtility.getSafePath form,
 * so ids depend on that exact string. getParentFileId falls back to ROOT_ID when a file has no
 * parent. The static test helpers recompute ids for sample paths, compare them with stored hex
 * values and print the results.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Logger;

/**
 * FileId is used for hashing paths.  The fileId is a one way md5 hash of the path.
 */
public class FileId extends MD5Value {
    
    static final long serialVersionUID = -1334523491215676475L;

    private static final Logger log = Logger.getLogger(FileId.class.getName());
    
    /**
     * Returned by getParentFileId for a file with no parent, marking the top of the hierarchy.
     */
    public static final FileId ROOT_ID = new FileId(new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
    public static final FileId NULL_ID = new FileId(MD5Value.NULL);
    
    /**
     * Here are some examples of other fileIds:
     *      [0;/; 885bf69dc0168f3624435346d7bf4836
     *      [64;Volumes; 6418561e483fec63fe1c707b3fa792ff
     */
    public static final FileId SLASH_ID = new FileId(MD5Value.fromHex("885bf69dc0168f3624435346d7bf4836"));
    @Deprecated
    public static final FileId SLASH_ID_LEGACY = new FileId(MD5Value.fromHex("6666cd76f96956469e7be39d750cc7d9"));
    public static final FileId VOLUMES_ID = new FileId(MD5Value.fromHex("6418561e483fec63fe1c707b3fa792ff"));
    @Deprecated
    public static final FileId VOLUMES_ID_LEGACY = new FileId(MD5Value.fromHex("4eff96660cf73ed15d088ab12a9b12a3"));
    
    public FileId(byte[] array) {
        super(array);
    }
    
    /**
     * Null bytes yield null instead of an exception.
     */
    public static final FileId newFileId(byte[] bytes) {
        return (bytes != null ? new FileId(bytes) : null);
    }
    
    /**
     * Two File objects map to the same id only when their safe paths are identical strings.
     */
    public static final FileId getFileId(File file) {
        return getFileId(FileUtility.getSafePath(file));
    }
    
    /**
     * Hashes the path's char array; the path must be non-null.
     */
    public static final FileId getFileId(String path) {
        return new FileId(MD5.generateChecksum(path.toCharArray()));
    }
    
    @Deprecated
    public static final FileId getFileIdLegacy(String path) {
        // Uses the String overload of generateChecksum instead of the char array; oldVsNew prints
        // both results for "/".
        return new FileId(MD5.generateChecksum(path));
    }
    
    public static final FileId getParentFileId(File file) {
        FileId parentFileId = null;
        File parent = file.getParentFile();
        // For example, the parent of "/Users/testuser" is hashed from "/Users", while a file with
        // no parent, such as a filesystem root, gets ROOT_ID.
        if (parent == null) {
            parentFileId = ROOT_ID;
        } else {
        	parentFileId = getFileId(parent);
        }
        return parentFileId;
    }
    
    public static void main(String[] args) {
        // Throws a RuntimeException at the first sample whose computed id differs from its stored
        // value.
        testConstistencyAcrossPlatforms();
    }

    static final void oldVsNew() {
        String path = "/";
        System.out.println("OLD: " + new FileId(MD5.generateChecksum(path)));
        System.out.println("NEW: " + new FileId(MD5.generateChecksum(path.toCharArray())));
        
    }
    /**
     * Each sample path is rehashed and must equal its stored hex id, covering drive letters and
     * non-ASCII names.
     */
    static final void testConstistencyAcrossPlatforms() {
        confirm("/", "885bf69dc0168f3624435346d7bf4836");
        confirm("/Users/testuser", "1228fd698d9dff4e74e78987d8abb71a");  //file path /\Users\testuser and path /Users/testuser must have same id
        confirm("C:/", "10ac80587a05a2d4d9e37892ca3dc445");
        confirm("C:/Program Files", "d13e79657edfae93bb3423640f9b88b4");
        confirm("D:/", "2265de4436a5dd0b5cbe9394c648bd52");
        confirm("D:/®asdf—asdf¥", "7b257b8a93e22aad4d8c6bef91cbac1e");
        confirm("D:/ᡄᡆ", "8e24b3952df67d9c72370f5a9b61033b");
    }
    private static final void confirm(String path, String expected) {
        FileId fileId = getFileId(path);
        // Ids are compared by value through equals, not by reference.
        boolean equals = fileId.equals(new FileId(MD5Value.fromHex(expected)));
        if (!equals) {
            throw new RuntimeException("Failed! " + path + ", fileId=" + fileId + ", expected=" + expected);
        }
        System.out.println("Confirmed " + path + " as " + fileId);
    }

    static void setup() {
        // Prints the computed id of each sample path without checking it.
        make("/");
        make("/Users/testuser");
        make("C:/");
        make("C:/Program Files");
        make("D:/");
        make("D:/®asdf—asdf¥");
        make("D:/ᡄᡆ");
    }
    private static void make(String path) {
        FileId fileId = getFileId(path);
        System.out.println(path + " = " + fileId);
    }
}

package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.LangUtils;
import com.jniwrapper.Function;
import com.jniwrapper.Int16;
import com.jniwrapper.Int64;
import com.jniwrapper.Int8;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for working with Mac OS X file system Named Forks
 * 
 */
public class NamedForksUtility extends AMacFileUtility {
    private static final Logger log = Logger.getLogger(NamedForksUtility.class.getName());
    /**
     * There is one shared instance, but the private constructor still lets the static test methods
     * below build their own.
     */
    private static final NamedForksUtility instance = new NamedForksUtility();

    /**
     * These values are passed straight to the Carbon fork calls as the native position modes.
     */
    private static interface PositionMode {
        /** Read/write relative to current file mark. */
        public static final int fsAtMark = 0;
        /** Read/write relative to start of file. */
        public static final int fsFromStart = 1;
        /** Read/write relative to end of file. */
        public static final int fsFromLEOF = 2;
        /** Read/write relative to mark (if moving mark); relative to start of file (if not moving mark). */
        public static final int fsFromMark = 3;
    }

    /**
     * Only fsRdPerm and fsRdWrPerm are used, and they are passed as a single signed byte.
     */
    private static interface FileAccessPermission {

        /** If file open, read/write permission as file was opened. */
        public static final byte fsCurPerm = 0;
        /** Read-only permission. File need not be open to use this permission. */
        public static final byte fsRdPerm = 1;
        /** Write-only permission. File need not be open to use this permission. */
        public static final byte fsWrPerm = 2;
        /** Read/write permission. File need not be open to use this permission. */
        public static final byte fsRdWrPerm = 3;
        /**
         * Read/write permission and don't allow anyone: else to open the fork (only valid in the
         * access parameter of FSOpenFork). File need not be open to use this permission.
         */
        public static final byte fsRdWrShPerm = 4;
        /**
         * Read-only permission and don't allow anyone else to open the fork (only valid in the access
         * parameter of FSOpenFork). File need not be open to use this permission.
         */
        public static final byte fsRdDenyPerm = 0x10;
        /**
         * Write-only permission and don't allow anyone else to open the fork (only valid in the access
         * parameter of FSOpenFork). File need not be open to use this permission.
         */
        public static final byte fsWrDenyPerm = 0x20;

    };

    private NamedForksUtility() {
    }

    /**
     * @return the singleton instance of the class
     */
    public static NamedForksUtility getInstance() {
        return instance;
    }

    /**
     * Get the named forks for a file
     * 
     * @param file a file
     * @return a <code>List</code> of file name forks
     */
    public List<NamedFork> getNamedForks(File file) {
        List<NamedFork> namedForks = new ArrayList<NamedFork>();
        FSRef fsRef = getFSRef(file);
        if (fsRef == null) {
            // A file that yields no FSRef returns an empty list, never null.
            return namedForks;
        }

        Function fsIterateForks = library.getFunction("FSIterateForks");

        Int16 osErr = new Int16();

        // The position record is created once, and its zeroed initialize field starts iteration at
        // the first fork. The same pointer is passed on every pass, so each call carries on from
        // where the previous one stopped.
        CatPositionRec forkIterartor = new CatPositionRec();
        Pointer forkIterartorPtr = new Pointer(forkIterartor);

        do {
            HFSUniStr255 forkName255 = new HFSUniStr255();
            Int64 forkSize = new Int64();
            Int64 forkPhysicalSize = new Int64();
            fsIterateForks.invoke(osErr, new Parameter[] { new Pointer(fsRef), forkIterartorPtr, new Pointer(forkName255),
                    new Pointer(forkSize), new Pointer(forkPhysicalSize) });

            // -1417: no more forks to iterate
            if (osErr.getValue() != -1417) {
                String forkName = forkName255.getUnicodeString();
                log.fine("osErr=" + osErr + ", forkName=" + forkName + ", forkSize="
                        + forkSize.getValue() + ", forkName255.len=" + forkName255.length());
                log.fine("namedFork.length=" + forkName.length());
                // Forks with an empty name are skipped.
                if (LangUtils.hasValue(forkName)) {
                    namedForks.add(new NamedFork(fsRef, forkName, forkSize.getValue()));
                }
            }
        } while (osErr.getValue() == 0);

        return namedForks;
    }

    /**
     * Create a named fork for a file
     * 
     * @param namedFork the named fork
     */
    public void createFork(NamedFork namedFork) {
        Function fsCreateFork = library.getFunction("FSCreateFork");

        Int16 osErr = new Int16();
        String forkName = namedFork.getForkName();
        // The name length passed is the Java String length, which counts UTF-16 code units. For
        // example, "test" is passed as 4.
        fsCreateFork.invoke(osErr, new Parameter[] { new Pointer(namedFork.getFsRef()), new UInt32(forkName.length()),
                new Pointer(new UnicodeString(forkName)) });
        log.fine("osErr=" + osErr);
    }

    /**
     * Open a named fork
     * 
     * @param namedFork the named fork
     * @param readOnly true to only allow reading from the named fork
     */
    public void openFork(NamedFork namedFork, boolean readOnly) {
        Function fsOpenFork = library.getFunction("FSOpenFork");

        Int16 osErr = new Int16();
        Int16 forkRefNum = new Int16();
        String forkName = namedFork.getForkName();
        fsOpenFork.invoke(osErr, new Parameter[] { new Pointer(namedFork.getFsRef()), new UInt32(forkName.length()),
                new Pointer(new UnicodeString(forkName)),
                new Int8(readOnly ? FileAccessPermission.fsRdPerm : FileAccessPermission.fsRdWrPerm), new Pointer(forkRefNum) });
        log.fine("osErr=" + osErr + ", forkRefNum=" + forkRefNum);

        // On failure the fork keeps its previous reference number, which is 0 if it was never
        // opened. Later reads, writes and closes then use that value.
        if (osErr.getValue() == 0) {
            namedFork.setOpenForkRefNum((short) forkRefNum.getValue());
        }
    }

    /**
     * Read from a named fork
     * 
     * @param namedFork the named fork
     * @return the data read from the named fork
     */
    public byte[] readFork(NamedFork namedFork) {
        Function fsReadFork = library.getFunction("FSReadFork");

        Int16 osErr = new Int16();
        // The buffer is sized to the whole fork length through an int cast. Reading starts at
        // offset 0 from the start of the fork, so openFork must have succeeded first.
        PrimitiveArray data = new PrimitiveArray(new byte[(int) namedFork.getLength()]);
        UInt32 actualCount = new UInt32();

        fsReadFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()), new UInt16(PositionMode.fsFromStart),
                new Int64(0), new UInt32(namedFork.getLength()), new Pointer(data), new Pointer(actualCount) });
        log.fine("osErr=" + osErr + ", actualCount=" + actualCount);

        // Only a read of the full length counts. Anything shorter returns an empty array, which is
        // also what a zero-length fork yields.
        if (actualCount.getValue() == namedFork.getLength()) {
            return (byte[]) data.getBytes();
        }

        log.warning("Error reading named fork data! - namedFork=" + namedFork);
        return new byte[0];
    }

    /**
     * Write to a named fork
     * 
     * @param namedFork the named fork
     * @param data the data to write to the named fork
     */
    public void writeFork(NamedFork namedFork, byte[] data) {
        Function fsWriteFork = library.getFunction("FSWriteFork");

        Int16 osErr = new Int16();
        UInt32 actualCount = new UInt32();
        int requestCount = data.length;

        // Data is always written at offset 0 from the start of the fork. The fork must have been
        // opened with readOnly false.
        fsWriteFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()),
                new UInt16(PositionMode.fsFromStart), new Int64(0), new UInt32(requestCount), new Pointer(new PrimitiveArray(data)),
                new Pointer(actualCount) });
        log.fine("osErr=" + osErr + ", actualCount=" + actualCount);

        // A short write is only logged; the caller gets no exception.
        if (actualCount.getValue() != requestCount) {
            log.warning("Error writing named fork data! - namedFork=" + namedFork);
        }
    }

    /**
     * Close a named fork
     * 
     * @param namedFork
     */
    public void closeFork(NamedFork namedFork) {
        Function fsReadFork = library.getFunction("FSCloseFork");

        Int16 osErr = new Int16();
        // The stored reference number is left unchanged after closing.
        fsReadFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()) });
        log.fine("osErr=" + osErr);
    }

    /**
     * Field order and sizes make up the native record layout: one long followed by six shorts.
     * Adding, removing or reordering fields changes what the native call reads and writes.
     */
    private static class CatPositionRec extends Structure {
        private final LongInt initialize = new LongInt(0);
        private final PrimitiveArray priv = new PrimitiveArray(new ShortInt(), 6);

        public CatPositionRec() {
            super.init(new Parameter[] { initialize, priv });
        }
    }

    /**
     * A Mac OS X file system named fork
     */
    public static class NamedFork {
        private final FSRef fsRef;
        private final String forkName;
        private final long length;
        /**
         * This is the only mutable field. It stays 0 until openFork succeeds.
         */
        private short openForkRefNum;

        /**
         * Construct an instance of <code>NamedFork</code>
         * 
         * @param fsRef a file system reference
         * @param forkName the name of the fork
         * @param length the fork's length
         */
        public NamedFork(FSRef fsRef, String forkName, long length) {
            this.fsRef = fsRef;
            this.forkName = forkName;
            this.length = length;
        }

        /**
         * @return the file system reference
         */
        public FSRef getFsRef() {
            return fsRef;
        }

        /**
         * @return the fork name
         */
        public String getForkName() {
            return forkName;
        }

        /**
         * @return the fork length
         */
        public long getLength() {
            return length;
        }

        /**
         * @return the open fork reference number
         */
        public short getOpenForkRefNum() {
            return openForkRefNum;
        }

        /**
         * Set the open fork reference number
         * 
         * @param openForkRefNum the reference number
         */
        public void setOpenForkRefNum(short openForkRefNum) {
            this.openForkRefNum = openForkRefNum;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("NamedFork[");
            buffer.append("fsRef = ").append(fsRef);
            buffer.append(", forkName = ").append(forkName);
            buffer.append(", length = ").append(length);
            buffer.append(", openForkRefNum = ").append(openForkRefNum);
            buffer.append("]");

            return buffer.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        Format42.start(Level.FINER);

        TestLibPath.addTestDir();

        testCreateFork(new File("/tmp/test.txt"));
    }

    static void testCreateFork(File file) throws Exception {
        NamedForksUtility util = new NamedForksUtility();

        FSRef fsRef = util.getFSRef(file);

        // The length 0 here only matters to readFork; create, open and write use just the name and
        // FSRef.
        NamedFork testFork = new NamedFork(fsRef, "test", 0);
        util.createFork(testFork);
        List<NamedFork> namedForks = util.getNamedForks(file);

        log.info("orig: namedForks=" + namedForks);

        util.openFork(testFork, false);
        util.writeFork(testFork, "test data".getBytes());
        util.closeFork(testFork);
    }

    static void testGetForks(File file) throws Exception {
        NamedForksUtility util = new NamedForksUtility();

        List<NamedFork> namedForks = util.getNamedForks(file);

        log.info("orig: namedForks=" + namedForks);
    }

    static void testCopy() throws Exception {
        File orig = new File("/tmp/test.txt alias");
        File copy = new File("/tmp/copy-test.txt alias");

        FileUtility.copyFile(orig, copy);

        NamedForksUtility util = new NamedForksUtility();

        List<NamedFork> namedForks = util.getNamedForks(orig);

        log.info("orig: namedForks=" + namedForks);

        // Both files must have at least one fork, because get(0) throws on an empty list.
        NamedFork namedFork = (NamedFork) namedForks.get(0);
        util.openFork(namedFork, true);
        byte[] data = util.readFork(namedFork);
        util.closeFork(namedFork);

        // store copy's resource fork
        namedForks = util.getNamedForks(copy);

        log.info("copy: namedForks=" + namedForks);

        namedFork = (NamedFork) namedForks.get(0);
        util.openFork(namedFork, false);
        util.writeFork(namedFork, data);
        util.closeFork(namedFork);
    }

    static void testRegularCopy() throws Exception {
        // copy data fork
        FileUtility.copyFile(new File("/tmp/test.txt"), new File("/tmp/copy-test.txt"));

        // copy resource fork
        FileUtility.copyFile(new File("/tmp/test.txt/..namedfork/rsrc"), new File("/tmp/copy-test.txt/..namedfork/rsrc"));
    }
}

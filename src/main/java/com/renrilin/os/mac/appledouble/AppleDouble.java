/*
 * Builds and updates the ._ companion file that holds a data file's AppleDouble metadata: a
 * header, one descriptor per entry, then the entry bytes. Each update reads any existing ._ file
 * into a TreeSet keyed by entry id, replaces the entry with the same id, and rewrites the whole
 * file with recomputed offsets. For a resource fork, only the descriptor with its declared length
 * is written; the fork bytes are then streamed onto the end of the file.
 */
package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Apple Double format for creating ._ files representing resource forks, FinderInfo, and other metadata on Mac files.
 */
public final class AppleDouble {

    private static final Logger log = Logger.getLogger(AppleDouble.class.getName());

    public static final String DOT_UNDERSCORE_PREFIX = "._";

    private static final int MAGIC_NUMBER = 0x00051607;
    private static final int VERSION_NUMBER = 0x00020000;
    private static final byte[] FILLER = new byte[16]; // zero-filled

    /**
     * 4-byte magic, 4-byte version, 16 filler bytes and a 2-byte entry count.
     */
    private static final int FILE_HEADER_LEN = 26;
    /**
     * Three ints per descriptor: id, offset, length.
     */
    private static final int ENTRY_HEADER_LEN = 12;

    public interface EntryId {
        int DATA_FORK = 1;
        int RESOURCE_FORK = 2;
        int FILE_NAME = 3;
        int COMMENT = 4;
        int BW_ICON = 5;
        int COLOR_ICON = 6;
        int FILE_DATES = 8;
        int FINDER_INFO = 9;
        int MAC_FILE_INFO = 10;
        int PRODOS_FILE_INFO = 11;
        int MSDOS_FILE_INFO = 12;
        int AFP_SHORT_NAME = 13;
        int AFP_FILE_INFO = 14;
        int AFP_DIR_ID = 15;
    }

    /**
     * One descriptor plus its bytes. data stays null for a resource fork whose bytes are appended
     * later, or that did not fit in the file that was read.
     */
    private static class Entry implements Comparable<Entry> {

        int entryId;
        int offset;
        int length;
        byte[] data;

        public Entry(int entryId) {
            this.entryId = entryId;
        }

        public Entry(int entryId, byte[] data) {
            this.entryId = entryId;
            this.data = data;
            this.length = data.length;
        }

        public Entry(int entryId, int offset, int length) {
            this.entryId = entryId;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Orders entries by descending entryId. Two entries with the same id compare equal, which
         * lets the TreeSet hold one entry per id.
         */
        public int compareTo(Entry o) {
            int first = this.entryId;
            int second = o.entryId;
            return (second < first ? -1 : (second == first ? 0 : 1));
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("entryId = ").append(entryId);
            buffer.append(", offset = ").append(offset);
            buffer.append(", length = ").append(length);
            buffer.append(", data = ").append(data);
            buffer.append("]");
            return buffer.toString();
        }

    }

    public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
        if (log.isLoggable(Level.FINER)) {
            log.finer("addEntry for dataFile=" + dataFile + ",  entryId=" + entryId + ", entryData.length="
                + entryData.length);
        }

        assert (entryId != EntryId.FINDER_INFO || (entryData.length == 32));

        // The -1 length is ignored, because a non-null entryData takes its length from its own
        // size.
        return addEntry(dataFile, entryId, entryData, -1);
    }

    public static File addResouceData(File dataFile, File resourceData) throws IOException {
        if (log.isLoggable(Level.FINER)) {
            log.finer("addResouceData for dataFile=" + dataFile + ",  resourceData=" + resourceData
                + "; length=" + resourceData.length());
        }

        // The length is cast to int for the descriptor, so anything larger than Integer.MAX_VALUE
        // is refused.
        if ((resourceData.length() > Integer.MAX_VALUE)) {
            throw new RuntimeException("Resource data TOO LARGE resourceData.length()=" + resourceData.length()
                + "; " + resourceData);
        }

        // Null data writes only the descriptor carrying the fork's length; the bytes themselves
        // are then appended to the end of the ._ file.
        File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());
        appendData(resourceData, dotFile);
        return dotFile;
    }

    private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
        assert (entryId != EntryId.FINDER_INFO || (entryData.length == 32));

        TreeSet<Entry> entries = new TreeSet<Entry>();
        File dotFile = getDotUnderscoreFile(dataFile);
        if (dotFile.exists()) {
            // Existing entries, including resource fork bytes that fit in the file, are carried
            // over so that adding one entry keeps the others.
            entries = readEntries(dotFile);
        }
        Entry entry;
        if (entryData != null) {
            entry = new Entry(entryId, entryData);
        } else {
            entry = new Entry(entryId);
            entry.length = length;
        }
        // TreeSet.add leaves an equal element in place, so the old entry with this id is removed
        // first to let the new one replace it.
        entries.remove(entry);
        entries.add(entry);
        write(dotFile, entries);
        return dotFile;
    }

    private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);
        ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);

        // Counts only entries that have data, so a fork without bytes gets a descriptor but no
        // space. For example, 32-byte Finder info plus a 13-byte fork gives 26 + 2*12 + 32 = 82
        // bytes, and appending the fork brings the file to 95.
        int outputLength = getOutputLength(entries);
        ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);
        int numEntries = entries.size();

        header.putInt(MAGIC_NUMBER);
        header.putInt(VERSION_NUMBER);
        header.put(FILLER);
        header.putShort((short) numEntries);
        // Flip sets the limit to the 26 bytes written and rewinds, so the put below copies the
        // whole header.
        header.flip();
        bytesToWrite.put(header);

        // Data begins right after all descriptors. In the example above, Finder info (id 9, sorted
        // first) gets offset 50 and the fork gets offset 82.
        int offset = FILE_HEADER_LEN + (numEntries * ENTRY_HEADER_LEN);

        for (Entry entry : entries) {
            entryHeader.clear();
            entry.offset = offset;
            entryHeader.putInt(entry.entryId);
            entryHeader.putInt(entry.offset);
            entryHeader.putInt(entry.length);

            entryHeader.flip();
            bytesToWrite.put(entryHeader);
            offset += entry.length;
        }

        // Data follows in descriptor order, so each block starts at the offset assigned above; an
        // entry without data contributes no bytes here.
        for (Entry entry : entries) {
            if (entry.data != null) {
                bytesToWrite.put(entry.data);
            }
        }

        bytesToWrite.flip();
        dotFile.delete();
        FileUtility.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);
    }

    private static void appendData(File inputFile, File outputFile) throws IOException {
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(inputFile).getChannel();
            out = new RandomAccessFile(outputFile, "rw").getChannel();

            // Positioning at the current size appends the fork after the bytes that write
            // produced, matching the offset in its descriptor.
            out.position(out.size());

            long numBytes = FileUtility.transferTo(in, inputFile.length(), out);
            if (log.isLoggable(Level.FINER)) {
                log.finer("Transferred numBytes=" + numBytes + " from " + inputFile + " to " + outputFile);
            }
        } finally {
            // The nested finally closes the output channel even if closing the input throws.
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Parses a ._ file back into entries, throwing a RuntimeException for any magic or version
     * other than the ones write uses.
     */
    private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
        byte[] bytes = FileUtility.readBytes(dotFile.getAbsolutePath());
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        int readMagicNumber = buf.getInt();
        if (readMagicNumber != MAGIC_NUMBER) {
            throw new RuntimeException("Invalid magicNumber!");
        }

        int readVersionNumber = buf.getInt();
        if (readVersionNumber != VERSION_NUMBER) {
            throw new RuntimeException("Invalid versionNumber!");
        }

        buf.position(buf.position() + FILLER.length);

        int numEntries = buf.getShort();

        TreeSet<Entry> entries = new TreeSet<Entry>();
        for (int i = 0; i < numEntries; i++) {
            int entryId = buf.getInt();
            int offset = buf.getInt();
            int length = buf.getInt();
            Entry entry = new Entry(entryId, offset, length);
            // An id already in the set is not added again, so the first descriptor for each id
            // wins.
            entries.add(entry);
        }

        for (Entry entry : entries) {
            // Resource fork bytes are loaded when present in the file, so a rewrite keeps them.
            if (entry.entryId != EntryId.RESOURCE_FORK || entry.offset + entry.length <= bytes.length) {
                buf.position(entry.offset);
                byte[] data = new byte[entry.length];
                buf.get(data);
                entry.data = data;
            }
        }
        return entries;
    }

    private static int getOutputLength(TreeSet<Entry> entries) {
        int outputLenth = FILE_HEADER_LEN;
        outputLenth += entries.size() * ENTRY_HEADER_LEN;
        for (Entry entry : entries) {
            if (entry.data != null) {
                outputLenth += entry.data.length;
            }
        }
        return outputLenth;
    }

    private static File getDotUnderscoreFile(File dataFile) {
        String dotUndPath = FileUtility.prepend(dataFile, DOT_UNDERSCORE_PREFIX);
        return new File(dotUndPath);
    }

    /**
     * Manual test: writes an all-zero 32-byte Finder info entry, then a small resource fork, for a
     * fixed volume path.
     */
    public static void main(String[] args) throws Exception {
        String path = "/Volumes/HOMES/testfiles3/test4.txt";

        File dataFile = new File(path);
        byte[] finderInfo = new byte[32];
        addEntry(dataFile, EntryId.FINDER_INFO, finderInfo);

        File rsrcFile = new File(path + "_rsrc");
        FileUtility.writeBytes(rsrcFile.getAbsolutePath(), "resource data".getBytes());
        addResouceData(dataFile, rsrcFile);
    }

}

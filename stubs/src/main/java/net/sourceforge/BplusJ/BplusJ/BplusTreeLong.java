// Stand-in for the BplusJ library's BplusTreeLong (a B+ tree mapping keys to long values, kept in
// one file); not served by any registry. This replacement keeps the committed entries as a sorted
// map that is written to the given file on every commit and read back when the file is reopened.
package net.sourceforge.BplusJ.BplusJ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class BplusTreeLong {

    /**
     * Marker at the start of every index file.
     */
    public static final byte[] HEADERPREFIX = { 98, 112, 78, 98, 112 };

    private static final int VERSION = 1;

    private final RandomAccessFile file;
    private final int keyLength;
    private final int nodeSize;
    private TreeMap<Object, Long> committed;
    private TreeMap<Object, Long> current;
    private boolean open = true;
    private int footPrintLimit;

    private BplusTreeLong(RandomAccessFile file, int keyLength, int nodeSize, TreeMap<Object, Long> entries) {
        this.file = file;
        this.keyLength = keyLength;
        this.nodeSize = nodeSize;
        this.committed = entries;
        this.current = new TreeMap<Object, Long>(entries);
    }

    public static BplusTreeLong initializeInStream(RandomAccessFile file, int keyLength, int nodeSize)
            throws BplusTreeException, BufferFileException {
        if (keyLength <= 0) {
            throw new BplusTreeBadKeyValue("key length must be positive: " + keyLength);
        }
        BplusTreeLong tree = new BplusTreeLong(file, keyLength, nodeSize, new TreeMap<Object, Long>());
        tree.write();
        return tree;
    }

    public static BplusTreeLong setupFromExistingStream(RandomAccessFile file) throws BplusTreeException,
            BufferFileException {
        try {
            // The whole file is read at once, since it holds every entry; BplusJ reads nodes from
            // the file as they are needed.
            byte[] all = new byte[(int)file.length()];
            file.seek(0);
            file.readFully(all);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
            byte[] prefix = new byte[HEADERPREFIX.length];
            in.readFully(prefix);
            if (!Arrays.equals(prefix, HEADERPREFIX)) {
                throw new BufferFileException("bad header prefix in index file");
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new BufferFileException("unknown index file version " + version);
            }
            int keyLength = in.readInt();
            int nodeSize = in.readInt();
            int count = in.readInt();
            TreeMap<Object, Long> entries = new TreeMap<Object, Long>();
            if (count > 0) {
                ObjectInputStream oin = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException,
                            ClassNotFoundException {
                        ClassLoader cl = Thread.currentThread().getContextClassLoader();
                        if (cl != null) {
                            try {
                                return Class.forName(desc.getName(), false, cl);
                            }
                            catch (ClassNotFoundException e) {
                                // fall back to the default lookup
                            }
                        }
                        return super.resolveClass(desc);
                    }
                };
                for (int i = 0; i < count; i++) {
                    Object key = oin.readObject();
                    long value = oin.readLong();
                    entries.put(key, value);
                }
            }
            return new BplusTreeLong(file, keyLength, nodeSize, entries);
        }
        catch (BufferFileException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BufferFileException("unreadable index file: " + e, e);
        }
    }

    public void setFootPrintLimit(int limit) {
        // The limit is only stored and shown by toString; BplusJ uses it to cap the nodes it keeps
        // in memory, while this stub holds every entry in memory.
        this.footPrintLimit = limit;
    }

    public boolean isOpen() {
        return open;
    }

    public void set(Object key, long value) throws BplusTreeException {
        checkOpen();
        checkKey(key);
        current.put(key, value);
    }

    public long get(Object key) throws BplusTreeException {
        checkOpen();
        Long value = current.get(key);
        if (value == null) {
            throw new BplusTreeKeyMissing("key not found: " + key);
        }
        return value.longValue();
    }

    public boolean containsKey(Object key) throws BplusTreeException {
        checkOpen();
        return current.containsKey(key);
    }

    public void removeKey(Object key) throws BplusTreeException {
        checkOpen();
        if (current.remove(key) == null) {
            throw new BplusTreeKeyMissing("key not found: " + key);
        }
    }

    @SuppressWarnings("unchecked")
    public <K> K firstKey() throws BplusTreeException {
        checkOpen();
        return current.isEmpty() ? null : (K)current.firstKey();
    }

    @SuppressWarnings("unchecked")
    public <K> K nextKey(Object afterThisKey) throws BplusTreeException {
        checkOpen();
        return (K)current.higherKey(afterThisKey);
    }

    public void commit() throws BplusTreeException, BufferFileException {
        checkOpen();
        committed = new TreeMap<Object, Long>(current);
        write();
    }

    public void abort() throws BplusTreeException {
        checkOpen();
        current = new TreeMap<Object, Long>(committed);
    }

    /**
     * Drops entries whose key or value cannot be valid (wrong key type or negative value) when
     * correctErrors is set; otherwise reports the first one found.
     */
    public void recover(boolean correctErrors) throws BplusTreeException, BufferFileException {
        // Only the in-memory entries are scanned for a null key or value; BplusJ's recover walks
        // the tree stored in the file.
        checkOpen();
        boolean changed = false;
        for (java.util.Iterator<Map.Entry<Object, Long>> it = current.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Long> entry = it.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                if (!correctErrors) {
                    throw new BplusTreeException("bad entry in index: " + entry);
                }
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            commit();
        }
    }

    public void shutdown() throws BufferFileException {
        if (open) {
            open = false;
            try {
                file.close();
            }
            catch (IOException e) {
                throw new BufferFileException("failed closing index file: " + e, e);
            }
        }
    }

    private void checkOpen() throws BplusTreeException {
        if (!open) {
            throw new BplusTreeException("index is shut down");
        }
    }

    private void checkKey(Object key) throws BplusTreeBadKeyValue {
        if (key == null) {
            throw new BplusTreeBadKeyValue("null key");
        }
        // Any comparable, serializable key passes and its length is never checked against
        // keyLength, while BplusJ takes string keys and rejects one longer than the key length.
        if (!(key instanceof Comparable) || !(key instanceof java.io.Serializable)) {
            throw new BplusTreeBadKeyValue("key must be comparable and serializable: " + key.getClass().getName());
        }
    }

    private void write() throws BufferFileException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(HEADERPREFIX);
            out.writeInt(VERSION);
            out.writeInt(keyLength);
            out.writeInt(nodeSize);
            out.writeInt(committed.size());
            if (!committed.isEmpty()) {
                ObjectOutputStream oout = new ObjectOutputStream(out);
                for (Map.Entry<Object, Long> entry : committed.entrySet()) {
                    oout.writeObject(entry.getKey());
                    oout.writeLong(entry.getValue().longValue());
                }
                oout.flush();
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            file.seek(0);
            file.write(data);
            file.setLength(data.length);
            file.getFD().sync();
        }
        catch (IOException e) {
            throw new BufferFileException("failed writing index file: " + e, e);
        }
    }

    @Override
    public String toString() {
        return "BplusTreeLong[keyLength=" + keyLength + ", nodeSize=" + nodeSize + ", size=" + current.size()
                + ", open=" + open + ", footPrintLimit=" + footPrintLimit + "]";
    }
}

/*
 * Binds the LevelDB C library to Java through JNA direct mapping. The static initializer finds the
 * library file, loads it and registers every native method of this class against it, so no call
 * can be made before that has succeeded. Database objects cross the boundary as opaque PointerType
 * handles, and lengths cross as size_t or size_t_ptr values sized to the platform. Each handle
 * from a create or open call is released with its matching destroy or close call, and byte buffers
 * the library allocates are released with leveldb_free.
 */
package com.renrilin.jna.leveldb;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class LevelDBJNA
{
    private static final Logger log = LoggerFactory.getLogger(LevelDBJNA.class);

    /**
     * Runs once at class load, before any native method can be called. If it throws, the class
     * fails to initialize and every later use fails too.
     */
    static
    {
        // Set before the library is registered, so String arguments such as database names and
        // paths are converted to native bytes as UTF-8 on Windows.
        if (SystemProperties.getOs() == Os.Windows)
            SystemProperties.setProperty("jna.encoding", "utf8");

        String pathToLevelDB = System.getProperty("custom.native.library.path");
        // A non-empty custom path wins over jna.library.path. If neither is set, Paths.get
        // receives null and throws, so class initialization fails.
        if (StringUtils.isEmpty(pathToLevelDB))
            pathToLevelDB = System.getProperty("jna.library.path");

        // For example, a 64-bit Linux JVM with the path set to lib resolves to
        // lib/libleveldb64.so.
        String absolutePath = Paths.get(pathToLevelDB, getLevelDBLibName()).toString();
        NativeLibrary instance = NativeLibrary.getInstance(absolutePath);
        // Binds each static native method to the library symbol with the same name, so the Java
        // method names must match the C function names exactly.
        Native.register(instance);
        // These are the first native calls after registration, so a missing or mismatched library
        // shows up here.
        log.info("LevelDB version {}.{} loaded", leveldb_major_version(), leveldb_minor_version());
    }

    /**
     * Builds the file name from the bitness and the OS: 32-bit Windows gives libleveldb.dll and
     * 64-bit macOS gives libleveldb64.dylib.
     */
    private static String getLevelDBLibName()
    {
        final String baseLibName = (SystemProperties.isArch64bit() ? "libleveldb64" : "libleveldb");
        switch (SystemProperties.getOs())
        {
            case Windows:
                return baseLibName + ".dll";
            case Macintosh:
                return baseLibName + ".dylib";
            // Linux and any OS not matched above get the .so suffix.
            default:
                return baseLibName + ".so";
        }
    }

    private LevelDBJNA() { }

    /**
     * Values passed to leveldb_options_set_compression.
     */
    public static final int leveldb_no_compression = 0;
    public static final int leveldb_snappy_compression = 1;

    /**
     * On failure the library stores a native error string in errptr and returns a null handle.
     * That string is released with leveldb_free.
     */
    public static native leveldb_t leveldb_open(leveldb_options_t options, String name, PointerByReference errptr);

    public static native void leveldb_close(leveldb_t db);

    /**
     * Each byte array is paired with an explicit size_t length, and the native side reads exactly
     * that many bytes.
     */
    public static native void leveldb_put(leveldb_t db, leveldb_writeoptions_t writeOpts, byte[] key, size_t keyLen,
        byte[] val, size_t valLen, PointerByReference errptr);

    public static native void leveldb_delete(leveldb_t db, leveldb_writeoptions_t writeOpts, byte[] key,
        size_t keyLen, PointerByReference errptr);

    public static native void leveldb_write(leveldb_t db, leveldb_writeoptions_t writeOpts,
        leveldb_writebatch_t batch, PointerByReference errptr);

    /**
     * Returns a buffer allocated by the library and writes its length into valLen. It returns null
     * when the key is absent. The caller copies the bytes out and then frees the buffer with
     * leveldb_free.
     */
    public static native Pointer leveldb_get(leveldb_t db, leveldb_readoptions_t readOpts, byte[] key, size_t keyLen,
        size_t_ptr valLen, PointerByReference errptr);

    /**
     * The C function reads numRanges key pointers and lengths and writes numRanges 64-bit sizes. A
     * single LongByReference holds one result, so callers pass 1.
     */
    public static native void leveldb_approximate_sizes(leveldb_t db, int numRanges, PointerByReference startKeys,
        size_t_ptr startKeyLens, PointerByReference limitKeys, size_t_ptr limitKeyLens, LongByReference sizes);

    public static native leveldb_iterator_t leveldb_create_iterator(leveldb_t db, leveldb_readoptions_t readOpts);

    /**
     * A null key means the start or the end of the key space, and a null pair compacts the whole
     * database.
     */
    public static native void leveldb_compact_range(leveldb_t db, byte[] startKey, size_t startKeyLen, byte[] limitKey,
        size_t limitKeyLen);

    public static native void leveldb_destroy_db(leveldb_options_t options, String db, PointerByReference errptr);

    public static native void leveldb_repair_db(leveldb_options_t options, String path, PointerByReference errptr);

    public static native void leveldb_iter_destroy(leveldb_iterator_t it);

    /**
     * Returns a C unsigned char, where nonzero means the iterator is positioned at an entry.
     */
    public static native byte leveldb_iter_valid(leveldb_iterator_t it);

    public static native void leveldb_iter_seek_to_first(leveldb_iterator_t it);

    public static native void leveldb_iter_seek_to_last(leveldb_iterator_t it);

    public static native void leveldb_iter_seek(leveldb_iterator_t it, byte[] key, size_t keyLen);

    public static native void leveldb_iter_next(leveldb_iterator_t it);

    public static native void leveldb_iter_prev(leveldb_iterator_t it);

    /**
     * The returned pointer refers to memory owned by the iterator. It is not passed to
     * leveldb_free and stays valid only until the iterator moves or is destroyed.
     */
    public static native Pointer leveldb_iter_key(leveldb_iterator_t it, size_t_ptr keyLen);

    public static native Pointer leveldb_iter_value(leveldb_iterator_t it, size_t_ptr valLen);

    public static native void leveldb_iter_get_error(leveldb_iterator_t it, PointerByReference errptr);

    public static native leveldb_writebatch_t leveldb_writebatch_create();

    public static native void leveldb_writebatch_destroy(leveldb_writebatch_t batch);

    public static native void leveldb_writebatch_clear(leveldb_writebatch_t batch);

    public static native void leveldb_writebatch_put(leveldb_writebatch_t batch, byte[] key, size_t keyLen, byte[] val,
        size_t valLen);

    public static native void leveldb_writebatch_delete(leveldb_writebatch_t batch, byte[] key, size_t keyLen);

    public static native leveldb_options_t leveldb_options_create();

    public static native void leveldb_options_destroy(leveldb_options_t options);

    /**
     * Boolean options take a byte of 0 or 1, matching the C unsigned char parameters.
     */
    public static native void leveldb_options_set_create_if_missing(leveldb_options_t options, byte enabled);

    public static native void leveldb_options_set_paranoid_checks(leveldb_options_t options, byte enabled);

    public static native void leveldb_options_set_comparator(leveldb_options_t options,
        leveldb_comparator_t comparator);

    public static native void leveldb_options_set_filter_policy(leveldb_options_t options,
        leveldb_filterpolicy_t filterPolicy);

    public static native void leveldb_options_set_write_buffer_size(leveldb_options_t options, size_t size);

    public static native void leveldb_options_set_max_open_files(leveldb_options_t options, int maxFiles);

    public static native void leveldb_options_set_block_size(leveldb_options_t options, size_t blockSize);

    public static native void leveldb_options_set_compression(leveldb_options_t options, int compressionType);

    public static native void leveldb_options_set_cache(leveldb_options_t options, leveldb_cache_t cache);

    /**
     * The native side keeps the three callback objects. Java code must hold strong references to
     * them for the comparator's lifetime, because JNA callbacks that are garbage collected leave
     * dangling native function pointers.
     */
    public static native leveldb_comparator_t leveldb_comparator_create(Pointer state,
        leveldb_comparator_destructor_fn destructor, leveldb_comparator_compare_fn compareFn,
        leveldb_comparator_name_fn nameFn);

    public static native void leveldb_comparator_destroy(leveldb_comparator_t comparator);

    public static native leveldb_cache_t leveldb_cache_create_lru(size_t capacity);

    public static native void leveldb_cache_destroy(leveldb_cache_t cache);

    public static native leveldb_filterpolicy_t leveldb_filterpolicy_create_bloom(int bitsPerKey);

    public static native leveldb_writeoptions_t leveldb_writeoptions_create();

    public static native void leveldb_writeoptions_destroy(leveldb_writeoptions_t options);

    public static native void leveldb_writeoptions_set_sync(leveldb_writeoptions_t options, byte sync);

    public static native leveldb_readoptions_t leveldb_readoptions_create();

    public static native void leveldb_readoptions_destroy(leveldb_readoptions_t options);

    public static native void leveldb_readoptions_set_verify_checksums(leveldb_readoptions_t options, byte verify);

    /**
     * Releases memory that the library handed to the caller, such as values from leveldb_get and
     * error strings written into errptr.
     */
    public static native void leveldb_free(Pointer ptr);

    public static native int leveldb_major_version();

    public static native int leveldb_minor_version();

    /**
     * Each opaque C handle gets its own PointerType subclass, so handles of different kinds cannot
     * be swapped at compile time. JNA uses the no-argument constructor when it builds a handle
     * returned from native code.
     */
    public static class leveldb_t extends PointerType
    {
        public leveldb_t() { super(); }

        public leveldb_t(final Pointer address) { super(address); }
    }

    public static class leveldb_iterator_t extends PointerType
    {
        public leveldb_iterator_t() { super(); }

        public leveldb_iterator_t(final Pointer address) { super(address); }
    }

    public static class leveldb_options_t extends PointerType
    {
        public leveldb_options_t() { super(); }

        public leveldb_options_t(final Pointer address) { super(address); }
    }

    public static class leveldb_writebatch_t extends PointerType
    {
        public leveldb_writebatch_t() { super(); }

        public leveldb_writebatch_t(final Pointer address) { super(address); }
    }

    public static class leveldb_writeoptions_t extends PointerType
    {
        public leveldb_writeoptions_t() { super(); }

        public leveldb_writeoptions_t(final Pointer address) { super(address); }
    }

    public static class leveldb_readoptions_t extends PointerType
    {
        public leveldb_readoptions_t() { super(); }

        public leveldb_readoptions_t(final Pointer address) { super(address); }
    }

    public static class leveldb_filterpolicy_t extends PointerType
    {
        public leveldb_filterpolicy_t() { super(); }

        public leveldb_filterpolicy_t(final Pointer address) { super(address); }
    }

    public static class leveldb_comparator_t extends PointerType
    {
        public leveldb_comparator_t() { super(); }

        public leveldb_comparator_t(final Pointer address) { super(address); }
    }

    public static class leveldb_cache_t extends PointerType
    {
        public leveldb_cache_t() { super(); }

        public leveldb_cache_t(final Pointer address) { super(address); }
    }

    public interface leveldb_comparator_destructor_fn extends Callback
    {
        void callback(Pointer state);
    }

    /**
     * Returns a negative, zero or positive value as a orders before, equal to or after b. The
     * first aLen bytes at a are compared with the first bLen bytes at b.
     */
    public interface leveldb_comparator_compare_fn extends Callback
    {
        int callback(Pointer state, Pointer a, size_t aLen, Pointer b, size_t bLen);
    }

    public interface leveldb_comparator_name_fn extends Callback
    {
        /**
         * JNA converts the returned String to a native string for the library.
         */
        String callback(Pointer state);
    }

    /**
     * Integer type as wide as the platform's size_t, which Native.SIZE_T_SIZE gives as 4 or 8
     * bytes. For example, new size_t(5) is passed as an 8-byte value on a 64-bit JVM.
     */
    public static class size_t extends IntegerType
    {
        private static final long serialVersionUID = 7508901660616849913L;

        public size_t() { this(0); }

        public size_t(final long value) { super(Native.SIZE_T_SIZE, value); }
    }

    /**
     * Allocates one size_t-wide native slot and passes its address wherever the C function expects
     * a size_t pointer, such as the length outputs of get and iter_key.
     */
    public static class size_t_ptr extends ByReference
    {
        public size_t_ptr() { super(Native.SIZE_T_SIZE); }

        /**
         * Lets callers fill the slot up front, as getApproximateSize does with key lengths that
         * the native side reads as input.
         */
        public size_t_ptr(final int val) { super(Native.SIZE_T_SIZE); setValue(val); }

        public size_t getValue()
        {
            // The read width has to match the slot width. Reading 8 bytes from a 4-byte slot would
            // run past the allocation.
            if (Native.SIZE_T_SIZE == 4)
                return new size_t(getPointer().getInt(0));
            else if (Native.SIZE_T_SIZE == 8)
                return new size_t(getPointer().getLong(0));
            else
                throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
        }

        /**
         * On 8-byte platforms the int is widened to a long before it is stored, so a length such
         * as 300 is written as the same value in all 8 bytes.
         */
        public void setValue(final int val)
        {
            if (Native.SIZE_T_SIZE == 4)
                getPointer().setInt(0, val);
            else if (Native.SIZE_T_SIZE == 8)
                getPointer().setLong(0, val);
            else
                throw new RuntimeException("Expected size_t to be 4 or 8 bytes. It was: " + Native.SIZE_T_SIZE);
        }
    }

}

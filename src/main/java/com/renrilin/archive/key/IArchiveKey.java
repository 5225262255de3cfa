package com.renrilin.archive.key;

/**
 * The key that encrypts an archive's data.
 */
public interface IArchiveKey {

    /**
     * @return the raw key bytes (56 bytes for a 448 bit key)
     */
    byte[] getRawKey();
}

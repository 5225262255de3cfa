package com.renrilin.path;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Maps keys to working paths and files. Every lookup falls back to the key itself when the map has
 * no entry, so callers always get a result.
 */
public interface WorkingPathService {

    /**
     * Retrieve a {@link File} based on the provided key. If nothing exists in the working path map to look up, the key
     * itself is used to find the file.
     *
     * @param key A {@link String} used to retrieve a {@link File} from a key/value map. If nothing exists in the map for
     *            the key, then it's used to create a new file.
     * @return The created or retrieved {@link File}.
     */
    File findFile(String key);

    /**
     * Retrieve a List containing {@link File}'s from the provided list of keys.
     *
     * @param keys A List of keys used to retrieve a File from a key/value map. If nothing exists in the map for a
     *             particular key, the key itself is used to create a file.
     * @return A List of the created or retrieved {@link File}'s.
     */
    List<File> findFiles(List<String> keys);

    /**
     * Retrieve the key for a related working path file. If nothing exists in the key/value map, the key itself is
     * returned.
     *
     * @param key Key of the working path file to query for.
     * @return The working path file key if one exists in the map; otherwise the provided key.
     */
    String findPath(String key);

    /**
     * Retrieve a List containing the keys for the provided List of keys. If nothing exists in the map for a particular
     * key, the key itself is added to the list.
     *
     * @param keys List of keys to find paths for.
     * @return A List containing the paths found for the keys, or the keys themselves where none were found.
     */
    List<String> findPaths(List<String> keys);

    /**
     * Expands the provided relative path based on the working path root. If the provided {@code filePath} is already
     * absolute, then the {@code filePath} exactly as provided.
     *
     * @param filePath The filePath which may or may not be absolute.
     * @return An absolute path for the provided {@code filePath}.
     */
    String expandOptionalPath(String filePath);

    /**
     * Root that relative paths are expanded against in expandOptionalPath. Implementations must
     * never return null.
     */
    @Nonnull String getWorkingPathRoot();
}

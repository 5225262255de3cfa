/*
 * Converts the property text into a Path with Paths.get. Null stays null, and text that cannot
 * form a path throws InvalidPathException.
 */
package com.renrilin.utils.properties;

import jakarta.annotation.Nonnull;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathProperty extends AbstractProperty<Path> {

    @Nonnull
    public static PathProperty create() {
        return new PathProperty();
    }

    @Override
    protected Path parseValue(final String path) {
        return path == null ? null : Paths.get(path);
    }
}

/*
 * Pairs a name with its root directory and orders volumes by name, then by root directory, which
 * RootPaths uses when sorting root lists.
 */
package com.renrilin.os;

import java.io.File;

public class Volume implements Comparable<Volume> {

    private final String name;
    private final File rootDir;

    public Volume(String name, File rootDir) {
        this.name = name;
        this.rootDir = rootDir;
    }

    public String getName() {
        return name;
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * Root directory breaks ties only between volumes with equal names, so two roots sharing a
     * name still sort in a fixed order.
     */
    public int compareTo(Volume o) {
        int compare = name.compareTo(o.name);
        if (compare == 0) {
            compare = rootDir.compareTo(o.rootDir);
        }
        return compare;
    }

    // ============================================================================================= OBJECT OVERRIDES

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Volume[");
        buffer.append("name = ").append(name);
        buffer.append(", rootDir = ").append(rootDir);
        buffer.append("]");
        return buffer.toString();
    }
}

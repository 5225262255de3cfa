/*
 * Lets a manual check run from main() call addTestDir first; it prints whatever
 * NativeLibraryLoader.appendToPath returns.
 */
package com.renrilin.test;

import com.renrilin.lang.NativeLibraryLoader;

/**
 * For the manual checks run through a class's main(): puts the native libraries on the library path the same way
 * the service does at start (the "c42.library.path" folder of this OS, else the working and lib folders).
 */
public class TestLibPath {

    public static void addTestDir() {
        System.out.println(NativeLibraryLoader.appendToPath());
    }
}

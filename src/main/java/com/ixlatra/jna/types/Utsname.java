/*
 * An immutable holder of the five uname fields, each cut at its first NUL when it is built. Only
 * release and version have getters; toString prints all five.
 */
package com.ixlatra.jna.types;

/**
 * The system names uname(2) gives: operating system, node (host), release, version and machine.
 */
public class Utsname {

    /**
     * The fields are protected. sysname, nodename and machine have no getter here, so they are
     * reached only through toString or subclasses.
     */
    protected final String sysname;
    protected final String nodename;
    protected final String release;
    protected final String version;
    protected final String machine;

    public Utsname(String sysname, String nodename, String release, String version, String machine) {
        this.sysname = trim(sysname);
        this.nodename = trim(nodename);
        this.release = trim(release);
        this.version = trim(version);
        this.machine = trim(machine);
    }

    /**
     * Values read from fixed-size C char arrays carry the NUL bytes after the string; they are cut off.
     */
    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        int nul = s.indexOf('\0');
        // Example: "Linux\0\0\0" becomes "Linux". A string with no NUL is kept whole, and one that
        // starts with NUL becomes empty.
        return nul > -1 ? s.substring(0, nul) : s;
    }

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "sysname: " + sysname + ", nodename: " + nodename + ", release: " + release + ", version: " + version
            + ", machine: " + machine;
    }
}

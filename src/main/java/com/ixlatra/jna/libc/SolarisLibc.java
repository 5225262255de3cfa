/*
 * Declares the only Solaris libc calls used, getrlimit and uname, with uname writing into
 * caller-supplied native memory.
 */
package com.ixlatra.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.Structure;

public interface SolarisLibc extends Libc {

    int getrlimit(int resource, rlimit rlim);

    int uname(Memory buf);

    @com.sun.jna.Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        public int rlim_cur;
        public int rlim_max;

        public rlimit() {
            super();
        }
    }


}

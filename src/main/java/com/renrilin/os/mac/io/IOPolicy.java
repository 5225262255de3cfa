/*
 * Reads and sets the disk I/O priority of the whole current process through the native
 * setiopolicy_np and getiopolicy_np calls, using the shared library handle inherited from
 * AMacFileUtility. Priorities cross the boundary as raw ints: MacIOPriority.value supplies them
 * for the set call, and MacIOPriority.fromValue maps the returned int back. main shows the
 * intended order of calls: read, set to throttle, then read again.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Format42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IOPolicy extends AMacFileUtility {
    private static final Logger log = Logger.getLogger(IOPolicy.class.getName());

    //int setiopolicy_np(int iotype, int scope, int policy);
    //int getiopolicy_np(int iotype, int scope);

    private static final int IOPOL_TYPE_DISK = 0;
    /**
     * Both calls pass disk I/O type and process scope, so a change affects every thread of this
     * process, not just the caller.
     */
    private static final int IOPOL_SCOPE_PROCESS = 0;

    private static final IOPolicy instance = new IOPolicy();

    private IOPolicy() {
    }

    public static IOPolicy getInstance() {
        return instance;
    }

    /**
     * Returns the native int unchanged, so the caller must check it; it is logged at info level
     * either way.
     */
    public int setIoPolicy(MacIOPriority priority) {
        Function f = library.getFunction("setiopolicy_np");
        Int32 ret = new Int32();
        f.invoke(
                ret,
                new Parameter[] {
                        new Int32(IOPOL_TYPE_DISK),
                        new Int32(IOPOL_SCOPE_PROCESS),
                        new Int32(priority.value())
                }
        );
        int result = (int) ret.getValue();
        log.info("setIoPolicy(): priority=" + priority + ", result=" + result);
        return result;
    }

    /**
     * The raw result goes straight to fromValue; testEnum shows that fromValue throws for an int
     * with no matching priority, such as 6.
     */
    public MacIOPriority getIoPolicy() {
        Function f = library.getFunction("getiopolicy_np");
        Int32 ret = new Int32();
        f.invoke(
                ret,
                new Parameter[] {
                        new Int32(IOPOL_TYPE_DISK),
                        new Int32(IOPOL_SCOPE_PROCESS)
                }
        );
        int result = (int) ret.getValue();

        MacIOPriority priority = MacIOPriority.fromValue(result);
        log.fine("getIoPolicy(): priority=" + priority);
        return priority;
    }


    public static void main(String[] args) {
        Format42.start(Level.FINE);
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());
        TestLibPath.addTestDir();
        testEnum();
        IOPolicy io = IOPolicy.getInstance();
        MacIOPriority ioPolicy = io.getIoPolicy();
        System.out.println("BEFORE ioPolicy=" + ioPolicy);
        io.setIoPolicy(MacIOPriority.IOPOL_THROTTLE);
        ioPolicy = io.getIoPolicy();
        System.out.println("AFTER ioPolicy=" + ioPolicy);
    }

    /**
     * Checks that value and fromValue round-trip for each of the four priorities, and that
     * fromValue rejects 6 by throwing.
     */
    private static void testEnum() {
        test(MacIOPriority.IOPOL_DEFAULT);
        test(MacIOPriority.IOPOL_NORMAL);
        test(MacIOPriority.IOPOL_PASSIVE);
        test(MacIOPriority.IOPOL_THROTTLE);
        try {
            MacIOPriority.fromValue(6);
            System.out.println("FAILED invalid valid!");
        } catch (Exception e) {
            System.out.println("Passed invalid valid! " + e);
        }
    }

    /**
     * Prints the priority, its int value and whether fromValue returned the identical constant;
     * true means the mapping round-trips.
     */
    private static void test(MacIOPriority i) {
        int val = i.value();
        MacIOPriority a = MacIOPriority.fromValue(val);
        System.out.println(i + ": " + val + "; " + (a == i));
    }

}

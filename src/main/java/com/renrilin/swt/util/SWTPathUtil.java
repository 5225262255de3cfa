/*
 * Adds an SWT jar to the class path at run time, choosing swt-64.jar on a 64-bit architecture and
 * swt.jar otherwise. The no-argument form picks the directory: the OS-code subfolder of the
 * directory named by the C42_LIBRARY_PATH property when it is set, else the relative lib/ folder.
 * The one-argument form builds the jar file from that prefix and hands it to ClassPathHacker.
 */
package com.renrilin.swt.util;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.SystemOut;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;

import java.io.File;

public class SWTPathUtil {

    private static final String DEFAULT_LIB = "lib/";

    public static final void addSwtToPath() {
        String c42LibPath = SystemProperties.getOptional(SystemProperty.C42_LIBRARY_PATH);
        String path;
        if (LangUtils.hasValue(c42LibPath)) {
            // generate the correct OS specific library path from the base c42 library path
            File libPath = new File(c42LibPath);
            // A property that is set but names a missing path or a file fails at once instead of
            // falling back to lib/.
            if (!libPath.exists() || !libPath.isDirectory())
                throw new DebugRuntimeException(SWTPathUtil.class.getSimpleName()
                    + ":: c42.library.path does not exists! c42LibPath=" + c42LibPath);
            Os os = SystemProperties.getOs();
            // The trailing separator is needed because addSwtToPath(String) appends the jar name
            // directly; base B with OS code X gives B/X/swt.jar.
            path = libPath.getAbsolutePath() + File.separator + os.getCode() + File.separator;
        } else {
            // A relative path, so it resolves against the working directory.
            path = DEFAULT_LIB;
        }
        addSwtToPath(path);
    }

    public static final void addSwtToPath(String path) {
        File jarFile = new File(path + (SystemProperties.isArch64bit() ? "swt-64.jar" : "swt.jar"));
        SystemOut.info(SWTPathUtil.class, "addSwtToPath", "Loading " + jarFile + ", exists=" + jarFile.exists());
        ClassPathHacker.addFile(jarFile);
    }
}

/*
 * Registers directories for native library lookup and returns a readable report of what was added.
 * When a library path is configured, it uses the subdirectory for the current OS beneath it.
 * Otherwise it falls back to the working directory and "lib". Each path is passed to LibPathHacker
 * and, on Mac and Windows, also to jniWrapper's DefaultLibraryLoader.
 */
package com.renrilin.lang;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLibraryLoader {
    private static final Logger log = Logger.getLogger(NativeLibraryLoader.class.getName());

    private static final String DEFAULT_WD = ".";
    private static final String DEFAULT_LIB = "lib";

    /**
     * Appends native library paths based on the system property "c42.library.path".
     */
    public static final String appendToPath() {
        // The optional property value is passed on as is; when it has no value, the default
        // directories are used.
        String c42LibPath = SystemProperties.getOptional(SystemProperty.C42_LIBRARY_PATH);
        return appendToPath(c42LibPath);
    }

    /**
     * Appends the OS code subdirectory of c42LibPath to the native library path, or the working and lib directories
     * when no path is given.
     */
    public static final String appendToPath(String c42LibPath) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCustom Native Library Paths:\n");

        if (LangUtils.hasValue(c42LibPath)) {
            File libPath = new File(c42LibPath);
            if (!libPath.exists() || !libPath.isDirectory()) {
                // A path that does not exist, or names a file, stops the whole call with an
                // unchecked exception before anything is registered.
                throw new DebugRuntimeException("c42.library.path does not exists! c42LibPath=" + c42LibPath);
            }

            Os os = SystemProperties.getOs();
            // Example: a library path of /opt/libs gives /opt/libs, then the separator, then the
            // current OS's code.
            String path = libPath.getAbsolutePath() + File.separator + os.getCode();
            append(sb, path);
        } else {
            append(sb, DEFAULT_WD);
            append(sb, DEFAULT_LIB);
        }

        // The report ends with the java.library.path value as read after the additions above.
        sb.append("  java.library.path=" + SystemProperties.getOptional("java.library.path"));
        return (sb.toString());
    }

    private static void append(StringBuilder sb, String path) {
        try {
            if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows)) {
                // also register the path with jniWrapper's loader
                DefaultLibraryLoader.getInstance().addPath(path);
            }

            // An IOException from this block is logged as a warning, and the path is left out of
            // the report. Remaining paths are still processed.
            LibPathHacker.addDir(path);
            sb.append("  * " + path + "\n");
        } catch (IOException e) {
            DebugException d = new DebugException("Exception adding to java library path! path=" + path + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }
}

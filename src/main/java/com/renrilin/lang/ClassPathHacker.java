/*
 * Adds a jar or directory to the running class path by calling the system class loader's protected
 * addURL through reflection. The addition is only possible when the system loader is a
 * URLClassLoader. Otherwise addFile logs and returns with nothing changed.
 */
package com.renrilin.lang;

import com.renrilin.logging.SystemOut;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassPathHacker {
    private static final Logger log = Logger.getLogger(ClassPathHacker.class.getName());

    /**
     * Parameter list used to look up addURL(URL) by reflection.
     */
    @SuppressWarnings("unchecked")
    private static final Class[] parameters = new Class[]{URL.class};

    public static void addFile(File f) {
        try {
            URL url = f.toURI().toURL();
            if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
                // Java 9 and later: the system class loader is no URLClassLoader; the jar must be on the class path
                SystemOut.info(ClassPathHacker.class, "addFile", "not added, the class path is fixed at start: " + f);
                return;
            }
            URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();

            // addURL is protected, so call it reflectively
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, url);

            // Logs the loader's full URL list after the addition, so the new entry can be seen at
            // the end.
            SystemOut.info(ClassPathHacker.class, "addFile", "" + Arrays.toString(sysloader.getURLs()));
        } catch (Throwable t) {
            // Any failure, from URL conversion through reflective lookup and invocation, is
            // rethrown unchecked with the file in the message.
            throw new RuntimeException("Exception adding file to classpath! file=" + f + ", " + t, t);
        }
    }

    public static void logURLs(Level lvl) {
        // Reads the java.class.path property, which is not changed by URLs added through addFile.
        log.log(lvl, "SystemClassLoader URLs: " + System.getProperty("java.class.path"));
    }
}

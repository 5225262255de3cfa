/*
 * Loads classes by name, first through the system class loader and otherwise by reading and
 * defining a .class file under a root directory. Each class it defines is cached. loadClass goes
 * straight to findClass, so every request tries the cache, then the system loader, then the
 * directory, in that order. The cache is a synchronized map keyed by fully qualified class name.
 */
package com.renrilin.lang;

import com.renrilin.utils.LangUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Class loader that loads classes from the system class loader or, failing that, from .class files under a
 * given directory.
 */
public class DynamicClassLoader extends ClassLoader {
    private static final Logger log = Logger.getLogger(DynamicClassLoader.class.getName());

    private File classpath;
    /**
     * Holds only classes this loader defined itself, never system classes. Returning the cached
     * one stops the same name from being defined twice, which defineClass rejects.
     */
    private Map<String, Class> classes = Collections.synchronizedMap(new HashMap<String, Class>());

    public DynamicClassLoader(File classpath) {
        super(DynamicClassLoader.class.getClassLoader());
        this.classpath = classpath;
    }

    @Override
    public Class loadClass(String className) throws ClassNotFoundException {
        // Bypasses the usual parent-first delegation; the lookup order is set entirely in
        // findClass.
        return (findClass(className));
    }

    @Override
    public Class findClass(String className) throws ClassNotFoundException {
        Class result = classes.get(className);
        if (result != null) {
            return (result);
        }

        try {
            // Any failure here, such as ClassNotFoundException, is ignored and the directory
            // lookup follows.
            return (findSystemClass(className));
        } catch (Exception e) {
            // fall back to loading from the classpath directory
        }

        try {
            // Package dots become directory separators: root /x and name a.b.C give
            // /x/a/b/C.class.
            File classFile = new File(classpath.getAbsolutePath() + File.separatorChar + className.replace('.', File.separatorChar) + ".class");
            log.info("Attempting to load class data for classFile=" + classFile);

            byte[] classBytes = loadClassData(classFile);

            // A null protection domain gives the class the default domain. Any error while reading
            // or defining, including a missing file, is reported as ClassNotFoundException
            // carrying this loader's description.
            result = defineClass(className, classBytes, 0, classBytes.length, null);
            classes.put(className, result);
        } catch (Throwable e) {
            throw new ClassNotFoundException("Exception loading className=" + className + ", " + this, e);
        }

        return (result);
    }

    private byte[] loadClassData(File classFile) throws IOException {
        // Sizes the buffer from the file length and fills it completely; readFully throws
        // EOFException if fewer bytes arrive.
        int size = (int) classFile.length();
        byte[] bytes = new byte[size];
        DataInputStream in = new DataInputStream(new FileInputStream(classFile));
        in.readFully(bytes);
        in.close();
        return (bytes);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("classpath = ").append(classpath);
        buffer.append(", classes = ").append(classes);
        buffer.append("]");
        return (buffer.toString());
    }
}

/*
 * Provides the base for finders that return classes assignable to T, backed by one Reflections
 * index shared by every subclass. registerClassPaths appends class loaders to a static list and
 * discards the index. The next reflections() call then rebuilds the index over every loader
 * registered so far, times the scan with a shared StopWatch and logs the duration. Subclasses
 * implement getClasses, usually by querying that index for annotated types or subtypes.
 */
package com.renrilin.utils;

import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.Level;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

/**
 * All finders share one lazily built Reflections index. It scans the com.renrilin, com.ixlatra and
 * com.google.protobuf packages through the registered class loaders.
 */
@SuppressWarnings("WeakerAccess,unused")
abstract public class ClassFinder<T> {

    /**
     * Null means the index must be rebuilt on the next reflections() call.
     */
    private static Reflections reflections = null;
    /**
     * Only ever grows; registering the same loader twice adds it twice.
     */
    private static final List<ClassLoader> registeredClassLoaders = new ArrayList<>();

    private static final StopWatch sw = new StopWatch();

    private static final Logger log = LoggerFactory.getLogger(ClassFinder.class);

    static {
        // Quiets the scanning library's own logging to warnings, but only when that library
        // exposes a logger.
        if (Objects.nonNull(Reflections.log)) {
            C42LoggerConfig.setLevel(Reflections.log.getName(), Level.WARN);
        }
    }

    public static void registerClassPaths(final ClassLoader... classLoaders) {
        // Even a call with no loaders clears the index and forces a fresh scan.
        Collections.addAll(registeredClassLoaders, classLoaders);
        reflections = null;
    }

    protected static Reflections reflections() {
        if (Objects.isNull(reflections)) {
            // The StopWatch is reset before start because it is reused for every rebuild and
            // refuses to start while it is already running.
            sw.reset();
            sw.start();
            final ClassLoader[] classLoadersArray = registeredClassLoaders.toArray(new ClassLoader[0]);
            final ConfigurationBuilder builder = new ConfigurationBuilder()
                .addClassLoaders(classLoadersArray)
                .addUrls(ClasspathHelper.forPackage("com.renrilin", classLoadersArray))
                .addUrls(ClasspathHelper.forPackage("com.ixlatra", classLoadersArray))
                .addUrls(ClasspathHelper.forPackage("com.google.protobuf", classLoadersArray))
                .setExpandSuperTypes(false)
                .addScanners(new TypeAnnotationsScanner(), new SubTypesScanner());
            reflections = new Reflections(builder);
            sw.stop();
            log.info("Loaded classpaths in {} ms", sw.getDuration());
        }

        return reflections;
    }

    /**
     * Provide the matching classes as per the classfinder implementation type.
     *
     * @return the annotated or sub-type classes
     */
    abstract public Set<Class<? extends T>> getClasses();

}

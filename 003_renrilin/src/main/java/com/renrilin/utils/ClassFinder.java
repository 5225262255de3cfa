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
 * Finds all of the classes of a specific type within the application within the given packages.
 *
 * Note: Derived classes should cache the classes found.  The first call to fetch classes can be expensive.
 */
public abstract class ClassFinder<T> {

    /**
     * Shared by all finders. Null means the next reflections() call rescans the classpath.
     */
    private static Reflections reflections;
    /**
     * Loaders only accumulate, and duplicates are appended as given.
     */
    private static final List<ClassLoader> registeredClassLoaders = new ArrayList<>();
    private static final StopWatch sw = new StopWatch();
    private static final Logger log = LoggerFactory.getLogger(ClassFinder.class);

    static {
        // Only let warnings and above through from the Reflections logger
        if (Objects.nonNull(Reflections.log)) {
            C42LoggerConfig.setLevel(Reflections.log.getName(), Level.WARN);
        }
    }

    /**
     * Clearing the cache makes the next lookup rescan every loader registered so far, not only the
     * new ones.
     */
    public static void registerClassPaths(ClassLoader... classLoaders) {
        Collections.addAll(registeredClassLoaders, classLoaders);

        // Reset reflections to force recreation
        reflections = null;
    }

    /**
     * Builds the scan lazily and reuses it until another registration clears it.
     */
    protected static Reflections reflections() {

        if (Objects.isNull(reflections)) {

            // Reset is required because a stopped StopWatch throws if started again without one.
            sw.reset();
            sw.start();

            // Empty when nothing has been registered yet.
            ClassLoader[] classLoadersArray = registeredClassLoaders.toArray(new ClassLoader[0]);

            // Only these three package prefixes are scanned, so types outside them are never
            // found.
            ConfigurationBuilder builder = new ConfigurationBuilder()
                .addClassLoaders(registeredClassLoaders)
                .addUrls(ClasspathHelper.forPackage("com.renrilin", classLoadersArray))
                .addUrls(ClasspathHelper.forPackage("com.ixlatra", classLoadersArray))
                .addUrls(ClasspathHelper.forPackage("com.google.protobuf", classLoadersArray))
                .setExpandSuperTypes(false)
                .addScanners(new TypeAnnotationsScanner(), new SubTypesScanner());

            reflections = new Reflections(builder);


            sw.stop();

            log.info("Loaded classpaths in {} ms", sw.getTime());
        }

        return reflections;
    }

    /**
     * Returns the {@code set} of classes found by this finder.
     *
     * @return {@link Set} of classes
     */
    public abstract Set<Class<? extends T>> getClasses();

}

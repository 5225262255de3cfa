/*
 * Annotation for a property field giving a default that replaces the plain one on certain clusters
 * or one operating system; it is repeatable, so Java gathers several on one field inside
 * PropertyDefaults.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A default that applies only on the given clusters (build environments) or on the given
 * operating system, in place of the property's own default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(PropertyDefaults.class)
public @interface PropertyDefault {

    Cluster[] cluster() default { Cluster.NONE };

    Os os() default Os.NONE;

    /**
     * Has no default of its own, so every PropertyDefault must give it.
     */
    String defaultValue();

    /**
     * The build environments (see SystemProperties.isDevEnv and isPrdEnv); ALL stands for every one.
     */
    enum Cluster {
        NONE,
        DEV,
        PRD,
        ALL;

        /**
         * @return the clusters this one stands for.
         */
        public List<Cluster> getExpanded() {
            // ALL expands to DEV and PRD, so cluster = ALL matches both; any other value, NONE
            // included, stands only for itself.
            if (this == ALL) {
                return Arrays.asList(DEV, PRD);
            }
            return Collections.singletonList(this);
        }
    }

    enum Os {
        NONE(null),
        /**
         * Each value wraps the matching com.renrilin.utils.Os constant, keeping the two same-named
         * enums apart.
         */
        WINDOWS(com.renrilin.utils.Os.Windows),
        MAC(com.renrilin.utils.Os.Macintosh),
        LINUX(com.renrilin.utils.Os.Linux);

        private final com.renrilin.utils.Os os;

        Os(com.renrilin.utils.Os os) {
            this.os = os;
        }

        /**
         * @return the operating system this value names, null for NONE.
         */
        public com.renrilin.utils.Os getOs() {
            return os;
        }
    }
}

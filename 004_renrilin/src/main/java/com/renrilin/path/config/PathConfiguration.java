/*
 * Reads the root mode from a JVM system property, returning REPOSITORY only for the exact value
 * "repository" and DEFAULT for anything else.
 */
package com.renrilin.path.config;

import com.renrilin.utils.properties.PropertyContainer;

import org.apache.commons.lang.StringUtils;

@PropertyContainer
public class PathConfiguration {

    public static enum ROOT_MODE {
            DEFAULT("default"), REPOSITORY("repository");

        private final String value;

        ROOT_MODE(final String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    public ROOT_MODE getRootMode() {
        final String modeValue = System.getProperty("c42.system.path.root.mode");
        // The match is null-safe and case-sensitive, so an unset property and the value
        // "Repository" both yield DEFAULT.
        if (StringUtils.equals(ROOT_MODE.REPOSITORY.getValue(), modeValue)) {
            return ROOT_MODE.REPOSITORY;
        }
        return ROOT_MODE.DEFAULT;
    }

}

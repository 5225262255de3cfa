/*
 * Chooses how the working root is located, based on the system property c42.system.path.root.mode.
 * Only the exact text "repository" selects REPOSITORY; an unset property or any other value, such
 * as "Repository", gives DEFAULT.
 */
package com.renrilin.path.config;

import com.renrilin.utils.properties.PropertyContainer;

import org.apache.commons.lang3.Strings;

@PropertyContainer
@SuppressWarnings("WeakerAccess")
public class PathConfiguration {

    public enum ROOT_MODE {
        DEFAULT("default"),
        REPOSITORY("repository");

        final private String value;
        ROOT_MODE(final String val) {
            value = val;
        }

        String getValue() { return value; }
    }

    public ROOT_MODE getRootMode() {
        final String modeValue = System.getProperty("c42.system.path.root.mode");
        if (Strings.CS.equals(ROOT_MODE.REPOSITORY.getValue(), modeValue)) {
            return ROOT_MODE.REPOSITORY;
        }
        return ROOT_MODE.DEFAULT;
    }
}

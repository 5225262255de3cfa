/*
 * Known values of the SystemProperty.BUILD_ENV property, compared case-insensitively by
 * SystemProperties.isDevEnv and isPrdEnv.
 */
package com.renrilin.utils;

public interface SystemPropertyValues {

    public static final String BUILD_ENV_DEV = "dev";
    public static final String BUILD_ENV_PRD = "prd";
}

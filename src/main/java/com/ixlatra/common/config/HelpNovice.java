/*
 * Help steps already given, stored by their names.
 */
package com.ixlatra.common.config;

/**
 * Help steps a new user has already been given; stored by name in ServiceConfig.helpNovice.
 */
public enum HelpNovice {
    WELCOME
}

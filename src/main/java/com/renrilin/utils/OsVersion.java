/*
 * Lists Other plus the Windows and Mac versions the program tells apart.
 */
package com.renrilin.utils;

/**
 * The operating system versions the program tells apart; see SystemProperties.getOsVersion().
 */
public enum OsVersion {
    Other,
    WindowsXp,
    WindowsVista,
    WindowsNT6_1,
    MacTiger,
    MacLeopard
}

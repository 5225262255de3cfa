/*
 * Enumerates the two soft-delete codes, DELETED and OLDKEY.
 */
package com.renrilin.backup.manifest;

public enum SoftDeleteCode { DELETED, OLDKEY }

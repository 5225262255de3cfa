/*
 * Failure kinds a BackupQueryData can carry; a null code there means no error.
 */
package com.renrilin.backup.restore;

public enum BackupQueryErrorCode {
    NOT_INITIALIZED,
    CRYPTO_EXCEPTION,
    IO_EXCEPTION,
    SEVERE;
}

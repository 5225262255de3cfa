/*
 * Chooses whether backup data is compressed before it is sent.
 */
package com.renrilin.backup;

/**
 * How backup data is compressed before it is sent: AUTOMATIC leaves it to the file type, ON always
 * compresses, OFF never does.
 */
public enum Compression {
    AUTOMATIC, ON, OFF
}

package com.renrilin.io;

/**
 * Base of the data file implementations.
 */
public abstract class ADataFile implements IDataFile {

    /**
     * @return true if the file is currently open
     */
    protected abstract boolean isOpen();
}

/*
 * An iterator shaped like java.util.Iterator, but each step may throw IOException because it is
 * backed by file I/O.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An iterator whose steps read from (or write to) a file and so may throw {@link IOException}.
 */
public interface IOIterator<T> {

    public boolean hasNext() throws IOException;

    public T next() throws IOException;

    public void remove() throws IOException;
}

/*
 * Contract for one socket connection: a state byte, an attached Context, reading ready bytes,
 * handing out queued write buffers, recording last read and write times, and closing.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

/**
 * A socket connection of a Factory. State 0 is closed, 1 accepted and 2 connected.
 */
public interface IConnection {

    public byte getState();

    /**
     * Takes the 0, 1 and 2 codes described above.
     */
    public void setState(byte state);

    public Context getContext();

    public void setContext(Context context);

    /**
     * Reads what the channel has ready.
     *
     * @return the number of bytes read
     * @throws IOException also when the channel reached its end
     */
    public int read() throws IOException;

    /**
     * The next buffers to write, or null when nothing is queued.
     */
    public DataBufferList getDataBufferList() throws IOException;

    /**
     * The caller supplies the time; nothing here fixes its unit.
     */
    public void setLastReadTime(long time);

    public void setLastWriteTime(long time);

    public void close();
}

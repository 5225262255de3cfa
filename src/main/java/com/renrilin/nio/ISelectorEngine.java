/*
 * Contract for a selector engine: start and stop its loop, register a channel with an interest set
 * and attachment to get a key proxy, and add or remove interest bits on a key, each with a boolean
 * result.
 */
package com.renrilin.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Runs selection for registered channels and passes the ready keys to its listener(s).
 */
public interface ISelectorEngine {

    public void start();

    public void stop();

    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException;

    public boolean addInterestOp(SelectionKey key, int op);

    public boolean removeInterestOp(SelectionKey key, int op);
}

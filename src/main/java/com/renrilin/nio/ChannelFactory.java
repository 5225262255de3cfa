/*
 * Opens client and server socket channels set to non-blocking mode, then hands their sockets to
 * the inherited init for the rest of the setup.
 */
package com.renrilin.nio;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ChannelFactory extends SocketFactory {

    /**
     * Always false, so every channel made here must be driven by a selector rather than by
     * blocking reads.
     */
    private final boolean blocking = false;

    public SocketChannel socketChannel() throws IOException {
        SocketChannel sc = SocketChannel.open();
        init(sc);
        return sc;
    }

    public ServerSocketChannel serverSocketChannel() throws IOException {
        ServerSocketChannel ssc = ServerSocketChannel.open();
        init(ssc);
        return ssc;
    }

    public void init(SocketChannel channel) throws IOException {
        channel.configureBlocking(blocking);
        super.init(channel.socket());
    }

    public void init(ServerSocketChannel channel) throws IOException {
        channel.configureBlocking(blocking);
        super.init(channel.socket());
    }
}

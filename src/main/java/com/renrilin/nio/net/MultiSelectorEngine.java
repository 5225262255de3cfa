/*
 * Four SelectorEngine instances, each with its own listener and a name suffixed -Accept, -Connect,
 * -Read or -Write. registerChannel sends server channels to the accept engine and registers any
 * other channel three times, masking the ops so each key holds only its own bit. The three keys
 * come back in one MultiSelectionKeyProxy. Interest changes must name exactly one operation and go
 * to the engine that owns it. start and stop act on all four in the same order.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorEngine;
import com.renrilin.nio.SelectorListener;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * One selector engine (thread) per operation: accept, connect, read and write. A socket channel is
 * registered with the connect, read and write engines, each key carrying only its own operation,
 * so a slow writer never holds up reading.
 */
public class MultiSelectorEngine implements ISelectorEngine {

    private final SelectorEngine acceptEngine;
    private final SelectorEngine connectEngine;
    private final SelectorEngine readEngine;
    private final SelectorEngine writeEngine;

    public MultiSelectorEngine(String name, SelectorListener acceptListener, SelectorListener connectListener,
        SelectorListener readListener, SelectorListener writeListener) {
        // The name passed in is the prefix; the suffix tells the four engines apart.
        this.acceptEngine = new SelectorEngine(acceptListener, name + "-Accept");
        this.connectEngine = new SelectorEngine(connectListener, name + "-Connect");
        this.readEngine = new SelectorEngine(readListener, name + "-Read");
        this.writeEngine = new SelectorEngine(writeListener, name + "-Write");
    }

    public void start() {
        this.acceptEngine.start();
        this.connectEngine.start();
        this.readEngine.start();
        this.writeEngine.start();
    }

    public void stop() {
        this.acceptEngine.stop();
        this.connectEngine.stop();
        this.readEngine.stop();
        this.writeEngine.stop();
    }

    /**
     * A server channel (OP_ACCEPT) goes to the accept engine only; any other channel to the
     * connect, read and write engines, with the given op's bits split among them.
     */
    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
        // Any op containing OP_ACCEPT takes this path, and its other bits are dropped.
        if ((op & SelectionKey.OP_ACCEPT) != 0) {
            return this.acceptEngine.registerChannel(channel, SelectionKey.OP_ACCEPT, attachment);
        }
        // The connect key goes last: a failed connect closes the channel, which must not happen
        // before the other registrations are done.
        ISelectionKeyProxy readKey = this.readEngine.registerChannel(channel, op & SelectionKey.OP_READ, attachment);
        ISelectionKeyProxy writeKey = this.writeEngine.registerChannel(channel, op & SelectionKey.OP_WRITE, attachment);
        ISelectionKeyProxy connectKey = this.connectEngine.registerChannel(channel, op & SelectionKey.OP_CONNECT, attachment);
        return new MultiSelectionKeyProxy(connectKey, readKey, writeKey);
    }

    /**
     * op must be exactly one OP_ constant, which picks the engine; combined bits throw
     * IllegalArgumentException.
     */
    public boolean addInterestOp(SelectionKey key, int op) {
        return engineFor(op).addInterestOp(key, op);
    }

    public boolean removeInterestOp(SelectionKey key, int op) {
        return engineFor(op).removeInterestOp(key, op);
    }

    /**
     * Matches exact values only: OP_READ|OP_WRITE (5) or 0 reaches the default and throws.
     */
    private SelectorEngine engineFor(int op) {
        switch (op) {
            case SelectionKey.OP_ACCEPT:
                return this.acceptEngine;
            case SelectionKey.OP_CONNECT:
                return this.connectEngine;
            case SelectionKey.OP_READ:
                return this.readEngine;
            case SelectionKey.OP_WRITE:
                return this.writeEngine;
            default:
                throw new IllegalArgumentException("One operation at a time - op=" + op);
        }
    }

    @Override
    public String toString() {
        // Shows only the accept engine's running flag, not the other three.
        return "MultiSelectorEngine[" + this.acceptEngine.isRunning() + "]";
    }
}

/*
 * Ties one SelectionKey to the engine that registered it. Interest changes go through the engine,
 * which wakes the selector and locks so the change does not clash with a select in progress.
 * Cancelling acts on the key directly.
 */
package com.renrilin.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class SelectionKeyProxy implements ISelectionKeyProxy {

    private final ISelectorEngine selectorEngine;
    private final SelectionKey selectionKey;

    public SelectionKeyProxy(ISelectorEngine selectorEngine, SelectionKey selectionKey) {
        this.selectorEngine = selectorEngine;
        this.selectionKey = selectionKey;
    }

    public void addWriteInterest() {
        selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_WRITE);
    }

    public void removeWriteInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_WRITE);
    }

    public void addReadInterest() {
        selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_READ);
    }

    public void removeReadInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_READ);
    }

    public void removeConnectInterest() {
        selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_CONNECT);
    }

    public void cancelKey() {
        // The selector is captured first so it can be woken after the cancel.
        Selector selector = selectionKey.selector();
        selectionKey.cancel();
        // A cancelled key is only dropped at the next selection, so waking a blocked select lets
        // that happen without waiting for other I/O.
        selector.wakeup();
    }
}

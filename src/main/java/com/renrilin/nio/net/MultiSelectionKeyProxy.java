/*
 * Presents three key proxies, one each for connect, read and write, as a single
 * ISelectionKeyProxy. Each interest change is routed only to the proxy for that operation, while
 * cancelKey cancels all three.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;

public class MultiSelectionKeyProxy implements ISelectionKeyProxy {
    private final ISelectionKeyProxy connectSelectionKey;
    private final ISelectionKeyProxy readSelectionKey;
    private final ISelectionKeyProxy writeSelectionKey;
            
    public MultiSelectionKeyProxy(
        ISelectionKeyProxy connectSelectionKey, 
        ISelectionKeyProxy readSelectionKey, 
        ISelectionKeyProxy writeSelectionKey) {
        this.connectSelectionKey = connectSelectionKey;
        this.readSelectionKey = readSelectionKey;
        this.writeSelectionKey = writeSelectionKey;            
    }

    @Override
    public void addWriteInterest() {
        writeSelectionKey.addWriteInterest();
    }

    @Override
    public void removeWriteInterest() {
        writeSelectionKey.removeWriteInterest();
    }

    @Override
    public void addReadInterest() {
        readSelectionKey.addReadInterest();
    }

    @Override
    public void removeReadInterest() {
        readSelectionKey.removeReadInterest();
    }

    @Override
    public void removeConnectInterest() {
        connectSelectionKey.removeConnectInterest();
    }

    @Override
    public void cancelKey() {
        // Cancels in the order connect, read, write; an exception from one cancel skips the ones
        // after it.
        connectSelectionKey.cancelKey();
        readSelectionKey.cancelKey();
        writeSelectionKey.cancelKey();
    }

}

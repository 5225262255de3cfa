/*
 * Calls that change or cancel a registered channel's selector interest without direct access to
 * its key.
 */
package com.renrilin.nio;

public interface ISelectionKeyProxy {

    public void addWriteInterest();

    public void removeWriteInterest();

    public void addReadInterest();

    public void removeReadInterest();

    public void removeConnectInterest();

    public void cancelKey();
}

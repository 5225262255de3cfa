package com.renrilin.utils.pool;

import java.util.Map;

/**
 * An item held by an AbstractPool, such as a connection, that can make copies of itself.
 */
public interface Poolable
{
    /**
     * @return a new item like this one, set up with the given configuration.
     */
    Poolable getCopy(Map config) throws Exception;

    /**
     * @return the key the pool files the checked-out item under; unique per item.
     */
    String keyHash();

    /**
     * Opens (true) or closes and destroys (false) the item.
     */
    void setState(boolean state);

    /**
     * @return the item's configuration.
     */
    Map getConfig();

    /**
     * Sets the item's configuration for its next borrower.
     */
    void updateConfig(Map config);
}

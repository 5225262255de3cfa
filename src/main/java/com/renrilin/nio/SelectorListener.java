/*
 * A single-method callback that a selector engine hands each batch of ready keys through
 * processKeys.
 */
package com.renrilin.nio;

import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * Handles the keys a selector engine found ready. The set is cleared once this returns.
 */
public interface SelectorListener {

    public void processKeys(Set<SelectionKey> keys);
}

/*
 * Long running work calls check between its steps and stops when it throws.
 */
package com.renrilin.io;

/**
 * Checked by long running work between steps; throws to stop it.
 */
public interface Control {

    public void check() throws ControlException;
}

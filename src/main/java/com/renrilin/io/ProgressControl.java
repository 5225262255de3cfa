/*
 * Adds increment, called after each completed step, which may also stop the work.
 */
package com.renrilin.io;

/**
 * A {@link Control} that is also told of each completed step.
 */
public interface ProgressControl extends Control {

    public void increment() throws ControlException;
}

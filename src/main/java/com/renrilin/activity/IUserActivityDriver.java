package com.renrilin.activity;

/**
 * Reads from the operating system when the user last used the keyboard or mouse.
 */
public interface IUserActivityDriver {

    /**
     * @return a time value that changes whenever the user is active.
     */
    long getLastActivityTimeInMs();
}

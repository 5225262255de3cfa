/*
 * Immutable event carrying the service's integer result code for a registration, fixed at
 * construction and read back unchanged through getResultCode.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The service's answer to the desktop registering with it.
 */
public class RegisterResultEvent extends Event {
    private static final long serialVersionUID = -7530442271986318431L;

    private final int resultCode;

    public RegisterResultEvent(final Object source, final int resultCode) {
        super(source);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}

/*
 * Base for handler contexts: keeps the Control passed at construction for subclasses and declares
 * init and close hooks.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.io.Control;

import java.io.IOException;

public abstract class Context {
	private final Control control;

	public Context(Control control) {
		this.control = control;
	}

	protected final Control getControl() {
		return control;
	}

	public abstract void init() throws IOException;

	public abstract void close();
}

/*
 * IOException subtype with only the default constructor, signalling a closed backup handler.
 */
package com.renrilin.backup.handler;

import java.io.IOException;

public class BackupHandlerClosedException extends IOException {
	private static final long serialVersionUID = -2671271930898602674L;
}

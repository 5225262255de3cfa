/*
 * Config item that stores a Compression value by its enum name. get() parses the stored string and
 * falls back to Compression.ON, logging a warning, whenever parsing throws, for example on a
 * missing or unknown name. set() stores the name again.
 */
package com.renrilin.backup;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CompressionConfigItem<T extends String> extends ConfigItem<String> {

	private static final long serialVersionUID = -9062968789779016172L;

    private static final Logger log = Logger.getLogger(CompressionConfigItem.class.getName());

	public CompressionConfigItem() {
		super();
	}
	
	public CompressionConfigItem(Compression compression) {
		super(compression.name());
	}

	/**
	 * Returns Compression.ON both on error and when ON is actually stored.
	 */
	public Compression get() {
		
		try {
			return Compression.valueOf(super.getValue());
		}
		catch (Throwable t) {
			DebugException e = new DebugException("Unable to read CompressionConfigItem! " + this);
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}
		return Compression.ON;
	}

	public void set(Compression compression) {
		super.setValue(compression.name());
	}

}

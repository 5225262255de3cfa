/*
 * Reads, writes and removes registry values, and deletes keys, under one top-level hive chosen at
 * construction. Each method first runs the path through convertPath, so callers may use forward
 * slashes. It then opens or creates the subkey, works on its values and closes the key in a
 * finally block. Exceptions are logged rather than thrown, so a failure shows up only as a null or
 * false result or as a log entry.
 */
package com.renrilin.os.win.registry;

import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for com.jniwrapper registry.
 */
public class RegistryEditor {
	
	private static final Logger log = Logger.getLogger(RegistryEditor.class.getName());
    
	public interface Path {
		/**
		 * Standard registry path for getting local user folders. Make sure to fix /'s.
		 */
		public static final String SHELL_FOLDERS = "Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders";
	}
	
	public interface TopLevelKey {
		public static final RegistryKey CURRENT_USER = RegistryKey.CURRENT_USER;
		public static final RegistryKey LOCAL_MACHINE = RegistryKey.LOCAL_MACHINE;
	}
	
	/**
	 * The hive that every path is resolved against; it is fixed for the life of the editor.
	 */
	private final RegistryKey topLevelKey;

	/**
	 * @param topLevelKey TopLevelKey.CURRENT_USER or TopLevelKey.LOCAL_MACHINE
	 */
	public RegistryEditor(RegistryKey topLevelKey) {
		this.topLevelKey = topLevelKey;
	}
	
	public static RegistryEditor getCurrentUser() {
		return new RegistryEditor(TopLevelKey.CURRENT_USER);
	}
	
	public static RegistryEditor getLocalMachine() {
		return new RegistryEditor(TopLevelKey.LOCAL_MACHINE);
	}

	public void setValue(String path, String name, String value) {
		RegistryKey key = null;
		try {
			// createSubKey makes any missing part of the path before the value is written. The key
			// is closed in finally whether or not put succeeds.
			key = topLevelKey.createSubKey(convertPath(path), true);
			RegistryKeyValues values = key.values();
			values.put(name, value);
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Unable to set registry value, " + path + " (" + name + "=" + value + "). " + e, e);
		} finally {
			if (key != null) {
				key.close();
			}
		}
	}

	public String getValue(String path, String name) {
		RegistryKey key = null;
		try {
			// The key is opened rather than created, so a read never adds keys. A null reference
			// or a key that reports isNull() is treated as absent and gives null.
			key = topLevelKey.openSubKey(convertPath(path), false, true);
			if (isKeyNull(key)) {
				return null;
			}
			RegistryKeyValues values = key.values(); 
			Object value = values.get(name);
			if (value == null) {
				return null;
			} else if (value instanceof String) {
				return (String) value;
			}
			// Values that are not strings come back through their toString() form.
			return value.toString();
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Unable to get registry value, " + path + " (" + name + "). " + e, e);
		} finally {
			if (!isKeyNull(key)) {
				key.close();
			}
		}
		return null;
	}

	public void removeValue(String path, String name) {
		RegistryKey key = null;
		try {
			// If the key cannot be obtained, the method returns quietly; the finally block still
			// closes any key that was obtained.
			key = topLevelKey.createSubKey(convertPath(path), true);
			if (isKeyNull(key)) {
				return;
			}
			RegistryKeyValues values = key.values(); 
			values.remove(name);
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Unable to remove registry value, " + path + " (" + name + "). " + e, e);
		} finally {
			if (!isKeyNull(key)) {
				key.close();
			}
		}
	}

	public boolean deleteKey(String path) {
		try {
			// Any Throwable, including a key that does not exist, yields false and is logged only
			// at a debug level.
			topLevelKey.deleteSubKey(convertPath(path));
			return true;
		} catch (Throwable e) {
			if (log.isLoggable(Level.FINER)) log.fine("Unable to delete key, " + path + ". Probably doesn't exist. e=" + e.toString());
		}
		return false;
	}
	
	/**
	 * Trims the path and turns every '/' into a single backslash; for example, "
	 * Software/Microsoft " becomes "Software\Microsoft". A null path passes through unchanged.
	 */
	private String convertPath(String path) {
		if (path != null) {
			if (path.indexOf('/') >= 0) {
				return path.trim().replaceAll("[/]", "\\\\");
			}
			return path.trim();
		}
		return path;
	}

	/**
	 * True for a null reference, and also for a key object whose isNull() reports true, so both
	 * cases can be checked with one call.
	 */
	public static boolean isKeyNull(RegistryKey key) {
		return key == null || key.isNull();
	}
	
}

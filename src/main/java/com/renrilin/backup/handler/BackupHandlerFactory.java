/*
 * Keeps a static registry from handler id to handler class, each with a filename pattern list, and
 * creates a new handler instance per lookup, either by filename match or by id. initialize must
 * run first: it registers the classes named in a properties file (class name mapped to pattern
 * list), then the built-in handlers, with the catch-all default after the file's entries. All
 * methods synchronize on the class, which guards the one shared map.
 */
package com.renrilin.backup.handler;

import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternList;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupHandlerFactory {
	private static final Logger log = Logger.getLogger(BackupHandlerFactory.class.getName());

	/**
	 * Insertion-ordered, so filename lookup tries ids in the order they were first registered.
	 */
	private static final LinkedHashMap<Short,Entry> TYPE_BY_ID = new LinkedHashMap<Short,Entry>();

	public synchronized static void initialize(String handlerFile) throws Exception {
		if (LangUtils.hasValue(handlerFile)) {

			// load properties
			Properties props = new Properties();
			try {
				FileInputStream in = new FileInputStream(handlerFile);
				props.load(in);
				in.close();

				// Properties is a hash table, so file entries register in no fixed order.
				for (Object key : props.keySet()) {
					String className = (String) key;
					String patternList = (String) props.get(className);
					Class<?> cl = Class.forName(className);
					registerHandler(cl, patternList);
				}
			}
			catch (Exception e) {
				// A failure here is only logged: entries already registered stay, the rest of the
				// file is skipped, and the built-ins below still register.
				log.log(Level.SEVERE, "Exception loading handlers - handlerFile=" + handlerFile + ", props=" + props, e);
			}
		}
		else {
			log.warning("handlerFile is NULL!");
		}

		// the default handler matches every filename
		registerHandler(BackupHandler.class, "(?s).*");

		// the remaining handlers are only looked up by handler id
		registerHandler(SymlinkBackupHandler.class, "");
		registerHandler(BackupHandler128.class, "");
		registerHandler(CompressFirstBackupHandler128.class, "");
		registerHandler(NoCompressionBackupHandler128.class, "");
		registerHandler(SymlinkBackupHandler128.class, "");
	}

	/**
	 * Instantiates the class once to read its id, so it needs a public no-argument constructor.
	 * Negative ids, including NO_HANDLER_ID, are rejected; registering the same class again keeps
	 * its entry and resets its patterns.
	 */
	private synchronized static void registerHandler(Class<?> classType, String patternList) throws Exception {
		IBackupHandler bdh = (IBackupHandler) classType.newInstance();
		String name = classType.getName();
		Short handlerId = new Short(bdh.getHandlerId());
		if (handlerId < 0) {
			throw new RuntimeException("Invalid handlerId=" + handlerId);
		}

		Entry entry = TYPE_BY_ID.get(handlerId);
		if (entry == null) {
			entry = new Entry(classType);
			TYPE_BY_ID.put(handlerId, entry);
		}
		else if (!name.equals(entry.classType.getName())) {
			throw new RuntimeException("Duplicate handlerId for different class names!! - handlerId=" + handlerId + ", name=" + name + ", entry.classType="
					+ entry.classType);
		}

		// set the pattern list
		entry.patternList.setPatterns(patternList);
	}

	public synchronized static IBackupHandler getHandlerInstanceByFilename(String filename) {
		try {
			for (Entry entry : TYPE_BY_ID.values()) {
				// Matches the lowercased name; the first entry in insertion order whose patterns
				// match wins, and a null filename ends up wrapped in the RuntimeException.
				if (entry.patternList.match(filename.toLowerCase())) {
					return (IBackupHandler) entry.classType.newInstance();
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Exception getting handler - filename=" + filename, e);
		}
		// should never get here.  A pattern should always match.
		throw new RuntimeException("No valid handlers!! - filename=" + filename);
	}

	public synchronized static IBackupHandler getHandlerInstanceById(short handlerId) {
		try {
			// The not-found exception below is caught by this method's own catch, so callers see
			// it wrapped as a cause.
			Entry entry = TYPE_BY_ID.get(new Short(handlerId));
			if (entry == null) {
				throw new RuntimeException("Handler id DOES NOT exist! - handlerId=" + handlerId);
			}
			return (IBackupHandler) entry.classType.newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException("Exception getting handler - handlerId=" + handlerId, e);
		}
	}

	private static class Entry {
		public Entry(Class<?> type) {
			this.classType = type;
		}

		private final Class<?> classType;
		private final IPatternList patternList = new PatternList();
	}

	public static void main(String[] args) {
		try {
			initialize("test.handlers");
			IBackupHandler handler = getHandlerInstanceByFilename("qwer.txt");
			System.out.println("handler by name=" + handler);

			handler = getHandlerInstanceByFilename("adsf.jpg");
			System.out.println("handler by name=" + handler);

			handler = getHandlerInstanceById((short) 0);
			System.out.println("handler by id=" + handler);

			handler = getHandlerInstanceById((short) 1);
			System.out.println("handler by id=" + handler);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}

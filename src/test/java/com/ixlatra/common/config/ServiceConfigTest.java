/*
 * Loads the service config from conf/default.service.xml and changes two items. It checks that an
 * overwritten-mode save writes only the changes. Those changes, laid over freshly loaded defaults,
 * must win while untouched items keep their defaults, and a full save must write the defaults as
 * well. The test also listens for locale changes through handleEvent and collects each new value
 * in locales.
 */
package com.ixlatra.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.config.ConfigProperties;
import com.renrilin.event.Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The service's config XML as AppConfig.load and save(true) handle it: the defaults of
 * conf/default.service.xml (working folder), then the user's file, which holds the changed
 * (overwritten) items only. (ServiceConfig.load itself is not run: it makes folders in the working
 * folder.)
 */
class ServiceConfigTest {

	private static final File DEFAULTS = new File("conf/default.service.xml");

	final List<String> locales = new ArrayList<String>();

	/** Called through Listener, as the service's handler of the same event. */
	public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent event) {
		// String.valueOf turns a null value into the text "null" rather than failing.
		locales.add(String.valueOf(event.getConfigItem().getValue()));
	}

	private static ServiceConfig loadDefaults() throws Exception {
		ServiceConfig config = new ServiceConfig();
		config.fromXml(DEFAULTS, new ConfigProperties().setSystemProperties(true));
		return config;
	}

	@Test
	void changedItemsAreSavedAloneAndWinOverTheDefaults() throws Exception {
		ServiceConfig config = loadDefaults();
		assertEquals(4280, config.servicePeer.authority.getValue().getPort());
		assertEquals("conf/default.handlers", config.serviceBackup.backup.handlerFile.getValue());
		assertEquals(4243, config.serviceUI.servicePort.getValue().intValue());
		config.serviceUI.locale.addListener(new Listener(this), ServiceUIConfig.Events.LocaleModifiedEvent.class);

		config.serviceUI.servicePort.setValue(5000);
		config.serviceUI.locale.setValue("de");
		// Setting the value it already holds raises no second event, so locales has one entry.
		config.serviceUI.locale.setValue("de");
		assertEquals(List.of("de"), locales);
		String mine = config.toXmlString(new ConfigProperties().setOverwrittenMode(true));
		assertTrue(mine.contains(">5000<"), mine);
		// None of the default values read above may appear in the overwritten-mode output.
		assertFalse(mine.contains("4243") || mine.contains("4280") || mine.contains("default.handlers"), mine);

		ServiceConfig reloaded = loadDefaults();
		// The changes go over a fresh load of the defaults, so serviceHost and handlerFile below
		// still hold their defaults while port and locale come from the changes.
		reloaded.fromXml(mine, new ConfigProperties().setOverwrittenMode(true));
		assertEquals(5000, reloaded.serviceUI.servicePort.getValue().intValue());
		assertEquals("de", reloaded.serviceUI.locale.getValue());
		assertEquals("127.0.0.1", reloaded.serviceUI.serviceHost.getValue());
		assertEquals("conf/default.handlers", reloaded.serviceBackup.backup.handlerFile.getValue());
		// Saved again, the user's changes are kept as changes.
		assertTrue(reloaded.toXmlString(new ConfigProperties().setOverwrittenMode(true)).contains(">5000<"));

		// A full save holds the defaults too.
		assertTrue(reloaded.toXmlString(new ConfigProperties()).contains("default.handlers"));
		// XML whose elements are never closed must make fromXml throw.
		assertThrows(Exception.class, () -> loadDefaults().fromXml("<config id=\"service\"><serviceUIConfig>",
				new ConfigProperties()));
	}
}

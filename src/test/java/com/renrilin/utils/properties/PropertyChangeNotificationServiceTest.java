/*
 * Registers callbacks on two system properties, reloads with one value changed and one unchanged,
 * and checks that only the changed name's callbacks run, in order and once despite a duplicate
 * registration.
 */
package com.renrilin.utils.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyChangeNotificationServiceTest {

	@Test
	void notifiesInRegistrationOrderAndOnlyNamesWhoseValueChangedOnReload() {
		List<String> calls = new ArrayList<>();
		// Runnable::run runs each callback on the calling thread, so calls is complete when each
		// handle method returns.
		PropertyChangeNotificationService service = new PropertyChangeNotificationService(Runnable::run);
		Runnable first = () -> calls.add("first");
		service.registerCallback("test.reload.changed", first);
		service.registerCallback("test.reload.changed", () -> calls.add("second"));
		service.registerCallback("test.reload.changed", first); // kept once
		service.registerCallback("test.reload.same", () -> calls.add("same"));
		SystemProperties.setProperty("test.reload.changed", "a");
		SystemProperties.setProperty("test.reload.same", "x");

		service.handlePropertiesReload(() -> {
			SystemProperties.setProperty("test.reload.changed", "b");
			SystemProperties.setProperty("test.reload.same", "x");
		});
		assertEquals(List.of("first", "second"), calls);

		service.handleChangeImmediately("test.reload.same");
		// An unregistered name runs nothing.
		service.handleChange("test.reload.unregistered");
		assertEquals(List.of("first", "second", "same"), calls);
	}
}

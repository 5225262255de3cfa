/*
 * Sends one command line to the service from a terminal and then exits. main joins the arguments
 * after the host into one string, and the constructor connects. The connected callback sends that
 * string and stops the process. A failed connection lands in disconnected, which also stops, and a
 * shutdown hook stops the client and halts the JVM.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to allow issuing commands to the Service from a Terminal.
 */
public class ConsoleApp extends UIClient implements IClientReceiver {
	private static final Logger log = Logger.getLogger(ConsoleApp.class.getName());
	private final String commands;
	private volatile boolean stopping;

	public ConsoleApp(String commands, ILocation location) throws IOException {
		super(ConsoleApp.class.getSimpleName(), null, location);
		this.commands = commands;
		addLogCategory(ConsoleApp.class.getName());
		connect(IServiceMessage.class);
	}
	
	public static void main(String[] args) {
		// The first argument is the host; the remaining arguments are joined into the single
		// command that gets sent.
		String host = args[0];
		List commandList = ArrayUtils.asList(args);
		commandList.remove(0);
		final String commands = LangUtils.toString(commandList);
		Format42.start(Level.FINE);
		Location loc = new Location(host);
		log.info("*** " + ConsoleApp.class.getSimpleName() + " STARTED ***");
		log.info("Connecting to " + CPService.class.getSimpleName() + " on " + loc.getFullAddress());
		try {
			final ConsoleApp app = new ConsoleApp(commands, new Location(host));
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						app.stop();
						// Gives the client stop two seconds to finish before halt(0) ends the JVM
						// without waiting on anything else.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// ignore
					}
					Runtime.getRuntime().halt(0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopApp() {
		// once only: stopping the client in the shutdown hook ends the session, which calls here again
		if (stopping) {
			return;
		}
		stopping = true;
		log.info("*** " + ConsoleApp.class.getSimpleName() + " STOPPED ***");
		// System.exit triggers the shutdown hook, which calls stop on the client and so can lead
		// back into this method.
		System.exit(0);
	}

	public void connected() {
		sendCommand(commands);
		// Stops right after sending, without waiting for any reply; receiveMessage below ignores
		// every incoming message.
		stopApp();
	}

	private void sendCommand(String command) {
		log.info("Sent '" + command + "' to service.");
		sendMessage(new CommandMessage(command));
	}

	public void disconnected() {
		log.warning("FAILED to connect to " + getLocation().getFullAddress());
		stopApp();
	}

	public void receiveMessage(Message message) {
	}
}

/*
 * Logs a write message prefixed with "WRITE: "; at FINEST it attaches a new exception so the
 * caller's stack is logged, at FINER only the message.
 */
package com.renrilin.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WriteLogger
{
	private static final Logger log = Logger.getLogger(WriteLogger.class.getName());
	
	public static final void log(String msg)
	{
	    if (log.isLoggable(Level.FINEST))
	    {
	        log.log(Level.FINEST, "WRITE: " + msg, new Exception("Write Stack"));
	    }
		else if (log.isLoggable(Level.FINER))
		{
			log.finer("WRITE: " + msg);
		}
	}
}

package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.LogHandlerError;
import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.IDebugException;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A LogHandler that sends log information over a CPC connection.
 */
public class CPCLogHandler extends Handler {

	/**
	 * Cached so isLoggable can detect a handler level of OFF without recomputing it.
	 */
	private static final int offValue = Level.OFF.intValue();
	private static final Logger log = Logger.getLogger(CPCLogHandler.class.getName());
	
    /**
     * Upper bound, exclusive, on the random extra wait added once a periodic summary is due.
     */
    private static final int MAX_DELAY = 30 * 60 * 1000; // 30 min in ms

    private final CPService app;
	private final boolean onlyThrown;
	private final long interval;
	private final long creationTimestamp = System.currentTimeMillis();
	private int totalWarningCount;
	private int totalSevereCount;
	private long lastSendTimestamp = System.currentTimeMillis();
    /**
     * -1 means no delay has been drawn yet for the current period.
     */
    private long randomDelay = -1;
	/**
	 * Per-period counters are reset after each periodic summary. The total counters are never
	 * reset.
	 */
	private int warningCount;
	private int severeCount;
	/**
	 * Keyed by the hash of the stack-trace chain, so repeats of the same trace share one entry and
	 * only its count grows.
	 */
	private Map<Integer, LogHandlerError> errors = new HashMap<Integer, LogHandlerError>();	// list of the errors received from the service

	public CPCLogHandler(CPService app, Level level, boolean onlyThrown, long interval) {
		this.app = app;
		setLevel(level);
		this.onlyThrown = onlyThrown;
		this.interval = interval;
	}

	@Override
	public void close() throws SecurityException {
		// nothing to close
	}

	@Override
	public void flush() {
		// nothing to flush
	}

	@Override
	public void publish(LogRecord record) {
		try {
			if (!isLoggable(record)) {
				return;
			}

			CPCLogMessage request = null;
			RemotePeer cpc = null;
			// Counting runs before the peer and connection checks. Records seen while disconnected
			// are still counted and reported in the next summary.
			synchronized (this) {
				// Count the errors
				final Level level = record.getLevel();
				if (Level.WARNING.equals(level)) {
					warningCount++;
					totalWarningCount++;
				} else if (Level.SEVERE.equals(level)) {
					severeCount++;
					totalSevereCount++;
				}
				
				final Throwable thrown = record.getThrown();
				
				if (thrown != null) {
					final int hashCode = getHashCode(thrown);
					
					LogHandlerError error = errors.get(hashCode);
					
					if (error == null) {
						error = new LogHandlerError(thrown);
						errors.put(hashCode, error);
					}
					
					error.incrementCount();
				}
	
				// With no peer yet, the record has been counted but nothing is sent.
				if (app.getPeer() == null) {
					return;
				}
				
				// Determine if this warning has to be sent
				final boolean sendNow = thrown == null ||
					(thrown instanceof IDebugException && ((IDebugException)thrown).isSendNow());
				final boolean expired = isExpired();
				if (expired || sendNow) {
					
					cpc = app.getPeer().getCPC();
	
					if (cpc == null || !cpc.isConnected()) {
						return;
					}
	
					final long myGuid = app.getGuid();
					final Computer myComputer = app.getComputer(myGuid);
					final Object[] objects = { 
						myComputer,
						app.getModel().getLicense(),
						// we find the thread id by looking at what thread the LogRecord was first issued in
	                    "Thread-" + record.getThreadID()
	                };
					long version = CPVersion.getVersion();
					final Date now = new Date();
						
					// An immediate send leaves the period's counters and errors untouched. They
					// still go out with the next periodic summary.
					if (sendNow) {
						if (thrown != null) {
							DebugException e = new DebugException("[Service] " + record.getMessage() + ", now=" + now, thrown, objects);
							request = new CPCLogMessage(record.getMessage(), getLevel(), e, version);
						} else {
							request = new CPCLogMessage(record.getMessage(), getLevel(), null, version);
						}
					} else {
						// Periodic summary: the counters and grouped errors of the whole period
						// are sent, and the period then restarts.
						final String duration = Time.getElapsedTimeString(System.currentTimeMillis() - creationTimestamp);
						final String msg = "[Service] " + "warningCount=" + warningCount + ", severeCount=" + severeCount +
								", now=" + now + ", lastSendTimestamp=" + new Date(lastSendTimestamp) + 
								", creationTimestamp=" + new Date(creationTimestamp)  + ", duration=" + duration +
								", totalWarningCount=" + totalWarningCount + ", totalSevereCount=" + totalSevereCount;
						
						request = new CPCLogMessage(msg, getLevel(), new DebugException(msg, objects), version);
						
						// The errors are copied to a new list before errors.clear() below empties
						// the map.
						request.setErrors(new ArrayList<LogHandlerError>(errors.values()));
						
						warningCount = 0;
						severeCount = 0;
						randomDelay = -1;
						lastSendTimestamp = System.currentTimeMillis();
						errors.clear();
					}
				}
			}
			
			// only send the request outside the synchronized block
			// to avoid inadvertent deadlocks
			if (request != null && cpc != null && cpc.isConnected()) {
	            cpc.sendMessage(request);
			}
			
		} catch (PeerUnavailableException e) {
			// nice try, but can't send immediately
			log.fine("Peer unavailable when sending error report to CPC.");
		} catch (Throwable e){
			log.warning("Unable to send error report to CPC, " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * At most 10 throwables of the cause chain are walked. This also stops the loop when a cause
	 * chain loops back on itself.
	 */
	private int getHashCode(Throwable t) {
		final StringBuilder s = new StringBuilder();
		
		int count = 0;
		// create a string from the stack traces in this exception and its causes
		while (t != null && count < 10) {
			s.append(Arrays.asList(t.getStackTrace()));
			t = t.getCause();
			count++;
		}
		
		// generate an object that can be put in a map
		return s.toString().hashCode();
	}

	/**
	 * Due only after interval plus a random delay drawn once per period. For example, with an
	 * interval of 60 minutes and a drawn delay of 12 minutes, the summary goes out after just over
	 * 72 minutes. Spreading sends this way keeps many clients from reporting at the same moment.
	 */
	private boolean isExpired() {
	    long now = System.currentTimeMillis();
	    boolean expired = now - lastSendTimestamp > interval;
	    if (expired) {
	        // compute a random delay on the fly with value between 0  and MAX_DELAY
	        // only need to do this once when we find that we're expired
	        if (randomDelay <= -1) {
	            randomDelay = generateRandomDelay();
	        }
	        // reprocess...
	        expired = now - lastSendTimestamp > interval + randomDelay;
	    }
		return expired;
	}

	private static long generateRandomDelay() {
		Random random = new Random();
		// Yields 0 to MAX_DELAY - 1 milliseconds.
		int randomDelay = random.nextInt(MAX_DELAY);
        return randomDelay;
	}

	/**
	 * Replaces Handler's own check, so the level test and the filter are both reapplied here.
	 */
	@Override
	public boolean isLoggable(LogRecord record) {
		// onlyThrown and exception-less records ignore level
		if (onlyThrown && record.getThrown() == null) {
			return false;
		}
		
		// A level of offValue means that no records are sent.
		final int levelValue = getLevel().intValue();
		if (record.getLevel().intValue() < levelValue || levelValue == offValue) {
			return false;
		}

		// Add back Handler's Filter since we are ignoring Handler's level
		final Filter filter = getFilter();
		if (filter == null) {
			return true;
		}
		
		return filter.isLoggable(record);
	}	

}

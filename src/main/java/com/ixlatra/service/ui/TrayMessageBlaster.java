/*
 * Runs a background timer that, after an initial two-second delay and then every two seconds,
 * looks up the Tray UI session by its id and cancels itself once that session is missing or
 * closed.
 */
package com.ixlatra.service.ui;

import com.ixlatra.service.CPService;
import com.renrilin.messaging.Session;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Periodically checks the Tray UI session and stops once that session is gone or closed.
 */
public class TrayMessageBlaster {
	private static final Logger log = Logger.getLogger(TrayMessageBlaster.class.getName());
	
	private static final long DELAY = 2000;
	private static final long PERIOD = 2000;

	private final CPService app;
	private final Session session;
	private Timer timer = null;	
   
    public TrayMessageBlaster(CPService app, Session session) {
    	this.app = app;
        this.session = session;   
    }
    
    public synchronized void schedule() {
    	// Cancelling first means repeated calls to schedule never leave an older timer thread
    	// running.
    	if(timer != null) cancel();
    	
        timer = new Timer();
        timer.schedule(new BlasterTimerTask(), DELAY, PERIOD);
    }
    
    public synchronized void cancel() {
    	if(timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }
        
    private class BlasterTimerTask extends TimerTask {    	
    	@Override
		public void run() {
    		// Locks the outer instance, the same monitor that schedule and cancel hold, so this
    		// check and cancel cannot interleave with them.
    		synchronized( TrayMessageBlaster.this ) {
    			
    			final Session s = app.getUI().getSession(session.getSessionId());
    			if (s == null || s.isClosed()) {
    				TrayMessageBlaster.this.cancel();
   		        }
    		}
		}
    	
    }
}

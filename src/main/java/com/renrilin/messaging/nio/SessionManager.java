/*
 * Tracks open sessions by session id and closes those that go quiet or whose local address
 * disappears. A background worker checks every 5 minutes and closes sessions idle for over 10
 * minutes. When watching is enabled, network interface changes arrive through changedAddresses.
 * Both paths collect candidates under the map lock and close them after releasing it, so
 * session.close never runs while the lock is held.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.utils.AWorker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler
{
	private static final Logger log = Logger.getLogger(SessionManager.class.getName());
	
	/**
	 * 10 minutes in ms. Because checks run every 5 minutes, an idle session is closed after 10 to
	 * 15 minutes of silence.
	 */
	private static final long DISCONNECT_INACTIVITY = 600000L;
    
	private final MessageProvider messageProvider;
	private final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private final SessionManagerWorker worker;

	SessionManager(MessageProvider m, boolean watchNetworkInterfaces)
	{
		messageProvider = m;
        
        worker = new SessionManagerWorker();

        if (watchNetworkInterfaces)
        {
        	NetworkInterfaceWatcher.getInstance().addHandler(this);
        }
	}
	
	void close()
	{
		worker.stop();
	}
	
	MessageProvider getMessageProvider()
	{
		return messageProvider;
	}
	
	void addSession(Session session)
	{
		synchronized (sessions)
		{
			// A second session with the same id replaces the first in the map.
			sessions.put(new Long(session.getSessionId()), session);
		}
	}
	
	boolean removeSession(Session session)
	{
		synchronized (sessions)
		{
			// Returns true only if a session with that id was present, so removing the same
			// session twice yields false the second time.
			return sessions.remove(new Long(session.getSessionId())) != null;
		}
	}
	
	int size()
	{
		synchronized (sessions)
		{
			return sessions.size();
		}
	}

	private void checkSessions()
	{
        long now = System.currentTimeMillis();
        // Closing happens outside the synchronized block; a session that throws on close is
        // logged, and the rest are still closed.
        List<Session> toClose = new ArrayList<Session>();
        synchronized (sessions)
		{
        	for (Session session : sessions.values())
        	{
        		// Example: last activity 11 minutes ago gives 660000 ms, which is over 600000, so
        		// the session is queued for closing.
        		long inactivity = now-session.getLastActivityTime();
				if (inactivity > DISCONNECT_INACTIVITY)
				{
					toClose.add(session);
				}
			}
		}
        if (toClose.size() > 0)
		{
			for (Session session : toClose)
			{
				log.warning("Closing a session with no activity! - session="+session);
				try
				{
					session.close();
				}
				catch (Throwable e)
				{
					String msg = "Unexpected exception closing session! session="+session+", "+e;
					log.log(Level.WARNING, msg, new DebugException(msg,e));
				}
			}
		}
	}
	
	//
	// Handle network interface changes
	//
	
	public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed)
	{
        // Added addresses are ignored, and each removed address is handled on its own.
        if (removed.size() > 0)
        {
        	for (InetAddress removedAddr : removed)
			{
				addressRemoved(removedAddr);
			}
        }
	}
	
	private void addressRemoved(InetAddress address)
	{
        List<Session> toClose = new ArrayList<Session>();
        
        synchronized (sessions)
		{
			for (Session session : sessions.values())
        	{
				Location localLocation = session.getLocalLocation();
				if (localLocation != null)
				{
					String localAddress = localLocation.getAddress();
					// Matches on text, so a session is closed only if its local address string
					// equals the removed address's getHostAddress form exactly; sessions with no
					// local location or address are kept.
					if (localAddress != null && localAddress.equals(address.getHostAddress()))
					{
						toClose.add(session);
					}
				}
			}
		}
        if (toClose.size() > 0)
		{
			for (Session session : toClose)
			{
				log.warning("Closing a session because the address was removed! - session="+session+", removed address="+address);
				try
				{
					session.close();
				}
				catch (Throwable e)
				{
					String msg = "Unexpected exception closing session due to address removed! session="+session+", "+e;
					log.log(Level.WARNING, msg, new DebugException(msg,e));
				}
			}
		}
	}
	
	@Override
	public String toString()
	{
		return "SessionManager[ size="+size()+" ]";
	}

    /**
     * Each doWork call checks sessions and then waits 5 minutes; handleException returns true,
     * which is marked as keep going.
     */
    private class SessionManagerWorker extends AWorker
    {
        public SessionManagerWorker()
        {
            super("SMW-"+messageProvider.hashCode());
        }

        @Override
        protected void doWork() throws Exception
        {
            checkSessions();
            delay(300000L);
        }

        private void delay(long ms)
        {
            synchronized(this)
            {
                try
                {
                    // A timed wait on this object. An interrupt ends it early and is swallowed
                    // rather than propagated.
                    wait(ms);
                }
                catch (InterruptedException doNothing)
                {
                    Thread.interrupted();
                }
            }
        }
        
        @Override
        protected boolean handleException(Throwable e)
        {
            log.log(Level.WARNING, "Exception in SessionManagerWorker! "+e, e);
            
            return true; // keep going
        }
    }
}

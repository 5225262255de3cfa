/*
 * Runs a fixed pool of worker threads that take MessageQueuePacket items from this queue and hand
 * each message to its session, and registers a watchdog with SystemWatcher. start must be called
 * once before use: it fills the workers array and only then adds the check. While handling, each
 * worker publishes its flag, start time, current message and session. Every 15 minutes the check
 * reads these fields, interrupts any worker stuck on one message for an hour and closes that
 * worker's session.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A queue of message packets handled by worker threads.
 */
class MessageQueue extends Queue<MessageQueuePacket>
{
    private static final Logger log = Logger.getLogger(MessageQueue.class.getName());
    
    private final String name;
    private final int numWorkers;
    /**
     * Null until start runs, and the system check iterates it, so the check is registered only
     * after the array is filled.
     */
    private MessageWorker[] workers;
    
    MessageQueue(String name, int numWorkers)
    {
        this.name = name;
        this.numWorkers = numWorkers;
    }
    
    void start()
    {
        workers = new MessageWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++)
        {
        	// create the message worker
            MessageWorker worker = new MessageWorker("MQ-"+name+"-"+i, this);
            // keep track of it
            workers[i] = worker;
            // and start-er-up
            worker.start();
        }
        
    	// add a system check so we can make sure the message queues are ok
    	SystemWatcher.addSystemCheck(new MessageQueueSystemCheck(this));
    }

    /**
     * Handles one packet at a time on its own thread and exposes its progress through
     * package-visible fields, so MessageQueueSystemCheck can detect stalls.
     */
    private static class MessageWorker extends QueueWorker<MessageQueuePacket>
    {
        /**
         * True only while handle is running; it is cleared in finally, so a thrown error never
         * leaves it set.
         */
        boolean handling;
        long handlingStartTime;
        private Session session;
        private IMessage message;
        
        public MessageWorker(String threadName, MessageQueue queue)
		{
			super(threadName, queue);
		}

		@Override
        protected void handle(MessageQueuePacket packet)
        {
        	handling = true;
            Session s = null;
            try
            {
                int numMessages = packet.messages.size();
                for (int i = 0; i < numMessages; i++)
                {
                    // read message
                    message = packet.messages.get(i);
                    // get session from message
                    s = message.getSession();
                    if (s == null)
                    {
                        log.warning("MessageWorker.handle(): No session for message "+message+", "+this);
                    }
                    else
                    {
                        // A closed session stops the whole packet: the remaining messages are
                        // dropped, yet messagesHandled is still called below.
                        if (s.isClosed())
                        {
                            log.info("MessageWorker.handle(): Session is closed! message "+message+", "+s+", "+this);
                            // make sure we're not processing messages if the session has closed - it's closed 
                            break;
                        }
                        long now = System.currentTimeMillis();
                        // Reset for each message, so stall timing measures the current message,
                        // not the whole packet.
                        handlingStartTime = now;
                        session = s;
                        packet.connection.setLastReadTime(now);
                        s.receiveMessage(message);
                        
                        // throw in some log messages if we're taking an ungodly long amount of time to handle a message
                        if (log.isLoggable(Level.INFO))
                        {
                        	long duration = System.currentTimeMillis() - handlingStartTime;
                        	if (duration > 1000)
        	            	{
                        		if (log.isLoggable(Level.FINEST))
                				{
        	            			log.finest("MW:: Message handling took > 1 second - duration(ms)="+duration+", message="+message+", "+this);
                				}
                        		else if (duration > 10000L)
	                        	{
	        	            		if (log.isLoggable(Level.FINER))
	        	    				{
	        	                        log.finer("MW:: Message handling took > 10 seconds - duration(ms)="+duration+", message="+message+", "+this);
	        	    				}
	            	            	else if (duration > 30000L)
	            	            	{
	            	            		log.info("MW:: Message handling took > 30 seconds - duration(ms)="+duration+", message="+message+", "+this);
	            	            	}
	        	            	}
        	            	}
                        }
                    }
                }
                packet.connection.messagesHandled();
            }
            catch (Throwable e)
            {
                // Any Throwable ends the packet, skips messagesHandled and closes s, the session
                // most recently taken from a message; if that message had no session, nothing is
                // closed.
                String msg = "Caught exception handling message(s)!  Closing session="+s+", "+this;
                log.log(Level.SEVERE, msg, new DebugException(msg,e));
                if (s != null)
                {
                    try
                    {
                        s.close();
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
            finally
			{
            	handling = false;
            	// Only message is cleared; session keeps pointing at the last one until the next
            	// message replaces it.
            	message = null;
			}
        }
		
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("MessageWorker[");
			buffer.append(super.getName());
			buffer.append(", handling = ").append(handling);
			buffer.append(", handlingStartTime = ").append(handlingStartTime);
			buffer.append("]");
			return buffer.toString();
		}
    }
    
    
	/**
	 * Watchdog run by SystemWatcher with a 900000 ms (15 minute) delay. performCheck returns false
	 * once the queue is closed and true otherwise.
	 */
	private static class MessageQueueSystemCheck implements ISystemCheck
	{
		// we wake up every 15 minutes to check on things 
		private static final long DELAY = 900000L;
		
		private final MessageQueue mq;
		/**
		 * Set at construction and refreshed in finally after every run, whatever its outcome, so
		 * wasAsleep always compares against the previous run.
		 */
		private long lastCheckTimestamp = System.currentTimeMillis();

		public MessageQueueSystemCheck(MessageQueue mq)
		{
			this.mq = mq;
		}
		
		public long getDelay()
		{
			long delay = DELAY;
			
			return delay;
		}

		public boolean performCheck()
		{
			try
			{
				if (mq.isClosed())
				{
					// don't check if we're closed
					return false;
				}
				
				// loop and check workers
				for (MessageWorker worker : mq.workers)
				{
					// A gap of more than 30 minutes, twice the normal delay, counts as asleep, and
					// no worker is judged this round; finally then resets the timestamp, so the
					// next run judges normally.
					if (!wasAsleep())
					{
						if (worker.handling)
						{
							// A worker is stalled once one message has run for 3600000 ms (60
							// minutes). For example, a message started 61 minutes ago gives
							// 3660000 ms and triggers the interrupt and the session close.
							long now = System.currentTimeMillis();
							// check to see if it is handling a message that should have timed out but hasn't yet - maybe it's stuck?
							if (now - worker.handlingStartTime >= 3600000L)
							{
								// worker has been processing a message for a long time - maybe it's stuck?
								String msg = "MWSTS:: MessageWorker has stalled?! " +
										"Started handling >= 60 minutes ago." +
										" duration(ms)="+(now-worker.handlingStartTime)+
										" Interrupting and closing session!" +
										" - message="+worker.message+
										", session="+worker.session+
										", "+" worker="+worker;
								DebugException dex = new DebugException(msg+", THREADS: " + ThreadUtils.dumpThreads(true));
								log.log(Level.WARNING, msg, dex);
					        	
					        	// The interrupt comes before the close, and the close uses the
					        	// session the worker set for the stalled message.
					        	worker.interrupt();
					        	// if a worker is considered stalled, we'll close the session from here
								worker.session.close();
							}
							else
							{
								if (log.isLoggable(Level.FINE))
								{
									log.fine("MWSTS:: MessageWorker is handling - "+worker);
								}
							}
						}
					}
				}
				
				// keep going
				return true;
			}
			finally
			{
				lastCheckTimestamp = System.currentTimeMillis();
			}
		}

		private boolean wasAsleep()
		{
			// we were asleep if the last check was more than 30 minutes ago
			long now = System.currentTimeMillis();
			// Example: a previous check 40 minutes ago gives 2400000 ms, which is over 1800000, so
			// this returns true.
			return now - lastCheckTimestamp > 1800000L;
		}
		
	}
}

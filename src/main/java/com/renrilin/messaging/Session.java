/*
 * Holds one messaging conversation with a peer: outgoing messages are stamped with the session and
 * handed to its IMessageSender, and incoming messages are routed to receivers registered per
 * message class. A request is tracked by storing a MessageContext in the session's key/value
 * container under its request id before it is sent, so the context can later be fetched with
 * getMessageContext. Read, write and activity times come from the sender rather than being kept
 * here. close notifies the owning IMessageProvider and closes the sender, and a MessagingClosed
 * failure during a send triggers that same close.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a session that is dispatching and receiving messages.
 * 
 * Outgoing messages are passed to the session's message sender; incoming messages
 * are dispatched to the receiver registered for their type.
 */
public class Session
{
    private static final Logger log = Logger.getLogger(Session.class.getName());

    /**
     * A context is a relationship between a request and its callback.
     * 
     * If the object is an IMessageReceiver then the messageReceiver is set to that
     * value.  If the object is IMessageReceiverProxyTarget then the
     * messageReceiverProxyTarget is.
     */
    public class MessageContext 
    {
    	private final IRequestMessage request;
        private final IMessageReceiver messageReceiver;
        private final Object messageReceiverProxyTarget;
        private final Object context;

        /**
         * Sorts the single context object by type: an IMessageReceiver wins even if it is also an
         * IMessageReceiverProxyTarget, any other object fills neither slot, and the context field
         * always keeps the original.
         */
        public MessageContext(IRequestMessage request, Object context) 
        {
        	this.request = request;
            if (context instanceof IMessageReceiver) 
            {
                this.messageReceiver = (IMessageReceiver) context;
                this.messageReceiverProxyTarget = null;
            } 
            else if (context instanceof IMessageReceiverProxyTarget) 
            {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = context;
            } 
            else 
            {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = null;
            }
            this.context = context;
        }

        /**
         * Here the receiver is classified apart from the context; anything that is not an
         * IMessageReceiver, null included, becomes the proxy target.
         */
        public MessageContext(IRequestMessage request, Object receiver, Object context)
        {
        	this.request = request;
            if (receiver instanceof IMessageReceiver)
            {
                this.messageReceiver = (IMessageReceiver) receiver;
                this.messageReceiverProxyTarget = null;
            }
            else
            {
                this.messageReceiver = null;
                this.messageReceiverProxyTarget = receiver;
            }
            this.context = context;
        }

        public IRequestMessage getRequest()
        {
        	return this.request;
        }
        
        public IMessageReceiver getMessageReceiver() 
        {
            return this.messageReceiver;
        }

        public Object getContext() 
        {
            return this.context;
        }

        public Object getMessageReceiverProxyTarget() 
        {
            return this.messageReceiverProxyTarget;
        }
    }


    private boolean isLocal = false;
    private final long sessionId;
	private final long startedTime;
    /**
     * Receiver registrations, kept in the order built by setMessageReceiver and searched backwards
     * by findReceiver.
     */
    private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();
    /**
     * Shared key/value store: request contexts live here under Long request ids next to any other
     * keys callers put, so those keys must not collide.
     */
    private final Map<Object, Object> container = new HashMap<Object, Object>();
    private IMessageFactory messageFactory;
    private ISessionListener listener;
    private final IMessageSender sender;
    private IMessageProvider messageProvider;
    private Location localLocation;
    private Location remoteLocation;
    
    /**
     * Set before any close work, so close runs its body at most once.
     */
    private boolean closed;
    private Exception startException;
	private boolean direct;
	private boolean receivingMessage;

    public Session(long sessionId, IMessageSender sender)
    {
    	this.sessionId = sessionId;
        this.sender = sender;
        // The start time is taken at construction, not at the first send or receive.
        this.startedTime = Time.getNowInMillis();
    }

    public Session(long sessionId, IMessageSender sender, ISessionListener listener)
    {
        this(sessionId, sender);
        this.listener = listener;
    }

    public long getStartedTime()
    {
		return this.startedTime;
	}

	public IMessageFactory getMessageFactory()
    {
		return this.messageFactory;
	}

	public void setMessageFactory(IMessageFactory messageFactory)
    {
		this.messageFactory = messageFactory;
	}

    public IMessageProvider getMessageProvider()
    {
		return this.messageProvider;
	}

	public void setMessageProvider(IMessageProvider messageProvider)
    {
		this.messageProvider = messageProvider;
	}

    public void setLocal(boolean isLocal)
    {
        this.isLocal = isLocal;
    }

    public boolean isLocal() 
    {
        return this.isLocal;
    }

    public ISessionListener getSessionListener() 
    {
        return this.listener;
    }
    
    public IMessageSender getMessageSender() 
    {
        return this.sender;
    }

    /**
     * Registers a receiver for messages assignable to the given type.  A receiver
     * already registered for exactly the same type is replaced.
     * 
     * @param receiver
     * @param messageType must be an IMessage type, otherwise a ClassCastException is thrown.
     */
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) 
    {
        if (IMessage.class.isAssignableFrom(messageType)) 
        {
            // Inserts the new pair before the first registered type that is the same as, or a
            // subtype of, messageType, so supertypes sit before their subtypes and findReceiver,
            // scanning from the end, meets the more specific type first. Example: registering
            // PingMessage then IMessage finds PingMessage at index 0 and inserts IMessage there,
            // giving [IMessage, PingMessage]; registering in the other order appends PingMessage
            // and gives the same list.
            Class<?> foundType = null;
            int size = this.messageTypes.size();
            int i = 0;
            for (; i < size; i++) 
            {
                Pair pair = this.messageTypes.get(i);
                if (messageType.isAssignableFrom(pair.type)) 
                {
                    foundType = pair.type;
                    break;
                }
            }
            Pair newPair = new Pair(messageType, receiver);
            // Replacement happens only for the identical class; a found subtype keeps its entry
            // and the new pair goes in front of it.
            if (foundType != null && foundType.equals(messageType)) 
            {
                this.messageTypes.set(i, newPair);
            } 
            else 
            {
                this.messageTypes.add(i, newPair);
            }
        } 
        else 
        {
            throw new ClassCastException("Attempt to receiver for a non-message type: " + messageType);
        }
    }

    public long getSessionId() 
    {
        return this.sessionId;
    }
    
    public long getLastActivityTime()
    {
        // Activity is the later of the sender's last read and last write times.
        return Math.max(this.getLastReadTime(), this.getLastWriteTime());
    }
    
    public final long getLastReadTime() 
    {
        return this.sender.getLastReadTime();
    }
    
    public final long getLastWriteTime() 
    {
        return this.sender.getLastWriteTime();
    }
    
    public boolean isReceivingMessage() 
    {
		return this.receivingMessage;
	}

	public void receiveMessage(IMessage message) 
    {
    	try 
    	{
    		// True only while a receiver runs; the finally block clears it even if the receiver
    		// throws.
    		this.receivingMessage = true;
	        IMessageReceiver receiver = this.findReceiver(message);
	        if (receiver != null) 
	        {
	        	receiver.receiveMessage(message);
	        } 
	        else 
	        {
	        	// A message with no matching registration is logged and dropped; nothing is thrown
	        	// to the caller.
	        	log.warning("**** No receiver assigned for message type " + message.getClass() + ", "+this);
	        }
    	}
    	finally 
    	{
    		this.receivingMessage = false;
    	}
    }

    /**
     * Sends the message on this session.  Closes the session if the sender is closed;
     * a discarded message is only logged.
     * 
     * @param message
     */
    public final void sendMessage(IMessage message) throws MessagingClosed, MessageException 
    {
    	try 
    	{
            // Binds the message to this session before the sender sees it.
            message.setSession(this);
            this.sender.sendMessage(message);
        } 
        catch (MessagingClosed e) 
        {
            // A closed sender closes the whole session, which also notifies the provider, and the
            // exception is still rethrown to the caller.
            log.fine("MessageSender is closed.  Closing session=" + this);
            this.close();
            throw e;
        } catch (MessageDiscardedException e) {
            // A discarded message is swallowed after logging, so the caller cannot tell that it
            // was not sent.
            log.warning("MESSAGE DISCARDED: " + message.getClass() + ": "+this);
        }
    }

    public void sendRequest(IRequestMessage message) throws MessageException
    {
        // Stores a context with no receiver, no proxy target and no context object.
        this.sendRequest(message, null);
    }
    
    public void sendRequest(IRequestMessage message, Object context) throws MessagingClosed, MessageException
    {
        // The context is stored before sending, so a response that arrives quickly can already
        // look it up; entries stay in the container until a caller removes them with remove.
        MessageContext ctx = new MessageContext(message, context);
        // Boxed as Long to match the key that getMessageContext builds; an existing context with
        // the same request id is overwritten.
        this.put(new Long(message.getRequestId()), ctx);
        this.sendMessage(message);
    }
    
    public void sendRequest(IRequestMessage message, Object receiver, Object context) throws MessagingClosed, MessageException
    {
        MessageContext ctx = new MessageContext(message, receiver, context);
        this.put(new Long(message.getRequestId()), ctx);
        this.sendMessage(message);
    }

    /**
     * Closes the session once: notifies the message provider and closes the sender.
     */
    public void close() 
    {
        if (!this.closed)
        {
            // Marked closed first, so a provider that calls back into close during closeSession
            // finds the session already closed.
            this.closed = true;
            if (this.messageProvider != null)
            {
                this.messageProvider.closeSession(this);
            }
            else
            {
                log.warning("Unable to close session, no message provider reference!");
            }
            if (this.sender != null)
            {
                // The sender is closed even when no provider is set.
                this.sender.close();
            }
        }
    }

    public void put(Object key, Object value) 
    {
        this.container.put(key, value);
    }

    public void putAll(Map<Object, Object> map) 
    {
        this.container.putAll(map);
    }

    public Object get(Object key) 
    {
        return this.container.get(key);
    }

    public MessageContext getMessageContext(long requestId) 
    {
        // Casts whatever is stored under the id: an unknown id returns null, and a value that is
        // not a MessageContext raises ClassCastException.
        return (MessageContext) this.get(new Long(requestId));
    }

    public boolean containsKey(Object key) 
    {
        return this.container.containsKey(key);
    }

    public Object remove(Object key) 
    {
        return this.container.remove(key);
    }

    private IMessageReceiver findReceiver(IMessage message) 
    {
        Class<?> type = message.getClass();
        IMessageReceiver receiver = null;
        int size = this.messageTypes.size();

        // Searches from the end of the list; the first assignable type found wins.
        for(int i = size-1; i >= 0; i-- ) 
        {
        	Pair pair = this.messageTypes.get(i);
            if (pair.type.isAssignableFrom(type)) 
            {
                return pair.receiver;
            }
        }
        // Reached only when no registration matches, so it returns null.
        return receiver;
    }

    /**
     * One registration: a message class and the receiver that handles it and its subtypes.
     */
    private class Pair 
    {
        Class<?> type;
        IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) 
        {
            this.type = type;
            this.receiver = receiver;
        }
    }

	public Location getLocalLocation()
	{
		return this.localLocation;
	}

	public void setLocalLocation(Location location)
	{
		this.localLocation = location;
	}

	public ILocation getRemoteLocation()
	{
		return this.remoteLocation;
	}

	public void setRemoteLocation(Location remoteLocation)
	{
		this.remoteLocation = remoteLocation;
	}

	public boolean isClosed()
	{
		return this.closed;
	}

	/**
	 * The start exception is read and written under the session lock, unlike the other fields.
	 */
	public synchronized Exception getStartException()
    {
		return this.startException;
	}

	public synchronized void setStartException(Exception startException)
    {
		this.startException = startException;
	}
	
	public boolean isSiteLocal() 
	{
		boolean lan = false;
		if (this.remoteLocation != null) 
		{
	        try 
	        {
	        	// Only the remote side is tested: site-local (10/8, 172.16/12, 192.168/16),
	        	// link-local (169.254/16) and loopback addresses count as LAN, and no remote
	        	// location gives false.
	        	byte[] addr = Inet4Address.getAddress(this.remoteLocation.getAddress());
	        	InetAddress ia = InetAddress.getByAddress(addr);
	            lan = ia.isSiteLocalAddress() 
	            	|| ia.isLinkLocalAddress() 
	            	|| ia.isLoopbackAddress();
	        } 
	        catch (IOException e) 
	        {
	            // A failed conversion, such as getByAddress rejecting a byte array of the wrong
	            // length, is logged and treated as not local.
	            log.warning("Exception calling isSiteLocal()! " + this + ", " + e);
	        }
		}
        return lan;
	}

	public boolean isDirect() 
	{
		return this.direct;
	}

	public void setDirect(boolean direct) 
	{
		this.direct = direct;
	}

    @Override
    public String toString()
    {
    	StringBuilder b = new StringBuilder("Session[");
    	b.append(this.sessionId);
    	b.append(", lat=").append(Time.getTimeString(this.getLastActivityTime()));
    	b.append(", lrt=").append(Time.getTimeString(this.getLastReadTime()));
    	b.append(", lwt=").append(Time.getTimeString(this.getLastWriteTime()));
    	b.append(", closed=").append(this.closed);
    	b.append(", isLocal=").append(this.isLocal);
    	b.append(", receiving=").append(this.receivingMessage);
    	// Direct sessions print DIRECT instead of their local and remote locations.
    	if (this.direct) 
    	{
    		b.append(", DIRECT");
    	} 
    	else 
    	{
    		b.append(", local=").append(this.localLocation);
    		b.append(", remote=").append(this.remoteLocation);
    	}
    	b.append("]");
        return b.toString();
    }
}

/*
 * Turns one session's messages into length-prefixed frames on its socket, and turns received
 * frames back into messages. sendMessage finds or announces the class's type id through typeIdFor,
 * then picks the payload: encrypted, taken straight from shared memory, or from toBytes. frame
 * then builds the header and payload buffers that write queues. On the receiving side, read parses
 * whole frames out of readBuffer, decode maps each type id back to a class through inboundTypes,
 * and queue passes the messages as one packet to the provider. messagesHandled, called from a
 * worker, releases the next packet and resumes reading, so at most one packet per connection sits
 * in the provider's queue.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The socket connection of one Session of a MessageProvider, and the session's message sender.
 * 
 * Each message travels as a frame: payload length (int), type id (short), flags (byte), then the
 * payload (IMessage.toBytes(), encrypted for an ISecureMessage when the provider is secured). Type
 * ids are given per connection and direction: the first message of a class is preceded by a
 * ClassMessage (type id 0) that names the class for its id.
 * 
 * Received messages go to the provider's message queue one packet at a time, so a session's
 * messages are handled in order; while a packet is being handled, further messages gather in the
 * next packet, and reading pauses once these hold more than the inbound buffer size.
 */
public class MessageConnection extends Connection implements IMessageSender
{
    private static final Logger log = Logger.getLogger(MessageConnection.class.getName());

    /**
     * Seven bytes: a 4-byte payload length, a 2-byte type id and a 1-byte flags field. A 10-byte
     * payload therefore makes a 17-byte frame.
     */
    static final int HEADER_SIZE = 4 + 2 + 1;
    /**
     * Id 0 is reserved for class announcements, which is why nextTypeId starts at 1.
     */
    private static final short CLASS_MESSAGE_ID = 0;
    private static final byte FLAG_ENCRYPTED = 1;
    /**
     * Starting read buffer size. A frame larger than this makes ensureReadCapacity grow the buffer
     * for that frame only.
     */
    private static final int READ_BUFFER_SIZE = 64 * 1024;
    /** Larger frames are taken as a broken stream. */
    private static final int MAX_FRAME_SIZE = 256 * 1024 * 1024;

    private MessageProvider provider;
    private Session session;

    /**
     * Guarded by its own monitor together with nextTypeId. Ids belong to this connection and are
     * never reused for another class.
     */
    private final Map<Class<?>, Short> outboundTypes = new HashMap<Class<?>, Short>();
    private short nextTypeId = 1;
    /**
     * Filled from the peer's ClassMessages. A null value marks an announced class that could not
     * be used, so its frames are read and dropped instead of failing the stream.
     */
    private final Map<Short, Class<?>> inboundTypes = new HashMap<Short, Class<?>>();

    /**
     * Kept in write mode between reads, holding the start of any frame that has not fully arrived.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    private final Object packetLock = new Object();
    /**
     * The fields below are guarded by packetLock. packetInQueue is true from the moment a packet
     * goes to the provider until messagesHandled. pendingPacket gathers everything read meanwhile,
     * and pendingBytes counts its frame bytes against inboundBufferSize.
     */
    private boolean packetInQueue;
    private MessageQueuePacket pendingPacket;
    private int pendingBytes;
    private int inboundBufferSize;
    private boolean readPaused;

    /** Set once the provider has told the session's listener that the session ended. */
    private boolean ended;

    /**
     * Made by the Factory; the provider sets it up once the socket is connected.
     */
    public MessageConnection()
    {
        super();
    }

    /**
     * Called by the provider before setSession and before the session is announced. A non-positive
     * outbound size leaves the Connection's own send buffer size unchanged.
     */
    final void init(MessageProvider provider, int inboundBufferSize, int outboundBufferSize)
    {
        this.provider = provider;
        this.inboundBufferSize = inboundBufferSize;
        if (outboundBufferSize > 0)
        {
            setOutboundMessageBufferSize(outboundBufferSize);
        }
    }

    public final Session getSession()
    {
        return this.session;
    }

    final void setSession(Session session)
    {
        this.session = session;
    }

    /**
     * True the first time only.
     */
    final synchronized boolean markEnded()
    {
        if (this.ended)
        {
            return false;
        }
        this.ended = true;
        return true;
    }

    // /////////////////////////////
    // Sending
    // /////////////////////////////

    public void sendMessage(IMessage message) throws MessagingClosed, MessageException
    {
        // A state of 0 is treated as closed, and a null provider means init has not run yet. Both
        // cases fail before anything is written.
        if (getState() == 0 || this.provider == null)
        {
            throw new MessagingClosed("Connection is closed - " + this);
        }
        try
        {
            // The type id is resolved first because typeIdFor may itself write the ClassMessage,
            // which must reach the peer before this frame.
            short typeId = typeIdFor(message.getClass());

            byte flags = 0;
            ByteBuffer payload = null;
            SharedMemoryBuffer shared = null;
            ISecurityProvider security = this.provider.getSecurityProvider();
            // Encryption applies only when the provider has a security provider and the message is
            // an ISecureMessage. Such a message never takes the shared-memory path.
            if (security != null && message instanceof ISecureMessage)
            {
                try
                {
                    payload = wrap(security.encrypt(message));
                }
                catch (Exception e)
                {
                    throw new MessageException("Unable to encrypt " + message + ", " + e, e);
                }
                flags = FLAG_ENCRYPTED;
            }
            else if (message instanceof ISharedMemoryMessage)
            {
                shared = getSharedMemoryBuffer((ISharedMemoryMessage) message);
                if (shared != null)
                {
                    // written straight from shared memory, which is freed once sent
                    payload = shared.getBuffer().duplicate();
                    // duplicate shares the shared buffer's bytes but has its own position and
                    // limit, so sending does not move the shared buffer's markers. The payload
                    // runs from the original position to the limit.
                    payload.position(shared.getOriginalPosition());
                }
            }
            // Reached when there is no security, when the message is not a shared-memory message,
            // or when its shared buffer turned out to be null.
            if (payload == null)
            {
                payload = wrap(message.toBytes());
            }

            DataBufferList list = frame(typeId, flags, payload, shared, message instanceof IPriorityMessage);
            // The message is dropped only when all three hold: it is discardable, the provider
            // discards messages, and the queue has no room for this frame. Every other message
            // goes on to write.
            if (message instanceof IDiscardableMessage && this.provider.isDiscardMessages() && isFull(list))
            {
                // The frame will not be written, so the shared memory is freed here. When the
                // payload is empty, frame has already freed it, and the hasRemaining check keeps
                // it from being freed twice.
                if (shared != null && payload.hasRemaining())
                {
                    shared.free();
                }
                throw new MessageDiscardedException("Send queue is full - " + message);
            }
            write(list);
        }
        catch (DisconnectedException e)
        {
            // A dropped socket is reported to the caller as MessagingClosed, not as a failed send.
            throw new MessagingClosed("Connection is closed - " + this, e);
        }
        catch (MessageException e)
        {
            // MessageException is passed through unchanged, including the encryption failure built
            // above.
            throw e;
        }
        catch (IOException e)
        {
            throw new MessageException("Unable to send " + message + ", " + e, e);
        }
    }

    /**
     * The message's type id on this connection. A class sent for the first time gets the next id,
     * and its ClassMessage is queued as a priority message, so it goes out ahead of every message
     * that uses the id.
     */
    private short typeIdFor(Class<?> type) throws IOException
    {
        // The lock is held through the announcement, so two threads sending a new class cannot
        // both announce it. No thread can get an id before its ClassMessage is queued.
        synchronized (this.outboundTypes)
        {
            Short id = this.outboundTypes.get(type);
            if (id == null)
            {
                // Example: the first send of class A gets id 1, writes ClassMessage(1, A) and
                // returns 1. Later sends of A find 1 in the map and write no announcement.
                id = Short.valueOf(this.nextTypeId++);
                ClassMessage cm = new ClassMessage(id.shortValue(), type);
                // If this write throws, the class is not put in the map, so the next send of that
                // class tries the announcement again.
                write(frame(CLASS_MESSAGE_ID, (byte) 0, wrap(cm.toBytes()), null, true));
                this.outboundTypes.put(type, id);
            }
            return id.shortValue();
        }
    }

    private static DataBufferList frame(short typeId, byte flags, ByteBuffer payload, SharedMemoryBuffer shared,
        boolean priority)
    {
        int length = payload.remaining();
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        header.putInt(length);
        header.putShort(typeId);
        header.put(flags);
        // flip makes the header readable from byte 0 to byte 7. Example: type id 3 with a 5-byte
        // payload gives the bytes 00 00 00 05, then 00 03, then 00.
        header.flip();
        DataBuffer[] buffers;
        if (length > 0)
        {
            buffers = new DataBuffer[] { new DataBuffer(header), new DataBuffer(payload, shared) };
        }
        else
        {
            buffers = new DataBuffer[] { new DataBuffer(header) };
            if (shared != null)
            {
                shared.free();
            }
        }
        return new DataBufferList(buffers, priority);
    }

    private static ByteBuffer wrap(byte[] bytes)
    {
        // Null bytes become an empty payload rather than a NullPointerException.
        return ByteBuffer.wrap(bytes != null ? bytes : new byte[0]);
    }

    /**
     * Null when the message's data is not in shared memory.
     */
    private static SharedMemoryBuffer getSharedMemoryBuffer(ISharedMemoryMessage message)
    {
        try
        {
            return message.getSharedMemoryBuffer();
        }
        catch (ClassCastException e)
        {
            return null;
        }
    }

    // /////////////////////////////
    // Receiving
    // /////////////////////////////

    /**
     * Called by the Factory's read listener when the socket has data.
     */
    public int read() throws IOException
    {
        Context context = getContext();
        SocketChannel channel = context != null ? context.getChannel() : null;
        if (channel == null)
        {
            throw new DisconnectedException("No channel - " + this);
        }
        // New bytes are appended after any leftover part of a frame, because readBuffer stays in
        // write mode between calls.
        int numRead = channel.read(this.readBuffer);
        if (numRead < 0)
        {
            throw new EOFException("End of stream - " + this);
        }

        MessageQueuePacket packet = null;
        int packetBytes = 0;
        // flip switches the buffer to read mode, so parsing starts at the oldest unparsed byte.
        this.readBuffer.flip();
        while (this.readBuffer.remaining() >= HEADER_SIZE)
        {
            int start = this.readBuffer.position();
            // The absolute getInt reads the length without moving the position. A frame that is
            // not complete therefore leaves the position at its start, ready for compact.
            int length = this.readBuffer.getInt(start);
            // The length is checked before any space is allocated for it, so a corrupt header
            // cannot make this code allocate more than MAX_FRAME_SIZE bytes.
            if (length < 0 || length > MAX_FRAME_SIZE)
            {
                throw new IOException("Invalid frame length " + length + " - " + this);
            }
            // Example: 20 bytes remain and the header says 30, so 37 bytes are needed; the loop
            // stops and the 20 bytes are kept for the next read.
            if (this.readBuffer.remaining() < HEADER_SIZE + length)
            {
                break;
            }
            this.readBuffer.position(start + 4);
            short typeId = this.readBuffer.getShort();
            byte flags = this.readBuffer.get();
            byte[] payload = new byte[length];
            this.readBuffer.get(payload);

            // decode returns null for ClassMessage frames and for skipped types. Those frames add
            // nothing to the packet and are not counted in packetBytes.
            IMessage message = decode(typeId, flags, payload);
            if (message != null)
            {
                if (packet == null)
                {
                    packet = new MessageQueuePacket(this);
                }
                packet.messages.add(message);
                packetBytes += HEADER_SIZE + length;
            }
        }
        // compact moves the unparsed bytes to the front and returns the buffer to write mode, with
        // the position equal to the number of leftover bytes.
        this.readBuffer.compact();
        ensureReadCapacity();

        // All messages parsed in one read go out as a single packet. Nothing is queued when the
        // read finished no frame that produced a message.
        if (packet != null)
        {
            queue(packet, packetBytes);
        }
        return numRead;
    }

    /**
     * Makes room for a frame larger than the read buffer.
     */
    private void ensureReadCapacity()
    {
        ByteBuffer b = this.readBuffer;
        // After compact, the leftover frame starts at offset 0, so its length can be read there
        // once a full header is present. read has already checked that length, so needed is at
        // most MAX_FRAME_SIZE plus 7.
        if (b.position() >= HEADER_SIZE)
        {
            int needed = HEADER_SIZE + b.getInt(0);
            if (needed > b.capacity())
            {
                // Example: 100 leftover bytes of a frame whose length is 100000 need 100007 bytes,
                // more than 65536. A buffer of 100007 is made and the 100 bytes are copied into
                // it, keeping their position.
                ByteBuffer larger = ByteBuffer.allocate(needed);
                b.flip();
                larger.put(b);
                this.readBuffer = larger;
            }
        }
        else if (b.position() == 0 && b.capacity() > READ_BUFFER_SIZE)
        {
            // the large frame is done, go back to the normal size
            this.readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        }
    }

    private IMessage decode(short typeId, byte flags, byte[] payload) throws IOException
    {
        // A ClassMessage frame only records which class an id stands for; it yields no message. A
        // later announcement of the same id replaces the earlier class.
        if (typeId == CLASS_MESSAGE_ID)
        {
            ClassMessage cm = new ClassMessage();
            cm.fromBytes(payload);
            Class<?> type = cm.getType();
            if (type == null || !IMessage.class.isAssignableFrom(type))
            {
                log.warning("Unknown message type, its messages are skipped - " + new String(payload) + ", " + this.session);
                type = null;
            }
            synchronized (this.inboundTypes)
            {
                this.inboundTypes.put(Short.valueOf((short) cm.getTypeId()), type);
            }
            return null;
        }

        Class<?> type;
        synchronized (this.inboundTypes)
        {
            Short key = Short.valueOf(typeId);
            // An id the peer never announced means the stream is out of step with its
            // announcements, so reading fails instead of guessing a class.
            if (!this.inboundTypes.containsKey(key))
            {
                throw new IOException("Message type id " + typeId + " was never announced - " + this);
            }
            type = this.inboundTypes.get(key);
        }
        if (type == null)
        {
            return null;
        }

        Session s = this.session;
        try
        {
            IMessage message = s.getMessageFactory().newMessage(type);
            // The session is set before fromBytes runs, so decoding can already use it.
            message.setSession(s);
            byte[] bytes = payload;
            // An encrypted frame is accepted only when security is on here too, and it is
            // decrypted for this session.
            if ((flags & FLAG_ENCRYPTED) != 0)
            {
                ISecurityProvider security = this.provider.getSecurityProvider();
                if (security == null)
                {
                    throw new IOException("Received an encrypted message but security is off - " + type.getName());
                }
                bytes = security.decrypt(s, payload);
            }
            else if (this.provider.getSecurityProvider() != null && message instanceof ISecureMessage)
            {
                throw new IOException("Received an unencrypted secure message - " + type.getName());
            }
            message.fromBytes(bytes);
            return message;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String msg = "Unable to read message " + type.getName() + ", closing - " + e + ", " + s;
            log.log(Level.WARNING, msg, e);
            throw new IOException(msg, e);
        }
    }

    /**
     * Hands the packet to the message queue, or keeps it until the packet in the queue is handled.
     */
    private void queue(MessageQueuePacket packet, int numBytes)
    {
        synchronized (this.packetLock)
        {
            // If no packet of this connection is waiting, the new one goes straight to the
            // provider. Its bytes are not counted in pendingBytes.
            if (!this.packetInQueue)
            {
                this.packetInQueue = true;
                this.provider.queue(packet);
                return;
            }
            if (this.pendingPacket == null)
            {
                this.pendingPacket = packet;
            }
            else
            {
                // Merging keeps arrival order, so the worker still handles this session's messages
                // in sequence.
                this.pendingPacket.messages.addAll(packet.messages);
            }
            this.pendingBytes += numBytes;
            // Example: with the default 1310720-byte inbound size, reading stops once more than
            // that many frame bytes wait behind the queued packet. Messages already read are kept.
            if (this.pendingBytes > this.inboundBufferSize && !this.readPaused)
            {
                if (log.isLoggable(Level.FINER))
                {
                    log.finer("Inbound buffer full, pausing reads - pendingBytes=" + this.pendingBytes + ", " + this.session);
                }
                this.readPaused = true;
                getContext().removeReadInterest();
            }
        }
    }

    /**
     * Called by the message worker when the connection's packet is handled.
     */
    void messagesHandled()
    {
        synchronized (this.packetLock)
        {
            this.packetInQueue = false;
            if (this.pendingPacket != null)
            {
                // The pending packet is handed over at once and counts as the queued one, so
                // pendingBytes starts again from 0.
                MessageQueuePacket next = this.pendingPacket;
                this.pendingPacket = null;
                this.pendingBytes = 0;
                this.packetInQueue = true;
                this.provider.queue(next);
            }
            if (this.readPaused)
            {
                this.readPaused = false;
                Context context = getContext();
                // Reading resumes only while the connection still has a context and is not closed.
                if (context != null && getState() != 0)
                {
                    context.addReadInterest();
                }
            }
        }
    }

    // /////////////////////////////
    // Closing
    // /////////////////////////////

    /**
     * Closes the socket (when still open) and the send queue.
     */
    @Override
    public void close()
    {
        MessageProvider p = this.provider;
        if (p != null && getState() != 0)
        {
            // The factory is asked to close the socket only while the state shows it open.
            p.getFactory().close(this);
        }
        super.close();
        synchronized (this.packetLock)
        {
            // Messages still waiting for the worker are dropped once the connection is closed.
            this.pendingPacket = null;
            this.pendingBytes = 0;
        }
    }

    @Override
    public String toString()
    {
        Session s = this.session;
        return "MessageConnection[" + (s != null ? "sessionId=" + s.getSessionId() + ", " : "") + super.toString() + "]";
    }
}

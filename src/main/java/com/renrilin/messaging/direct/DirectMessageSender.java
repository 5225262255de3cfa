/*
 * Implements one direction of an in-process pipe: sendMessage appends to a bounded in-memory
 * queue, and a daemon receive thread started by setSession removes messages in order and hands
 * them to the target session. Both sides coordinate through one monitor object; senders wait while
 * the queue is over its byte limit, the receiver waits while it is empty, and each notifies after
 * changing the queue. close marks the pipe closed, drops queued messages and wakes all waiters so
 * the receive loop and blocked senders return. Byte counts go to IOCounter objects used for rate
 * reporting.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.net.IOCounter;
import com.renrilin.utils.Formatter;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues messages in memory and delivers them to the paired session on a daemon receive thread.
 */
public class DirectMessageSender implements IMessageSender
{
    private static final Logger log = Logger.getLogger(DirectMessageSender.class.getName());


    /**
     * Counts bytes written through this sender; reads are credited to the counter of the target
     * session's sender, see getReceiveIoCounter.
     */
    private final IOCounter ioCounter = new IOCounter();
    private Session session;
    private boolean closed;
    private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();
    /**
     * Byte limit for queued messages, 2,097,152 bytes; currentSize is the sum of message.length()
     * over the messages still queued.
     */
    private int maxSize = 2 * 1024 * 1024;
    private int currentSize;

    /**
     * The timestamp when the last message was read.
     */
    private long lastReadTime = System.currentTimeMillis();

    /**
     * The timestamp when the last message was sent.
     */
    private long lastWriteTime = System.currentTimeMillis();
    /**
     * Zero-length array used only as the lock and wait/notify target shared by senders, the
     * receive thread and close.
     */
    private final Object[] monitor = new Object[0];


    void setSession(Session session)
    {
        this.session = session;
        // The thread name carries the session id passed through Formatter.leftTrim with width 4,
        // so receive threads of different sessions can be told apart.
        String sid = Formatter.leftTrim("" + session.getSessionId(), 4);
        // The session must be set before the thread starts, since the receive loop delivers into
        // it; each call starts another receive thread on the same queue.
        new ReceiveWorker("DMRcvW-sId" + sid).start();
    }

    public void close()
    {
        // Reading and setting closed under the monitor means only the first close call goes on to
        // session.close().
        boolean alreadyClosed;
        synchronized (monitor)
        {
            alreadyClosed = closed;
            closed = true;
            messageList.clear();
            // Wake up receiver thread to terminate it.
            monitor.notifyAll();
        }
        if (!alreadyClosed)
        {
            // Called after leaving the monitor, so the session's close work does not run while
            // holding the lock that senders and the receive thread use.
            session.close();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renrilin.messaging.IMessageSender#sendMessage(com.renrilin.messaging.IMessage)
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException
    {
        sendMessage(message, true);
    }

    public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException
    {
        return sendMessage(message, false);
    }

    /**
     * Returns true once enqueued, and false when the pipe is closed or, without waiting, when the
     * queue is full. A message is always accepted into an empty queue even if it alone exceeds
     * maxSize: a 3,000,000-byte message with nothing queued goes straight in, leaving currentSize
     * above the limit so later sends wait until the receiver drains it.
     */
    private boolean sendMessage(IMessage message, boolean waitIfFull) throws MessagingClosed, MessageException
    {
        synchronized (monitor)
        {
            int len = message.length();
            // Loop until a closed pipe is detected, or the message has been added to the
            // end of the linked list. If the linked list is 'full', we block until buffer is free.
            while (!closed)
            {
                if (messageList.isEmpty() || currentSize < maxSize)
                {
                    // Add the message to the message list (queue).
                    // Set time the message was written, for measuring the read perf in receiveMessages.
                    ioCounter.addWrite(len);
                    lastWriteTime = System.currentTimeMillis();
                    messageList.add(message);
                    currentSize += len;
                    // notify wakes one waiter, which may be the receive thread waiting on an empty
                    // queue or another blocked sender.
                    monitor.notify();
                    return true;
                }
                else
                {
                    // The buffer was full...wait for an empty buffer!
                    if (waitIfFull)
                    {
                        try
                        {
                            long startTime = System.currentTimeMillis();
                            // Woken after the receiver removes a message or by close; the loop
                            // then rechecks closed and free space.
                            monitor.wait();
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("DIRECT After waiting to enqueue. waited(ms)=" + (System.currentTimeMillis() - startTime));
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // Interruption is cleared and the loop retries until space frees up or
                            // the pipe closes.
                            Thread.interrupted();
                        }
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("DIRECT send...full but not waiting so return: message=" + message);
                        }

                        return false;
                    }
                }
            }
            // Reached only when the pipe was closed before or during the wait; the message is not
            // queued.
            return false;
        }
    }

    /**
     * Runs on the receive thread until close. Each pass takes the head of the queue under the
     * monitor, then delivers it after releasing the lock so senders can keep enqueuing while
     * session.receiveMessage runs.
     */
    private final void receiveMessages()
    {
        while (!closed)
        {
            // Always get the first message in the list;
            // removing it when synchronization is finished.
            IMessage message = null;
            synchronized (monitor)
            {
                message = messageList.size() > 0 ? messageList.removeFirst() : null;
                if (message != null)
                {
                    // A message was found, update stats and signal the sender to continue.
                    int len = message.length();
                    // Reads are credited to the IOCounter of the target session's sender, not to
                    // this sender's own counter.
                    IOCounter io = getReceiveIoCounter();
                    if (io != null)
                    {
                        io.addRead(len);
                    }

                    lastReadTime = System.currentTimeMillis();
                    // Subtracting the same length that was added on send keeps currentSize equal
                    // to the bytes still queued, back to 0 once the queue empties.
                    currentSize -= len;

                    // Signal the sender to continue, in case it was locked in a send.
                    monitor.notify();
                }
                else
                {
                    // The list was empty, wait...
                    long startTime = System.currentTimeMillis();
                    try
                    {
                        // Woken by a send, or by close so the outer loop sees closed and exits.
                        monitor.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Thread.interrupted();
                    }
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("DIRECT After waiting to dequeue. waited(ms)=" + (System.currentTimeMillis() - startTime));
                    }
                }
            }

            // If we actually got a message, handle it!
            if (message != null)
            {
                try
                {
                    session.receiveMessage(message);

                    // If it happens to be a shared memory buffer NOW its safe to free that buffer.
                    if (message instanceof ISharedMemoryMessage)
                    {
                        ISharedMemoryMessage smMessage = (ISharedMemoryMessage) message;
                        smMessage.getSharedMemoryBuffer().free();
                    }
                }
                catch (Throwable e)
                {
                    // Any failure during delivery is logged as a warning and the loop moves on to
                    // the next message, so the receive thread keeps running.
                    DebugException d = new DebugException("DIRECT Exception receiving message for session=" + session
                            + ", " + e, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
        } // end while(!closed)
    }

    /**
     * Returns null when no session is set or the session has no sender; receiveMessages then skips
     * the read count.
     */
    private IOCounter getReceiveIoCounter()
    {
        IOCounter io = null;
        if (session != null)
        {
            IMessageSender otherSender = session.getMessageSender();
            if (otherSender != null)
            {
                io = otherSender.getIoCounter();
            }
        }
        return io;
    }


    public long getLastReadTime()
    {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime)
    {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime()
    {
        return lastWriteTime;
    }

    public void setLastWriteTime(long lastWriteTime)
    {
        this.lastWriteTime = lastWriteTime;
    }

    public IOCounter getIoCounter()
    {
        return ioCounter;
    }

    public double getReadRateInBytesPerSec()
    {
        return ioCounter.getReadCounter().getRate();
    }

    public double getAverageReadRateInBytesPerSec()
    {
        return ioCounter.getReadCounter().getAverageRate();
    }

    public double getWriteRateInBytesPerSec()
    {
        return ioCounter.getWriteCounter().getRate();
    }

    public double getAverageWriteRateInBytesPerSec()
    {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    private class ReceiveWorker extends Thread
    {
        public ReceiveWorker(String threadName)
        {
            super(threadName);
            // Daemon, so a receive thread left waiting does not keep the JVM alive.
            setDaemon(true);
        }

        public void run()
        {
            DirectMessageSender.this.receiveMessages();
        }
    }
}

package com.renrilin.messaging;

import com.renrilin.net.IOCounter;

/**
 * Message senders are used to actually send messages across any given channel.
 * 
 * They also track the last read and write times and the transfer rates.
 */
public interface IMessageSender 
{
    /**
     * Sends the message across the channel.
     * 
     * @param message
     * @throws MessagingClosed
     * @throws MessageException
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException;
    
    /**
     * Session reports the later of the last read and last write times as its last activity time.
     */
    public long getLastReadTime();
    public void setLastReadTime(long time);
    public long getLastWriteTime();
    public void setLastWriteTime(long time);
    public IOCounter getIoCounter();
    public double getReadRateInBytesPerSec();
    public double getAverageReadRateInBytesPerSec();
    public double getWriteRateInBytesPerSec();
    public double getAverageWriteRateInBytesPerSec();

    /**
     * Session.close() calls this after notifying the provider, and only on the session's first
     * close.
     */
    public void close();
}

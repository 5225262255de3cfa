/*
 * Groups messages read from one MessageConnection, so a MessageWorker can deliver them in order
 * and report back to that connection.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;

/**
 * A group of messages for a MessageQueue.
 */
class MessageQueuePacket
{
	final MessageConnection connection;
	final ArrayList<IMessage> messages = new ArrayList<IMessage>(75);
    
    public MessageQueuePacket(MessageConnection connection)
    {
    	this.connection = connection;
    }
}

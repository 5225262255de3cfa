/*
 * Holds one payload object and encodes only that payload, compressed by CompressUtility, rather
 * than the message itself. Decoding replaces the payload with the object restored from the bytes.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.LangUtils;

/**
 * IMessage implementation used to send a single compressed, serialized object through a Session.
 */
public abstract class ObjectMessage extends Message
{
    private static final long serialVersionUID = -7878053748869278142L;

    private Object object;

    public ObjectMessage()
    {
    }

    public ObjectMessage(Object object)
    {
        this.object = object;
    }

    public Object getObject()
    {
        return object;
    }

    protected void setObject(Object object)
    {
        this.object = object;
    }

    public byte[] toBytes()
    {
        try
        {
            // A null payload encodes as null, and fromBytes treats null or empty input as nothing
            // to restore, leaving the current payload unchanged.
            return this.object != null ? CompressUtility.compressObject(object) : null;
        }
        catch (Exception e)
        {
            // Unlike Message.toBytes, encoding failures here are thrown as RuntimeException
            // instead of logged.
            throw new RuntimeException("Exception compressing payload object - this.object=" + this.object, e);
        }
    }

    public void fromBytes(byte[] bytes)
    {
        if (bytes != null && bytes.length > 0)
        {
            try
            {
                object = CompressUtility.uncompressObject(bytes);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Exception uncompressing payload object!", e);
            }
        }
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append(object);
        buffer.append(" ]");
        return buffer.toString();
    }
}

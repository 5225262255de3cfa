/*
 * Carries a Class and a numeric type id as a small text record instead of a serialized object:
 * toBytes writes the id and the class name joined by a pipe, and fromBytes splits them again and
 * loads the class by name.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

/**
 * Message carrying a class together with its numeric type id.
 */
public class ClassMessage extends Message implements IPriorityMessage
{
    private static final long serialVersionUID = -6887889616457138077L;

    private long typeId;

    private Class<?> type;

    public ClassMessage()
    {

    }

    public ClassMessage(long remoteId, Class<?> type)
    {
        super();
        this.typeId = remoteId;
        this.type = type;
    }

    @Override
    public byte[] toBytes()
    {
        return ("" + (short) typeId + "|" + type.getName()).getBytes();
    }

    public Class<?> getType()
    {
        return type;
    }

    public long getTypeId()
    {
        return typeId;
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        String all = new String(bytes);
        StringTokenizer tok = new StringTokenizer(all, "|");
        // The first token is parsed as a long; a missing or non-numeric token makes fromBytes
        // throw.
        typeId = Long.parseLong(tok.nextToken());

        String className = tok.nextToken();
        try
        {
            // If the class cannot be loaded, type is set to null instead of the call failing, so
            // readers must check getType for null.
            type = Class.forName(className);
        }
        catch (Exception e)
        {
            type = null;
        }
    }

    public long getRemoteId()
    {
        return serialVersionUID;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("typeId = ").append(typeId);
        buffer.append(", type = ").append(type);
        buffer.append("]");
        return buffer.toString();
    }

}

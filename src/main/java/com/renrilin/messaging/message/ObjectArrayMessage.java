/*
 * Stores an Object array as the single payload of ObjectMessage, so the array is compressed and
 * serialized as one object, and offers size and indexed reads over it. A message built with the
 * no-argument constructor holds no array until one is restored or set.
 */
package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;

/**
 * Object[] message.
 */
public abstract class ObjectArrayMessage extends ObjectMessage
{
    private static final long serialVersionUID = -7765108924600098531L;

    public ObjectArrayMessage()
    {
    }

    /**
     * Creates a message containing the specified Object array.
     * @param array Object[] to add to this message.
     */
    public ObjectArrayMessage(Object[] array)
    {
        super(array);
    }

    /**
     * Returns the Objects in this message as an Object[] array
     * @return the Objects in this message as an Object[] array
     */
    public Object[] getObjectArray()
    {
        // Throws ClassCastException if the payload is something other than an Object array.
        return (Object[])super.getObject();
    }

    /**
     * Returns the number of Objects in this message
     * @return the number of Objects in this message
     */
    public int size()
    {
        Object[] array = getObjectArray();
        // A missing array counts as empty, so size returns 0.
        return array != null ? array.length : 0;
    }

    /**
     * Returns the Object with the specified index
     * @param index the Object index
     * @return the Object with the specified index
     */
    public Object get(int index)
    {
        Object[] array = getObjectArray();
        // With no array this returns null for any index; with an array, an index outside 0 to
        // length-1 throws ArrayIndexOutOfBoundsException.
        return array != null ? array[index] : null;
    }


    public String toString()
    {
        Object[] array = getObjectArray();
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append(", array = ").append(Arrays.toString(array));
        buffer.append("]");
        return buffer.toString();
    }

}

/*
 * Sends a list of values as one separator-joined string encoded in UTF-8. The Object[] constructor
 * joins the values into the text with arrayToString. toBytes and fromBytes move that text to and
 * from the wire. Subclasses read the values back in order through getTokenizer.
 */
package com.renrilin.messaging.message;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * A message carrying a list of text values joined into one UTF-8 string. Values must not contain
 * the separator character; empty values are skipped when read back.
 */
public abstract class TokenMessage extends Message
{
    private static final long serialVersionUID = -1935113766411616442L;

    /**
     * The ASCII unit separator, which does not occur in ordinary text.
     */
    protected static final String SEPARATOR = "\u001f";

    private static final String UTF8 = "UTF-8";

    private String value;

    public TokenMessage()
    {
    }

    public TokenMessage(Object[] values)
    {
        this.value = arrayToString(values);
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Joins the values' text with the separator; a null value becomes "null".
     */
    protected static String arrayToString(Object[] values)
    {
        StringBuilder b = new StringBuilder();
        // Example: {"a", "", "b"} gives "a" SEPARATOR SEPARATOR "b", which the tokenizer reads
        // back as only "a" and "b". An empty array gives the empty string, and a null array throws
        // NullPointerException.
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                b.append(SEPARATOR);
            }
            b.append(values[i]);
        }
        return b.toString();
    }

    /**
     * The values in order, or null when there is no value.
     */
    protected StringTokenizer getTokenizer()
    {
        return this.value != null ? new StringTokenizer(this.value, SEPARATOR) : null;
    }

    @Override
    public byte[] toBytes()
    {
        try
        {
            // A null value is sent as an empty payload, but fromBytes turns that empty payload
            // back into "" rather than null.
            return this.value != null ? this.value.getBytes(UTF8) : new byte[0];
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            this.value = bytes != null ? new String(bytes, UTF8) : null;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int length()
    {
        return this.value != null ? this.value.length() : 0;
    }

    @Override
    public String toString()
    {
        return super.toString() + this.value;
    }
}

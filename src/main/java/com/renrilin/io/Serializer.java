package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        return unserialize(bytes, null);
    }

    /**
     * Like {@link #unserialize(byte[])}, but the stream reads only the classes the filter allows (all, when null).
     */
    public static Object unserialize(byte[] bytes, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            if (filter != null) {
                in.setObjectInputFilter(filter);
            }
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * @return a deep copy of the object, made by serializing and unserializing it
     */
    public static Object copy(Object object) throws IOException, ClassNotFoundException {
        return unserialize(serialize(object));
    }
}

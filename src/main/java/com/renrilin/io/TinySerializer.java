/*
 * Serializes an object as the plain sequence of its field values, without writing the object's own
 * class, and reads them back into an instance the caller supplies. Both directions walk the same
 * list from getFields: the class's own fields first, then each superclass's, sorted by name within
 * each class. Values therefore line up only if the set of non-static, non-transient fields is the
 * same at read as it was at write. Each value goes through writeObject, so primitives are boxed
 * and every field value must itself be serializable.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes only the field values of an object (no class descriptions of the object itself), and reads them back into
 * an existing instance of the same class. Static and transient fields are left out.
 */
public final class TinySerializer {

    private TinySerializer() {
    }

    public static byte[] toByteArray(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            for (Field field : getFields(object.getClass())) {
                // Field.get boxes primitive values, so every field is written as an object.
                out.writeObject(field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IOException("Unable to read field of " + object.getClass().getName(), e);
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    public static void fromByteArray(Object object, byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            for (Field field : getFields(object.getClass())) {
                Object value = in.readObject();
                // A null read for a primitive field is skipped because Field.set would fail to
                // unbox it; the field keeps its current value.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(object, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException("Unable to set field of " + object.getClass().getName(), e);
        } finally {
            in.close();
        }
    }

    /**
     * @return the instance fields of the class and its superclasses, in a fixed order
     */
    private static List<Field> getFields(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        // Stops at Object, which has no instance fields, so only fields declared in the class and
        // its superclasses are listed.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] declared = c.getDeclaredFields();
            // getDeclaredFields returns fields in no set order, so sorting by name gives the same
            // sequence on both write and read.
            Arrays.sort(declared, new Comparator<Field>() {
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (Field field : declared) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    // Opens private and protected fields to reflective get and set.
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }
}

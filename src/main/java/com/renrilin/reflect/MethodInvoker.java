/*
 * Calls public methods by name on any object through reflection, resolving each Method once and
 * keeping it in a static two-level cache shared by all callers. invoke takes the parameter types
 * from the arguments' runtime classes. getMethod looks them up in the cache, falls back to
 * Class.getMethod, and invoke calls the result with the original arguments. get and the prefix
 * helpers map between bean property names and getter names.
 */
package com.renrilin.reflect;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles reflective calls on methods on bean implementation classes, caching
 * the method resolution for better performance the next time through.
 */
public final class MethodInvoker {

    private final static Logger log = Logger.getLogger(MethodInvoker.class.getName());

    /**
     * Outer key is the target class name, a ".", and the method name; each value is an inner map
     * from flattened parameter type names to the resolved Method; all access synchronizes on this
     * map.
     */
    private static HashMap methodCache = new HashMap();

    /**
     * Only static members are used, so no instances are created.
     */
    private MethodInvoker() {
    }

    private static String getMethodName(Object target, String methodName) {
        String fullMethodName = target.getClass().getName() + "." + methodName;
        return fullMethodName;
    }

    public static Object invoke(Object target, String methodName) throws Throwable {
        return invoke(target, methodName, null);
    }

    /**
     * Every element of params must be non-null because its class drives the lookup; null params
     * mean a method with no arguments.
     */
    public static Object invoke(Object target, String methodName, Object params[]) throws Throwable {
        Object returnVal = null;
        Class paramTypes[] = buildParamTypes(params);
        if (log.isLoggable(Level.FINER))
            log.finer("methodName=" + methodName + ", flattened params=" + flattenParamTypes(paramTypes));
        Method m = getMethod(target, methodName, paramTypes);
        if (m != null) {
            try {
                returnVal = m.invoke(target, params);
            } catch (InvocationTargetException e) {
                // Rethrows the exception the invoked method itself threw, so callers see its own
                // type rather than the reflection wrapper.
                throw e.getTargetException();
            }
        }
        return returnVal;
    }

    /**
     * Calls a method in the bean that is used as a getter.
     */
    public static Object get(Object target, String memberName) throws Throwable {
        // A memberName of "name" calls getName() with no arguments.
        return invoke(target, toGetter(memberName));
    }

    public static String toMember(String method) {
        return stripPrefix(method);
    }

    public static String toGetter(String member) {
        return addPrefix("get", member);
    }

    /**
     * Lookup and insertion share one lock, so concurrent callers never see a half-built inner map.
     * On a miss, getMethod matches declared parameter types exactly against the runtime classes
     * and throws NoSuchMethodException when none fits, leaving the cache unchanged.
     */
    private static Method getMethod(Object target, String methodName, Class paramTypes[]) throws NoSuchMethodException {
        Method m = null;
        String fullMethodName = getMethodName(target, methodName);
        synchronized (methodCache) {
            HashMap methodParams = (HashMap) methodCache.get(fullMethodName);
            if (methodParams != null) {
                m = (Method) methodParams.get(flattenParamTypes(paramTypes));
            }
            if (m == null) {
                m = target.getClass().getMethod(methodName, paramTypes);
                if (methodParams == null) {
                    methodParams = new HashMap();
                    methodCache.put(fullMethodName, methodParams);
                }
                methodParams.put(flattenParamTypes(paramTypes), m);
            }
        }
        return m;
    }

    private static Class[] buildParamTypes(Object[] params) {
        int num = params == null ? 0 : params.length;
        Class paramTypes[] = new Class[num];
        for (int i = 0; i < num; i++) {
            paramTypes[i] = params[i].getClass();
        }
        return paramTypes;
    }

    /**
     * Class names are joined with no separator, so (String, Integer) gives
     * "java.lang.Stringjava.lang.Integer".
     */
    private static String flattenParamTypes(Class paramTypes[]) {
        StringBuffer buffer = new StringBuffer();
        if (paramTypes != null) {
            for (Class element : paramTypes) {
                buffer.append(element.getName());
            }
        }
        return buffer.toString();
    }

    /**
     * "getName" becomes "name". Introspector.decapitalize leaves a name whose first two letters
     * are upper case unchanged, so "getURL" becomes "URL".
     */
    private static String stripPrefix(String s) {
        if (s.startsWith("set") || s.startsWith("get")) {
            s = s.substring(3);
        }
        return Introspector.decapitalize(s);
    }

    /**
     * Only the first character is upper-cased: ("get", "name") gives "getName". s must be
     * non-empty or substring throws.
     */
    private static String addPrefix(String prefix, String s) {
        return prefix + s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static void main(String[] args) throws Throwable {
    }

}

/*
 * Runtime exception for failures while a command is processed. It carries an error enum of any
 * type, SYSTEM by default, plus the message arguments passed to the superclass. getStringObjects
 * turns those arguments into strings. The static getError lets a caller classify any
 * RuntimeException, reporting SYSTEM for exceptions that are not of this type.
 */
package com.renrilin.core;

import com.renrilin.exception.DebugRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Denotes an exception during the processing of a command.
 */
public class CommandException extends DebugRuntimeException {

    private static final long serialVersionUID = -7518662320604649431L;

    public enum Error {
        SYSTEM;
    }

    /**
     * Any enum type is accepted, so callers can supply their own error sets. Constructors that
     * take no error leave SYSTEM here.
     */
    private Enum<?> error = Error.SYSTEM;

    public CommandException(Throwable t) {
        super(t);
    }

    public CommandException(String str, Object... objects) {
        super(str, objects);
    }

    public CommandException(Enum<?> error, String str) {
        super(str);
        this.error = error;
    }

    public CommandException(Enum<?> error, Throwable t) {
        super(t);
        this.error = error;
    }

    public CommandException(Enum<?> error, String str, Object... objects) {
        super(str, objects);
        this.error = error;
    }

    public CommandException(Enum<?> error, String str, Throwable t, Object... objects) {
        super(str, t, objects);
        this.error = error;
    }

    /**
     * Error is not required, if not specified it is SYSTEM
     */
    public Enum<?> getError() {
        // The constructors store the error argument as given, so a null passed in is reported as
        // SYSTEM here.
        return error != null ? error : Error.SYSTEM;
    }

    @Override
    public String toString() {
        return getError() + " " + super.toString();
    }

    @SuppressWarnings("rawtypes")
    public List<String> getStringObjects() {
        List<String> stringObjs = new ArrayList<String>();
        // Walks the objects array inherited from DebugRuntimeException. Strings are kept and
        // numbers go through toString. Only the String elements of a collection are taken, one
        // level deep, so numbers inside a collection are dropped. Nulls and all other types are
        // skipped.
        for (Object obj : objects) {
            if (obj instanceof String) {
                stringObjs.add((String)obj);
            } else if (obj instanceof Number) {
                stringObjs.add(obj.toString());
            } else if (obj instanceof Collection) {
                for (Object obj2 : (Collection)obj) {
                    if (obj2 instanceof String) {
                        stringObjs.add((String)obj2);
                    }
                }
            }
        }
        return stringObjs;
    }

    /**
     * Get the error of an exception. If the exception is not a CommandException then SYSTEM error
     * is returned.
     */
    public static Enum<?> getError(RuntimeException e) {
        Enum<?> error = Error.SYSTEM;
        if (e instanceof CommandException) {
            CommandException ce = (CommandException)e;
            error = ce.getError();
        }
        return error;
    }
}

/*
 * Base class for script-callable PAC functions. isFunction marks the object callable, and call
 * ignores the receiver and passes the argument array to the subclass's apply.
 */
package com.renrilin.net.proxy.pac.parser;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

/**
 * A PAC function that takes a varying number of arguments, bound into the script engine as a
 * callable object.
 */
abstract class PacFunctionProxy extends AbstractJSObject {

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public Object call(Object thiz, Object... args) {
        // A null argument array becomes an empty one, so apply can always read args.length.
        return apply(args != null ? args : new Object[0]);
    }

    abstract Object apply(Object[] args);
}

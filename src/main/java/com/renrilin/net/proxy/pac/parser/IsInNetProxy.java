/*
 * Script-callable isInNet; converts its arguments to strings for PacScriptMethods.isInNet.
 */
package com.renrilin.net.proxy.pac.parser;

/**
 * The PAC function isInNet(host, pattern, mask).
 */
class IsInNetProxy extends PacFunctionProxy {

    @Override
    Object apply(Object[] args) {
        // Fewer than three arguments answer false; extra arguments are ignored.
        if (args.length < 3) {
            return Boolean.FALSE;
        }
        return PacScriptMethods.isInNet(String.valueOf(args[0]), String.valueOf(args[1]), String.valueOf(args[2]));
    }
}

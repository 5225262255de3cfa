/*
 * Script-callable timeRange; passes all arguments unchanged to PacScriptMethods.timeRange.
 */
package com.renrilin.net.proxy.pac.parser;

/**
 * The PAC function timeRange(...).
 */
class TimeRangeProxy extends PacFunctionProxy {

    @Override
    Object apply(Object[] args) {
        return PacScriptMethods.timeRange(args);
    }
}

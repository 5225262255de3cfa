/*
 * Script-callable dateRange; passes all arguments unchanged to PacScriptMethods.dateRange.
 */
package com.renrilin.net.proxy.pac.parser;

/**
 * The PAC function dateRange(...).
 */
class DateRangeProxy extends PacFunctionProxy {

    @Override
    Object apply(Object[] args) {
        return PacScriptMethods.dateRange(args);
    }
}

/*
 * Script-callable weekdayRange; passes all arguments unchanged to PacScriptMethods.weekdayRange.
 */
package com.renrilin.net.proxy.pac.parser;

/**
 * The PAC function weekdayRange(wd1 [, wd2] [, "GMT"]).
 */
class WeekdayRangeProxy extends PacFunctionProxy {

    @Override
    Object apply(Object[] args) {
        return PacScriptMethods.weekdayRange(args);
    }
}

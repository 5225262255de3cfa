package com.renrilin.csv;

import java.util.Map;

/**
 * Makes CSV data from request parameters.
 */
public interface ICSVGenerator {

    /**
     * @return the names of the request parameters the generator reads.
     */
    String[] getParameterKeys();

    /**
     * @param params the values of the parameters named by getParameterKeys(), null where absent.
     * @return the CSV text.
     */
    String generate(Map params) throws Exception;
}

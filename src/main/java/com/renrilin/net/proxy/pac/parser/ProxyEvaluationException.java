/*
 * A checked exception for a PAC script that could not be evaluated; the only constructor always
 * takes a message and a cause.
 */
package com.renrilin.net.proxy.pac.parser;

/**
 * A PAC script could not be evaluated.
 */
public class ProxyEvaluationException extends Exception {

    private static final long serialVersionUID = -5226431637563453452L;

    public ProxyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}

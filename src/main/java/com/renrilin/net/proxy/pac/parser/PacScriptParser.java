package com.renrilin.net.proxy.pac.parser;

/**
 * Evaluates a proxy auto-config (PAC) script.
 */
public interface PacScriptParser {

    /**
     * @return the PAC javascript source
     */
    String getScriptSource();

    /**
     * Calls the script's FindProxyForURL(url, host).
     *
     * @return the script's answer, such as "DIRECT" or "PROXY host:port; DIRECT"
     */
    String evaluate(String url, String host) throws ProxyEvaluationException;
}

/*
 * Sends one form-encoded HTTP/1.0 POST over TLS and returns the whole raw reply as text. init
 * reads the required "url" setting and checks that host and port are present, and doSend opens a
 * fresh socket for each call and closes it before returning. The static send builds, initialises,
 * uses and closes a throwaway instance in one call. getCopy makes a new instance with the same
 * settings.
 */
package com.renrilin.net.ssl;

import com.renrilin.net.Connection;
import com.renrilin.utils.Stopwatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLPostConnection extends Connection {
    private static final Logger log = Logger.getLogger(SSLPostConnection.class.getName());

    public static final String URL = "url";

    private String url = "";

    /**
     * The host and port checks run after super.init, so they see whatever values it set from the
     * same map; an empty string counts as missing.
     */
    public void init(Map config) {
        super.init(config);

        url = (String) config.get(URL);
        if (url == null || url.length() < 1)
            throw new RuntimeException("Required '" + URL + "' config is missing, config=" + config);

        if (getHost() == null || getHost().length() < 1)
            throw new RuntimeException("Required 'host' config is missing, config=" + config);

        if (getPort() < 1)
            throw new RuntimeException("Required 'port' config is missing, config=" + config);
    }

    /**
     * Any missing setting or I/O failure reaches the caller as a RuntimeException, and close is
     * then skipped; since close does nothing here, no state is left behind.
     */
    public static String send(Map config, String request) {
        Connection c = new SSLPostConnection();
        c.init(config);
        String response = c.send(request);
        c.close();
        return response;
    }

    protected String doSend(String request) {
        String response = null;
        OutputStream out = null;
        BufferedReader in = null;
        SSLSocket socket = null;

        try {
            Stopwatch st = new Stopwatch();

            log.finer("Opening SSL Connection to host=" + host + " port=" + port);

            // The JDK's own JSSE provider is installed by default and backs the default factory.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Each call opens its own socket, so no connection is shared between calls or between
            // copies.
            socket = (SSLSocket) factory.createSocket(host, port);
            SSLParameters sslParams = socket.getSSLParameters();
            // Setting "HTTPS" makes the handshake check the server certificate against the host
            // name, not just the certificate chain.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParams);
            // A read that waits longer than timeout throws an IOException, which the catch below
            // rethrows as a RuntimeException.
            socket.setSoTimeout(timeout);

            out = socket.getOutputStream();

            // Content-length is the char count of request, so "a=1&b=2" gives "Content-length: 7".
            byte[] requestBytes = new StringBuilder().append("POST ").append(url).append(" HTTP/1.0\r\n").append(
                    "Content-Type: application/x-www-form-urlencoded\r\n").append("Content-length: ").append(
                    request.length()).append("\r\n\r\n").append(request).append("\r\n").toString().getBytes();
            out.write(requestBytes);
            out.flush();

            if (log.isLoggable(Level.FINER)) {
                log.finest("Total POST sent to the connection:\n" + new String(requestBytes));
                log.finer("waiting for response...");
            }

            String line = null;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            StringBuffer buf = new StringBuffer();

            // Reading stops only at end of stream, which relies on the server closing the socket
            // after an HTTP/1.0 reply; status line and headers are kept, and each line ends in
            // '\n'.
            while ((line = in.readLine()) != null) {
                log.finest("reading response line: " + line);
                buf.append(line).append('\n');
            }
            response = buf.toString();
            if (log.isLoggable(Level.FINER)) {
                log.finer("response received in " + st.stop() + "ms.");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Each close has its own try so one failing close does not stop the others.
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
            if (socket != null)
                try {
                    socket.close();
                } catch (Exception e) {
                }
        }
        return response;
    }

    /**
     * Nothing to release, since doSend already closes its socket.
     */
    public void close() {

    }

    /**
     * Only host, port, timeout and url are carried over, and the copy skips init.
     */
    public Object getCopy() throws Exception {
        SSLPostConnection copy = new SSLPostConnection();
        copy.host = host;
        copy.port = port;
        copy.timeout = timeout;
        copy.url = url;
        return copy;
    }
}

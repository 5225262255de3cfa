/*
 * Serves CSV exports over HTTP to callers holding a valid session id. GET and POST both go through
 * processRequest, which checks the "sessionId" parameter against the shared SessionManager and
 * picks a generator class from a system property named after the "name" parameter. It fills a map
 * with the request values that generator asks for and streams the output as a downloadable file.
 * Each failure ends in a short plain-text message in the body and a log entry, with no error
 * status set.
 */
package com.renrilin.servlet;

import com.renrilin.csv.ICSVGenerator;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.session.SessionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSVServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CSVServlet.class.getName());
    /**
     * Singleton obtained once when the class loads and shared by all requests.
     */
    private static SessionManager sessionManager = SessionManager.getInstance();

    private static final String SESSION_ID_PARAM = "sessionId";
    private static final String MIME_TYPE_EXCEL = "application/excel";
    private static final String REQUEST_GENERATOR_PARAM = "name";

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response) {
        if (!isAuthorized(request)) {
            try {
                log.warning("Unauthorized access of CSV Servlet");
                response.getOutputStream().print("Unauthorized Request");
            } catch (Exception e) {
                log.severe("Error writing to output stream: " + e);
            }
        } else {
            try {
                // The property key comes from the request: name=sales looks up
                // "c42.csvgenerator.sales", and a missing name parameter yields
                // "c42.csvgenerator.null".
                ICSVGenerator csvGenerator = getCSVGeneratorFromProperty("c42.csvgenerator." +
                        request.getParameter(REQUEST_GENERATOR_PARAM));
                Map newParamMap = new HashMap();
                // populate the new map to pass to the generator
                String[] parameterKeys = csvGenerator.getParameterKeys();
                // Keys absent from the request go into the map with null values.
                for (String param : parameterKeys)
                    newParamMap.put(param, request.getParameter(param));
                // generate the Excel spreadsheet (stored as a String)
                String data = "";
                data = csvGenerator.generate(newParamMap);
                // set the response
                if (LangUtils.hasValue(data)) {
                    response.setContentType(MIME_TYPE_EXCEL);
                    response.setHeader("Content-Disposition", "attachment; filename=chartdata.csv");
                    // ISO-8859-1 gives one byte per character, and the length header is set from
                    // that byte count before the body is written.
                    byte[] bytes = data.getBytes("ISO-8859-1");
                    response.setContentLength(bytes.length);
                    try {
                        ServletOutputStream out = response.getOutputStream();
                        out.write(bytes);
                    } catch (Exception e) {
                        log.severe("Error writing to output stream: " + e);
                    }
                } else {
                    response.getOutputStream().print("No CSV data exported");
                }
            } catch (Exception ece) {
                try {
                    log.fine("Exception occured in CSV export with sessionId=" + request.getParameter(SESSION_ID_PARAM));
                    response.getOutputStream().print("Exception occured in CSV export");
                } catch (IOException e) {
                    log.severe("Error writing to output stream: " + e);
                }
            }
        }
    }

    /**
     * A fresh generator is built on each call through its public no-argument constructor. An unset
     * property raises a RuntimeException, and any failure to load, construct or cast the class is
     * wrapped in a DebugRuntimeException carrying the class name.
     */
    public ICSVGenerator getCSVGeneratorFromProperty(String propertyName) {
        String classname = null;
        if (propertyName != null) {
            classname = SystemProperties.getOptional(propertyName);
        }
        if (classname == null) {
            throw new RuntimeException("Missing property! - propertyName=" + propertyName);
        }
        ICSVGenerator csvGenerator = null;
        try {
            csvGenerator = (ICSVGenerator) Class.forName(classname).newInstance();
        } catch (Throwable t) {
            DebugRuntimeException ee = new DebugRuntimeException("Error instantiating ICSVGenerator", t);
            ee.addObjects(new Object[] { "classname=" + classname });
            throw ee;
        }
        return csvGenerator;
    }

    private boolean isAuthorized(HttpServletRequest request) {
        // Is this a valid session?
        String sessionId = request.getParameter(SESSION_ID_PARAM);
        // A request without the parameter is refused without consulting the manager.
        if (sessionId == null) return false;
        // Besides checking, isValid pushes the session's expiry forward by the manager's timeout,
        // so each authorized export keeps the session alive.
        return sessionManager.isValid(sessionId);
    }

}

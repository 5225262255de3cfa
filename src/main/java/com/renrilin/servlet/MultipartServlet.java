/*
 * Wraps requests whose Content-Type starts with "multipart/form-data" in a MultipartRequest built
 * with an upload directory and size limit, and returns any other request unchanged. init sets both
 * values from the servlet context and init parameters, and the setters can replace them later.
 */
package com.renrilin.servlet;

import com.renrilin.servlet.multipart.MultipartRequest;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * If the request has content type 'multipart/form-data', wrap the request in a com.renrilin.servlet.multipart.MultipartRequest object 
 *
 */
public class MultipartServlet extends HttpServlet {

	private static final long serialVersionUID = 8669727199461848326L;
	private static Logger log=Logger.getLogger(MultipartServlet.class.getName());
    String uploadPath = "";
    /**
     * Stays -1 when no usable limit is configured.
     */
    int maxSize = -1;
	
    public void init(ServletConfig config) throws ServletException {
        log.fine("MultipartServlet initialized");
        //default path is ../webapps/[context]/WEB-INF/uploads
        uploadPath = config.getServletContext().getRealPath("")+"/WEB-INF/uploads";
        // The init parameter is multiplied by 1024, so 512 gives 524288. A missing or non-numeric
        // value is swallowed and leaves maxSize at -1.
        try {maxSize = 1024*Integer.parseInt(config.getInitParameter("maxUploadSize"));} catch (Throwable t) {}
    }

    public HttpServletRequest doMultipart(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	HttpServletRequest r = req;
        log.entering("MultipartServlet", "doPost");
    	String type = r.getHeader("Content-Type");
        // The prefix test is case-sensitive: a value with a boundary suffix still matches, but a
        // differently cased type does not.
        if (type != null && type.startsWith("multipart/form-data")) {
        	log.finer("multipart");
            r = new MultipartRequest(r, uploadPath, maxSize);
        } else {
            log.finer("not multipart");        	
        }
        return r;
    }
    
    public String getUploadPath() {
    	return uploadPath;
    }
    
    public void setUploadPath(String dir) {
    	uploadPath = dir; 
    }
    
    public int getMaxSize() {
    	return maxSize;
    }
    
    public void setMaxSize(int maxSize) {
    	this.maxSize = maxSize; 
    }
}

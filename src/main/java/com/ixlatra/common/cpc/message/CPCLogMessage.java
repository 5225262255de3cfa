/*
 * Secure request carrying a log record's message, level and throwable, plus a list of
 * LogHandlerError and a version number. The four-argument constructor leaves errors null, and
 * setErrors or fromObject fill it. fromObject copies all five fields by reference.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cpc.LogHandlerError;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.List;
import java.util.logging.Level;

/**
 * Sends a log record (message, level and exception) to the CPC.
 */
public class CPCLogMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = 1302410509262730868L;

    private String message;
    private Level level;
    private Throwable exception;

    /**
     * Null unless set through setErrors or fromObject.
     */
    private List<LogHandlerError> errors;

    private long version;

    public CPCLogMessage() {
    }

    public CPCLogMessage(String message, Level level, Throwable exception, long version) {
        this.message = message;
        this.level = level;
        this.exception = exception;
        this.version = version;
    }

    @Override
    public void fromObject(Object o) {
        final CPCLogMessage msg = (CPCLogMessage) o;

        this.message = msg.message;
        this.level = msg.level;
        this.exception = msg.exception;
        this.errors = msg.errors;
        this.version = msg.version;
    }

    public long getRemoteId() {
        return 1302410509262730868L;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Accepts only an Exception, although the field and constructor allow any Throwable.
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<LogHandlerError> getErrors() {
        return errors;
    }

    public void setErrors(List<LogHandlerError> errors) {
        this.errors = errors;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

}

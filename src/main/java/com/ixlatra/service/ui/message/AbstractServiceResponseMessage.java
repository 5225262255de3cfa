/*
 * Service response that records its outcome as a set of errors and doubles as an event. Callers
 * chain addError or addErrors calls while building the reply, and receivers call isSuccess before
 * reading errors. fromObject copies the error set from a received copy, and toString shows the
 * errors only on failure.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors.Error;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract public class AbstractServiceResponseMessage extends ResponseMessage implements IServiceMessage, IEvent {

    private static final long serialVersionUID = 795107899307545395L;

    /**
     * Transient, so it is never serialized; a received message has a null source until setSource
     * is called.
     */
    private transient Object source;

    /**
     * A hash set, so order is not kept; whether two errors with the same code collapse depends on
     * Error's equality.
     */
    private Set<Error> errors = new HashSet<Error>();

    public boolean isSuccess() {
        // A null or empty set both count as success, so a message with no errors added succeeds.
        return (errors == null || errors.size() == 0) ? true : false;
    }

    /**
     * Wraps each code in an Error without parameters; calling with no codes adds nothing and still
     * returns this for chaining.
     */
    public AbstractServiceResponseMessage addErrors(int... errors) {
        Error cpErr;
        for (int e : errors) {
            cpErr = new Error(e);
            this.errors.add(cpErr);
        }
        return this;
    }

    public AbstractServiceResponseMessage addError(int error, String... params) {
        Error cpErr = new Error(error, params);
        errors.add(cpErr);
        return this;
    }

    public AbstractServiceResponseMessage addError(Error error) {
        errors.add(error);
        return this;
    }

    public void clearErrors() {
        errors.clear();
    }

    public List<Error> getErrors() {
        // Returns a copy, so changing the list leaves this message's errors unchanged.
        return new ArrayList<Error>(errors);
    }

    public Error getFirstError() {
        // Throws NoSuchElementException when there are no errors; with several errors the one
        // returned follows hash order, not insertion order.
        return errors.iterator().next();
    }

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
        // Takes the other message's set itself, not a copy, so later adds on either message show
        // in both.
        errors = msg.errors;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[");
        if (getSession() != null) {
            buffer.append("session=").append(getSession().getSessionId());
        }
        if (!isSuccess()) {
            buffer.append(", errors=").append(errors);
        }
        buffer.append("] ");
        return buffer.toString();
    }

}

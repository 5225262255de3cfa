/*
 * An unchecked exception that carries a text log buffer and a list of the string forms of attached
 * objects, both of which can be taken over from a cause that is an IDebugException. Constructors
 * that take such a cause copy its log text into this exception's buffer. The sendNow flag is only
 * stored and returned here.
 */
package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

 /**
  * The unchecked counterpart of DebugException, with the same fields and behavior; keep the two in
  * step.
  */
 public class DebugRuntimeException extends RuntimeException implements IDebugException {

  private static final long serialVersionUID = -3825132497103412701L;

  protected List<String> objects = new ArrayList<String>();

  private final StringBuffer logs = new StringBuffer();

  private boolean sendNow;

  public DebugRuntimeException() {
  }

  public DebugRuntimeException(String message) {
    super(message);
  }

  public DebugRuntimeException(String message, Throwable cause) {
    super(message, cause);
    if (cause instanceof IDebugException && cause != null) {
      this.logs.append(((IDebugException) cause).getLogs());
      // Adopts the cause's list rather than copying it, so for the shown implementations both
      // exceptions share one list.
      this.objects = ((IDebugException) cause).getObjects();
    }
  }

  public DebugRuntimeException(Throwable cause) {
    // A null cause gives a null message, and any other cause's toString becomes the message.
    this(cause != null ? cause.toString() : null, cause);
  }

  public DebugRuntimeException(String message, Object... objects) {
    super(message);
    addObjects(objects);
  }

  public DebugRuntimeException(String message, Throwable cause, Object[] objects) {
    super(message, cause);
    if (cause instanceof IDebugException && cause != null) {
      IDebugException eeCause = (IDebugException) cause;
      this.logs.append(eeCause.getLogs());
      // This copies the cause's entries into this exception's own list before adding new ones, so,
      // unlike the two-argument cause constructor, later additions do not reach the cause's list.
      this.objects.addAll(eeCause.getObjects());
    }
    addObjects(objects);
  }

  public boolean isSendNow() {
    return this.sendNow;
  }

  public void setSendNow(boolean sendNow) {
    this.sendNow = sendNow;
  }

  public List<String> getObjects() {
    return this.objects;
  }

  public String getLogs() {
    return logs.toString();
  }

  public void addLogs(IExceptionLogger logger) {
    // Prepends, so the newest logs come first.
    logs.insert(0, logger.toString());
  }

  public void addLogs(String logs) {
    this.logs.insert(0, logs);
  }

  public void addObjects(Object[] objects) {
    // A null array, an empty array and null elements add nothing; every other element is stored as
    // its toString, so the Integer 5 becomes "5".
    if (objects != null && objects.length > 0) {
      for (Object element : objects) {
        if (element != null) {
          this.objects.add(element.toString());
        }
      }
    }
  }
}

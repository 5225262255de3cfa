package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of the <code>java.lang.Exception</code> class that adds a few features / properties.
 * <ul>
 * <li>Built in string storage of offending objects (thus helping during debugging).</li>
 * <li>A send-now flag that indicates whether this exception should immediately be sent for review.</li>
 * <li>Attached debugging logs.</li>
 * </ul>
 * 
 * 
 */
public class DebugException extends Exception implements IDebugException {

  /**
   * SerialUID. Changing the fields in this class will break serialization for sending over the wire.
   */
  private static final long serialVersionUID = 3516655987879304532L;
  /** Object(s) associated with this exception/error. The toString() method will be used to give a string representation for any non-null object. */
  protected List<String> objects = new ArrayList<String>();
  // Logs associated with this exception/error.
  private final StringBuffer logs = new StringBuffer();
  /** Whether this exception should notify developers immediately. */
  private boolean sendNow;

  /** Default constructor. */
  public DebugException() {

  }

  /** @see Exception#Exception(String) */
  public DebugException(String message) {
    super(message);
  }

  /** @see Exception#Exception(String, Throwable) */
  public DebugException(String message, Throwable cause) {
    super(message, cause);
    // When the cause is also an IDebugException, its logs and objects are carried over to this
    // exception.
    if (cause instanceof IDebugException && cause != null) {
      this.logs.append(((IDebugException) cause).getLogs());
      // Adopts the list returned by the cause's getObjects(). For DebugException and
      // DebugRuntimeException causes this is the cause's own list, so later additions to either
      // exception show up in both.
      this.objects = ((IDebugException) cause).getObjects();
    }
  }

  /**
   * Constructor used for providing objects.
   * 
   * @param message
   *          The message of this exception/error.
   * @param objects
   *          The objects associated with this exception/error (present during debugging). Only passing in primitives will make logging easier.
   */
  public DebugException(String message, Object[] objects) {
    super(message);
    addObjects(objects);
  }

  /**
   * Constructor using nested propagated cause.
   * 
   * @param message
   *          Thrown error/exception message.
   * @param objects
   *          Object(s) that caused error/exception.
   * @param cause
   *          Nested (original) error/exception.
   */
  public DebugException(String message, Throwable cause, Object[] objects) {
    super(message, cause);
    if (cause instanceof IDebugException && cause != null) {
      IDebugException eeCause = (IDebugException) cause;
      this.logs.append(eeCause.getLogs());
      // Copies the cause's entries into this exception's own list, unlike the two-argument
      // constructor.
      this.objects.addAll(eeCause.getObjects());
    }
    addObjects(objects);
  }

  /** @see IDebugException#isSendNow() */
  public boolean isSendNow() {
    return this.sendNow;
  }

  /**
   * @param sendNow Whether to immediately send this exception for review.
   */
  public void setSendNow(boolean sendNow) {
    this.sendNow = sendNow;
  }

  /** @see IDebugException#getObjects() */
  public List<String> getObjects() {
    // Returns the live list, not a copy.
    return this.objects;
  }

  /**
   * @see IDebugException#addObjects(Object[])
   */
  public void addObjects(Object[] objects) {
    if (objects != null && objects.length > 0) {
      for (Object element : objects) {
        if (element != null) {
          // Null elements are skipped. Each element is stored as its toString() at the time it is
          // added, so later changes to the object are not reflected.
          this.objects.add(element.toString());
        }
      }
    }
  }

  /** @return logs Logs associated with this exception/error. */
  public String getLogs() {
    return logs.toString();
  }

  /**
   * Add debugging logs (within the caught block).
   * 
   * @param logger
   *          Originated exception logger containing logs.
   */
  public void addLogs(IExceptionLogger logger) {
    // Inserts at the front, so logs added later come before earlier ones and before logs inherited
    // from a cause.
    logs.insert(0, logger.toString());
  }

  /**
   * Add debugging logs (within the catch-returned block).
   * 
   * @param logs
   *          The logs associated with this exception/error.
   */
  public void addLogs(String logs) {
    this.logs.insert(0, logs);
  }

}

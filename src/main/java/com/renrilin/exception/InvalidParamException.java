/*
 * DebugException subtype that passes its message and related objects straight to the parent
 * constructor.
 */
package com.renrilin.exception;

/**
 * Thrown when a call is given or returns a value it cannot work with.
 */
public class InvalidParamException extends DebugException {

  private static final long serialVersionUID = -6094380627123451795L;

  public InvalidParamException(String message, Object[] objects) {
    super(message, objects);
  }
}

package com.renrilin.exception;

import java.util.List;

/**
 * The shared contract of both debug exception types, so a cause of either type can pass its logs
 * and objects to the wrapping exception.
 */
public interface IDebugException {

  /** @return All <code>Object</code>(s) representing this exception/error. */
  public List<String> getObjects();

  /** @param objects Adds object(s) that caused this exception/error. */
  public void addObjects( Object[] objects );

  /** @return Retrieve debugging logs associated with this exception. */
  public String getLogs();

  /**
   * Add logs (within catch block).
   * 
   * @param logger
   *          The exception-logger containing the logs.
   */
  public void addLogs( IExceptionLogger logger );

  /**
   * Add logs (within re-thrown exceptions).
   * 
   * @param logs
   *          The logs to add.
   */
  public void addLogs( String logs );

  /**
   * @return Determine whether to immediately send this exception for review.
   */
  public boolean isSendNow();

}

/*
 * Collects info, warning and severe lines to be attached to an exception.
 */
package com.renrilin.exception;

/**
 * Collects log lines that are attached to an exception; toString() gives the collected logs.
 */
public interface IExceptionLogger {

  void info( String log );

  void warning( String log );

  void severe( String log );
}

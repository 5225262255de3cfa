/*
 * Collects log records for one named logger into an in-memory buffer so the text can be attached
 * to an exception. The constructor strips the logger's handlers, adds a StreamHandler on a byte
 * buffer with Format42, enables all levels and stops parent propagation, so records reach only the
 * buffer. info, warning and severe tag each record with the caller's class and method, and
 * toString flushes and returns everything buffered.
 */
package com.renrilin.exception;

import com.renrilin.logging.Format42;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Debugging helper that collects log records in memory so they can be attached to exceptions/errors.
 * 
 * 
 */
public class ExceptionLogger implements IExceptionLogger {

  private Logger log = null;

  private StreamHandler streamHandler = null;

  private final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

  public ExceptionLogger( String name ) {
    log = Logger.getLogger( "exception." + name );
    // Loggers are shared by name, so a second instance with the same name removes the first one's
    // handler and takes over its records.
    Handler[] handlers = log.getHandlers();
    for( Handler handler : handlers ) {
      log.removeHandler( handler );
    }
    streamHandler = new StreamHandler( byteStream, new Format42() );
    log.addHandler( streamHandler );
    log.setLevel( Level.ALL );
    log.setUseParentHandlers( false );
  }

  public Logger getLogger() {
    return log;
  }

  public String toString() {
    // StreamHandler buffers output, so it must be flushed first or recent records would be missing
    // from the string.
    streamHandler.flush();
    return byteStream.toString();
  }

  public void info( String log ) {
    StackTraceElement stack = findStack();
    this.log.logp( Level.INFO, getClassName( stack ), getMethodName( stack ), log );
  }

  public void severe( String log ) {
    StackTraceElement stack = findStack();
    this.log.logp( Level.SEVERE, getClassName( stack ), getMethodName( stack ), log );
  }

  public void warning( String log ) {
    StackTraceElement stack = findStack();
    this.log.logp( Level.WARNING, getClassName( stack ), getMethodName( stack ), log );
  }

  private String getClassName( StackTraceElement stack ) {
    return stack != null ? stack.getClassName() : "UnknownClass";
  }

  private String getMethodName( StackTraceElement stack ) {
    return stack != null ? stack.getMethodName() : "UnknownClass";
  }

  // Finds the first stack frame outside this class, i.e. the caller of the logging method.
  private StackTraceElement findStack() {
    // Skips down to this class's frames, then past them: for a stack of findStack, info,
    // Worker.run the result is Worker.run; null if no outside frame follows.
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int ix = 0;
    while( ix < stack.length ) {
      StackTraceElement frame = stack[ix];
      if( frame.getClassName().equals( ExceptionLogger.class.getName() ) ) {
        break;
      }
      ix++;
    }
    while( ix < stack.length ) {
      StackTraceElement frame = stack[ix];
      if( !frame.getClassName().equals( ExceptionLogger.class.getName() ) ) {
        return frame;
      }
      ix++;
    }
    return null;
  }
}

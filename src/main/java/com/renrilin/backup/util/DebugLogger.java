/*
 * Writes debug messages to a dedicated java.util.logging logger which, once init has run, sends
 * records to a single file handler instead of the parent handlers. init must be called before
 * info, because until then info drops every message. Each record is written as a fixed-width
 * thread name, a millisecond timestamp, the message and the platform line separator.
 */
package com.renrilin.backup.util;

import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DebugLogger  {

  private static Logger debugLog;

  public DebugLogger () {
    
  }
  
  /**
   * Sets up the debug log with a single file handler, replacing any existing handlers.
   * 
   * @param logFileParams
   * @throws IOException
   */
  public static void init(FileHandlerParams logFileParams) throws IOException {
    debugLog = Logger.getLogger("DebugEventLog");
    debugLog.setUseParentHandlers(false);
    // Each old handler is closed before it is removed so that its file is released, which lets a
    // second call to init switch to a new file without leaving handles open.
    Handler[] handlers = debugLog.getHandlers();
    for (Handler element : handlers) {
      element.close();
      debugLog.removeHandler(element);
    }

    FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(), logFileParams.getCount(), logFileParams.isAppend());
    handler.setEncoding("UTF8");
    handler.setLevel(Level.INFO);
    handler.setFormatter(new DebugFormatter());
    debugLog.addHandler(handler);
  }
  
  public static void info (String msg) {
    // Calls made before init are dropped, as are messages that LangUtils.hasValue rejects.
    if (LangUtils.hasValue(msg) && debugLog != null) {
      debugLog.info(msg);
    }
  }
  
  private static class DebugFormatter extends Formatter {
    private static final int LEN = 20;
    
    private final Date dat = new Date();
    private final MessageFormat f = new MessageFormat("{0} {1,date,MM.dd.yy HH:mm:ss.SSS} {2} {3}");
    private final Object[] args = new Object[4];
    
    public DebugFormatter() {
      args[3] = System.getProperty("line.separator");
    }
    
    /**
     * Synchronized because dat, args and the MessageFormat are reused on every call and
     * MessageFormat is not thread-safe. The thread name is taken from the thread doing the
     * formatting, which for a FileHandler is the thread that logged.
     */
    @Override
    public synchronized String format(LogRecord record) {
      String threadName = Thread.currentThread().getName();
      if (threadName.length() < LEN) {
        threadName = com.renrilin.utils.Formatter.padRight(threadName, LEN);
      } else {
        threadName = threadName.substring(0, LEN - 1);
      }
      args[0] = threadName;
      dat.setTime(record.getMillis());
      args[1] = dat;
      args[2] = formatMessage(record);
      StringBuffer sb = new StringBuffer(256);
      f.format(args, sb, null);
      return sb.toString();
    }
  }
  public static void main(String[] args) {
    try {
      // A 27-character name exercises the truncating branch of DebugFormatter.
      Thread.currentThread().setName("012345678901234567890123456");
      Format42.start(Level.FINE);
      DebugLogger.init (new FileHandlerParams("debug.log", 1048576, 1, true));
      DebugLogger.info("Test 1");
    } catch (IOException e) {
      e.printStackTrace();
    }
      
  }
 
}

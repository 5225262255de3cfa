/*
 * Carries a java.util.logging record as a token message. The record constructor flattens the
 * level, application name, source class, source method and message text into the value string.
 * fromBytes reads those five tokens back in the same order, and getLogRecord rebuilds a LogRecord
 * from the fields. The no-argument constructor leaves the fields empty until fromBytes fills them.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogMessage extends TokenMessage implements IMessage {

	private static final long serialVersionUID = -5727235272137234551L;

	private Level level;
	private String applicationName, className, methodName, message;

	public LogMessage() {
		super();
	}

	public LogMessage(String applicationName, LogRecord record) {
		super();
		StringBuffer msg = new StringBuffer(record.getMessage());
		// Any thrown exception's full stack trace is appended to the record's message, so the
		// receiving side gets it as plain text.
		Throwable t = record.getThrown();
		if (t != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.close();
			// The newline is added only when there is already text, so a record with an empty
			// message carries just the trace.
			if (msg.length() > 0) msg.append("\n");
			msg.append(sw.getBuffer().toString());
		}
		this.level = record.getLevel();
		this.applicationName = applicationName;
		this.className = record.getSourceClassName();
		this.methodName = record.getSourceMethodName();
		this.message = msg.toString();

		// list of values sent by client
		Object[] objs = new Object[] { level.toString(), this.applicationName, className, this.methodName,
				this.message };
		// fromBytes reads tokens back in this array's order, so changing one without the other
		// shifts every field.
		setValue(arrayToString(objs));
	}

	/**
	 * Returns LogRecord for the message.
	 * 
	 * @return LogRecord used to log the msg.
	 */
	public LogRecord getLogRecord() {
		// The application name becomes a bracketed prefix of the message, and the source class
		// also serves as the logger name.
		LogRecord record = new LogRecord(level, "[" + applicationName + "] " + message);
		record.setLoggerName(className);
		record.setSourceClassName(className);
		record.setSourceMethodName(methodName);
		return record;
	}

	@Override
	public void fromBytes(byte[] b) {
		super.fromBytes(b);
		StringTokenizer tokens = getTokenizer();
		if (tokens == null) return;
		String v;
		if (tokens.hasMoreTokens()) {
			v = tokens.nextToken();
			// Level.parse throws IllegalArgumentException for a name it does not recognise, so a
			// bad first token stops the rest of the decoding.
			level = Level.parse(v);
		}
		if (tokens.hasMoreTokens()) applicationName = tokens.nextToken();
		if (tokens.hasMoreTokens()) className = tokens.nextToken();
		if (tokens.hasMoreTokens()) methodName = tokens.nextToken();
		if (tokens.hasMoreTokens()) message = tokens.nextToken();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}

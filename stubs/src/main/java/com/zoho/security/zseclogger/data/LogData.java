// A stand-in for the outside security logger library's log record, LogData, which no package registry serves.
// Holds a message key and a java.text.MessageFormat pattern with its arguments.
package com.zoho.security.zseclogger.data;

import java.text.MessageFormat;

public class LogData {

	private final String key;
	private final String pattern;
	private final Object[] args;

	public LogData(String key, String pattern, Object[] args) {
		this.key = key;
		this.pattern = pattern;
		this.args = args;
	}

	@Override
	public String toString() {
		return key + ": " + MessageFormat.format(pattern, args);
	}
}

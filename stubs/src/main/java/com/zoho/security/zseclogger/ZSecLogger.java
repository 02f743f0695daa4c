// A stand-in for the outside security logger library's ZSecLogger, which no package registry serves.
// It keeps every event it is given (read with getEvents()) and prints each event and log message to standard output.
package com.zoho.security.zseclogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zoho.security.zseclogger.data.Data;
import com.zoho.security.zseclogger.data.LogData;

public class ZSecLogger {

	private static final ZSecLogger LOGGER = new ZSecLogger();

	private final List<Data> events = Collections.synchronizedList(new ArrayList<Data>());

	public static ZSecLogger getLogger() {
		return LOGGER;
	}

	/**
	 * Writes the log message, when there is one, and the event
	 */
	public void log(LogData logData, Data data) {
		if (logData != null) {
			System.out.println("ZSecLogger log: " + logData);
		}
		System.out.println("ZSecLogger event: " + data);
		events.add(data);
	}

	public List<Data> getEvents() {
		return events;
	}
}

// A stand-in for the outside security logger library's event record, Data, which no package registry serves.
// Holds an event's severity, name, timer and values.
package com.zoho.security.zseclogger.data;

import java.util.Arrays;

import com.zoho.security.zseclogger.ExecutionTimer;

public class Data {

	private final String severity;
	private final String eventName;
	private final ExecutionTimer timer;
	private final Object[] values;

	public Data(String severity, String eventName, ExecutionTimer timer, Object[] values) {
		this.severity = severity;
		this.eventName = eventName;
		this.timer = timer;
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Data[" + severity + ", " + eventName + ", time=" + timer.getExecutionTime() + ", " + Arrays.toString(values) + "]";
	}
}

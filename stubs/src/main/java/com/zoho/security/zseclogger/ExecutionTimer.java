// A stand-in for the outside security logger library's ExecutionTimer, which no package registry serves.
// Measures the time between start() and stop(), in milliseconds.
package com.zoho.security.zseclogger;

public class ExecutionTimer {

	private long startNanos;
	private long stopNanos;

	public ExecutionTimer start() {
		startNanos = System.nanoTime();
		return this;
	}

	public void stop() {
		stopNanos = System.nanoTime();
	}

	/**
	 * @return the milliseconds between start() and stop()
	 */
	public long getExecutionTime() {
		return (stopNanos - startNanos) / 1000000L;
	}
}

// A stand-in for the outside log client library's LogClientThreadLocal, which no package registry serves.
// Holds the current thread's request id.
package com.zoho.logs.logclient;

public class LogClientThreadLocal {

	private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<String>();

	public static String getRequestID() {
		return REQUEST_ID.get();
	}

	public static void setRequestID(String requestId) {
		REQUEST_ID.set(requestId);
	}
}

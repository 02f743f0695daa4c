/*
 * Loads the default performance config, then times work for the URL-validation module under
 * request id "req-1". A recorder stopped at once adds nothing to the logger's shared event list.
 * One that runs 80 ms, past the 50 ms threshold, adds one event whose values are the module, the
 * request id and null.
 */
package com.zoho.security.performance.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.security.zseclogger.ZSecLogger;
import com.zoho.security.zseclogger.data.Data;

class PerformanceRecorderTest {

	@Test
	void reportsOnlyWorkOverTheDefaultThreshold() throws Exception {
		PerformanceRecorder.initPerformanceConfig(null);
		LogClientThreadLocal.setRequestID("req-1");
		String module = Module.Modules.URLVALIDATION.getValue();
		List<Data> events = ZSecLogger.getLogger().getEvents();
		// The logger's list is shared, so only growth past this size is counted.
		int before = events.size();

		PerformanceRecorder.startInstanceOf(module).stop();
		assertEquals(before, events.size(), "work under the 50 ms threshold is not reported");

		PerformanceRecorder slow = PerformanceRecorder.startInstanceOf(module);
		Thread.sleep(80);
		slow.stop();
		assertEquals(before + 1, events.size());
		// The request id set on this thread appears in the event.
		assertArrayEquals(new Object[] {module, "req-1", null}, events.get(before).getValues());
	}
}

/*
 * Checks the request thresholds that Configuration.isRequestEligibleToSend applies, using requests
 * built directly with a given number of calls. It also checks that a call made under a request
 * type with no thresholds is still counted in the request's call summary.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.sql.SQLCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThresholdRulesTest {

	/**
	 * Builds a Request outside InstrumentManager. The calls are added without being started, so
	 * only their count matters.
	 */
	private static Request requestWithCalls(int reqType, int noOfCalls) {
		Request req = new Request();
		req.start();
		req.setRequestType(reqType);
		req.setURL("/jobs");
		for (int i = 0; i < noOfCalls; i++) {
			req.addCall(new SQLCall());
		}
		return req;
	}

	/** A request threshold fires only above its value, with the issue id of that threshold. */
	@Test
	void requestThresholdIsStrictlyGreaterAndRaisesItsIssue(@TempDir File dir) throws Exception {
		File conf = new File(dir, "instrument-configuration.xml");
		Files.writeString(conf.toPath(), "<instrumentation><Request type=\"SCHEDULE_REQUEST\" duration=\"600000\" "
				+ "no-of-remote-calls=\"2\"/></instrumentation>");
		Configuration.load(conf.getPath(), true);
		int schedule = Request.requestType.SCHEDULE_REQUEST.ordinal();

		// With a limit of 2, exactly 2 calls is neither eligible nor an issue, and 3 calls is
		// both: the comparison is strictly greater.
		Request atLimit = requestWithCalls(schedule, 2);
		assertFalse(Configuration.isRequestEligibleToSend(atLimit));
		assertTrue(atLimit.getIssueVsValue().isEmpty());

		Request over = requestWithCalls(schedule, 3);
		assertTrue(Configuration.isRequestEligibleToSend(over));
		// The issue's value is the call count, 3.
		assertEquals(3L, over.getIssueVsValue().get(new Issue(over.getCallConf().getCallId(), (short) 101)).getValue());
	}

	/** A call of a request type without thresholds still reaches the request's summary. */
	@Test
	void callOfUnconfiguredRequestTypeIsStillSummarised() throws Exception {
		new CallConfParser().scan();
		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		// No threshold is configured for type 42.
		req.setRequestType(42);
		req.setCrossedSecurityFilter();
		SQLCall call = SQLCall.newInstance(1L, "select 1", "10.0.0.2", 5L, null);
		call.start();
		call.complete();
		// req is kept in a local, so its summary can still be read after
		// startInstrumentationAfresh.
		InstrumentManager.startInstrumentationAfresh();
		assertNotNull(req.getCallSummary().getCallStatsIfExists(call.getCallConf()));
		// A single completed call gives 1 in entry 6 of its stats.
		assertEquals(1L, req.getCallSummary().getCallStatsIfExists(call.getCallConf()).get(6));
	}
}

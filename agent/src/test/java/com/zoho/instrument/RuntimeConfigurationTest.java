/*
 * Registers runtime thresholds for request type 5 and overrides the SQL duration threshold to 0
 * for that type. It then runs a request of that type with two SQL calls and checks for three
 * issues: SQL duration, the request's issue 101 and issue 3. The file configuration covers only
 * WEB_REQUEST, with high thresholds, so the issues must come from the runtime thresholds.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.sql.SQLCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeConfigurationTest {

	/** A custom request type gets its own request thresholds (memory too), the web call thresholds, and its own call override. */
	@Test
	void customRequestTypeRaisesIssuesFromItsRuntimeThresholds(@TempDir File dir) throws Exception {
		File conf = new File(dir, "instrument-configuration.xml");
		Files.writeString(conf.toPath(), "<instrumentation><Request type=\"WEB_REQUEST\" duration=\"600000\">"
				+ "<SQL duration=\"600000\"/></Request></instrumentation>");
		Configuration.load(conf.getPath(), true);
		int custom = 5;
		// With two calls, issue 101 is expected below; ThresholdRulesTest shows that issue for a
		// call count above its limit.
		RuntimeConfiguration.addConfiguration(custom, RuntimeConfiguration.getConfigMapForRequest(600000, 1, 0, 0, 0));
		short sql = ObjectMapper.getCallConfByCallCode("SQL").getCallId();
		// A threshold of 0 lets each call's 2 ms duration cross it.
		RuntimeConfiguration.addCustomCallThresholds(custom, sql, "duration", 0);

		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		// The type is set right after the request starts and before any call runs.
		req.setRequestType(custom);
		req.setURL("/custom");
		req.setCrossedSecurityFilter();
		for (int i = 0; i < 2; i++) {
			SQLCall call = SQLCall.newInstance(1L, "select 1", "10.0.0.3", 5L, null);
			call.start();
			Thread.sleep(2);
			call.complete();
		}
		InstrumentManager.finishInstrumentation();

		// The issue id is read from the SQL call's configured "duration" parameter.
		short sqlDurationIssue = ObjectMapper.getCallConfByCallId(sql).getParamConf("duration").getIssueId();
		assertTrue(req.getIssueVsValue().containsKey(new Issue(sql, sqlDurationIssue)));
		assertTrue(req.getIssueVsValue().containsKey(new Issue(req.getCallConf().getCallId(), (short) 101)));
		// the memory threshold of 0 passed to getConfigMapForRequest
		assertTrue(req.getIssueVsValue().containsKey(new Issue(req.getCallConf().getCallId(), (short) 3)));
	}
}

/*
 * Runs requests through InstrumentManager from start to finish, with SQL calls inside them. The
 * first test loads a configuration whose SQL duration threshold is 0, swaps in a capturing client
 * for REQUEST data, and reads the payload back from the static queue that client fills. The second
 * shrinks the call arrays so the second call gets no number, and checks that a registered listener
 * still receives it.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.sql.SQLCall;
import com.zoho.instrument.sql.SQLObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreModelRequestTest {

	/**
	 * Static, because the client's sendDataToServer runs on the sender thread. The blocking queue
	 * lets the test wait with a timeout.
	 */
	static final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();

	/** Takes what the REQUEST holder's sender thread hands to its client. */
	static class CapturingClient implements StatsClient {
		public void initialize(String remoteIp, int port) {}
		public void sendDataToServer(Object metrics) { sent.add(metrics); }
		public void send() {}
		public ByteBuffer getByteBuffer() { return null; }
	}

	@Test
	void requestWithSlowSqlCallIsQueuedWithItsFiguresCallAndIssue(@TempDir File dir) throws Exception {
		File conf = new File(dir, "instrument-configuration.xml");
		// An SQL duration threshold of 0 makes any call cross it, while the request threshold of
		// 600000 is far beyond the test's run time.
		Files.writeString(conf.toPath(), "<instrumentation><Request type=\"WEB_REQUEST\" duration=\"600000\">"
				+ "<SQL duration=\"0\"/></Request></instrumentation>");
		Configuration.load(conf.getPath(), true);
		// The client is swapped in before any request runs, so the finished request reaches this
		// queue.
		MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST, new CapturingClient());

		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		req.setURL("/orders");
		req.setCrossedSecurityFilter();
		SQLCall call = SQLCall.newInstance(1L, "select 1", "10.0.0.1", 5L, null);
		call.start();
		// The 5 ms sleep gives the call a duration of at least 5, which the CALL_DURATION check
		// below relies on, and keeps it above the threshold of 0.
		Thread.sleep(5);
		call.complete();
		InstrumentManager.finishInstrumentation();

		RequestPayLoad payLoad = null;
		// Waits up to 20 s for each item and drops anything that is not the payload for "/orders".
		// The loop ends on a match, or when a poll times out and returns null, which leaves
		// payLoad null and fails the assertNotNull.
		for (Object o; payLoad == null && (o = sent.poll(20, TimeUnit.SECONDS)) != null; ) {
			payLoad = o instanceof RequestPayLoad && ((RequestPayLoad) o).getReqMap() != null && ((RequestPayLoad) o).getReqMap().get(Request.RequestMarshallerUtil.URL).equals("/orders") ? (RequestPayLoad) o : null;
		}
		assertNotNull(payLoad);
		// The expected issue is built from the call's own configuration: its call id and the issue
		// id of its "duration" parameter.
		Issue sqlDuration = new Issue(call.getCallConf().getCallId(), call.getCallConf().getParamConf("duration").getIssueId());
		assertTrue(payLoad.getIssueDetails().containsKey(sqlDuration));
		Map<Object, Object> reqMap = payLoad.getReqMap();
		// The single SQL call counts as one remote call.
		assertEquals(1L, reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS));
		assertTrue((Long) reqMap.get(Call.CallMarshallerUtil.CALL_DURATION) >= 5);
		// The only call and the only issue are each read from the entry under key 0 of their map.
		Map<?, ?> callMap = (Map<?, ?>) ((Map<?, ?>) reqMap.get(Request.RequestMarshallerUtil.CALLS)).get(0);
		assertEquals("SQL", callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
		Map<?, ?> issue = (Map<?, ?>) ((Map<?, ?>) reqMap.get(Request.RequestMarshallerUtil.ISSUES)).get(0);
		assertEquals(sqlDuration, IssueMarshaller.getIssue(issue));
		// finishInstrumentation leaves the thread with no current request.
		assertNull(InstrumentManager.getCurrentRequest());
	}

	/** A request whose call array is full leaves the next call unnumbered; a listener still gets its query. */
	@Test
	void unnumberedSqlCallStillReachesTheListener() throws Exception {
		List<Object> seen = new CopyOnWriteArrayList<Object>();
		RequestSubscriber.Listener listener = seen::add;
		// With both sizes at 1 the call array has room for "select 1" only, so "select 2" is left
		// without a number.
		Configuration.addInConstantsMap(Configuration.Constants.OUTER_ARRAY_SIZE, 1);
		Configuration.addInConstantsMap(Configuration.Constants.INNER_ARRAY_SIZE, 1);
		RequestSubscriber.register(listener);
		try {
			InstrumentManager.startInstrumentation();
			for (String query : new String[] {"select 1", "select 2"}) {
				SQLCall call = SQLCall.newInstance(1L, query, "10.0.0.1", 5L, null);
				call.start();
				call.complete();
			}
			InstrumentManager.finishInstrumentation();
		} finally {
			RequestSubscriber.unregister(listener);
			// Set back to 0 in finally, so a failure does not leave the limits at 1 for later
			// tests in the same JVM.
			Configuration.addInConstantsMap(Configuration.Constants.OUTER_ARRAY_SIZE, 0);
			Configuration.addInConstantsMap(Configuration.Constants.INNER_ARRAY_SIZE, 0);
		}
		// The listener also receives other objects, so the SQLObject is picked out by its query
		// text.
		SQLObject second = (SQLObject) seen.stream().filter(o -> o instanceof SQLObject && ((SQLObject) o).getQuery().equals("select 2")).findFirst().orElse(null);
		assertNotNull(second);
		assertNull(second.getCallNo());
	}
}

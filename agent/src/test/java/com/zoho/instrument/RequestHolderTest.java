/*
 * Drives RequestHolder's private periodic check through reflection to see which issues it raises
 * for requests still in progress, and checks the text dump of running requests. The call
 * configuration is scanned once before all tests. The first test keeps one request parked on a
 * latch in another thread, with its start moved 301 s back, while the test thread burns CPU in a
 * request of its own.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestHolderTest {

	@BeforeAll
	static void readCallConf() throws Exception {
		new CallConfParser().scan();
	}

	/** Ticks of the hang-thread identifier flag a busy request (11), a parked one (12) and an old one (13). */
	@Test
	void identifierFlagsHighCpuHungAndLongRunningRequests() throws Exception {
		// The method is private and static, so it is made accessible and invoked with a null
		// target.
		Method tick = RequestHolder.class.getDeclaredMethod("sendProblematicRequestsToServer");
		tick.setAccessible(true);
		Field cpuThreshold = RequestHolder.class.getDeclaredField("cpu_hogging_threshold_web");
		cpuThreshold.setAccessible(true);
		CompletableFuture<Request> parkedReq = new CompletableFuture<Request>();
		CountDownLatch release = new CountDownLatch(1);
		Thread parked = new Thread(() -> {
			InstrumentManager.startInstrumentation();
			parkedReq.complete(InstrumentManager.getCurrentRequest());
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			InstrumentManager.finishInstrumentation();
		});
		parked.start();
		Request hung = parkedReq.get();
		hung.setStartTime(System.currentTimeMillis() - 301000);
		// Waits until the thread is blocked in release.await, so the check sees it parked rather
		// than running.
		while (parked.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		int oldThreshold = cpuThreshold.getInt(null);
		// Lowered to 50 so that the busy request, about 400 of its 410 ms on CPU, crosses it. The
		// old value is restored in finally.
		cpuThreshold.setInt(null, 50);
		try {
			InstrumentManager.startInstrumentation();
			Request busy = InstrumentManager.getCurrentRequest();
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			// Spins until 400 ms of CPU have been used since the request began. The thread CPU
			// time comes in nanoseconds and is divided by 1000000 so both sides are in
			// milliseconds.
			while (mx.getCurrentThreadCpuTime() / 1000000 - busy.getInitialCpuTime() < 400) {
			}
			busy.setStartTime(System.currentTimeMillis() - 410); // alive 410 ms, of it 400 ms on CPU
			for (int i = 0; i < 6; i++) {
				tick.invoke(null);
			}
			// Finished before the assertions, so the busy request is no longer running when it is
			// checked.
			InstrumentManager.finishInstrumentation();
			short rq = busy.getCallConf().getCallId();
			assertTrue(busy.getIssueVsValue().containsKey(new Issue(rq, (short) 11)));
			assertEquals(Request.HIGH_CPU_STATUS, busy.getISFailed());
			assertFalse(busy.getExceptionTrace().isEmpty());
			assertTrue(hung.getIssueVsValue().containsKey(new Issue(rq, (short) 13)));
			assertTrue(hung.getIssueVsValue().containsKey(new Issue(rq, (short) 12)));
			assertEquals(Request.HANGED_STATUS, hung.getISFailed());
		} finally {
			cpuThreshold.setInt(null, oldThreshold);
			// Released in finally so the parked thread always ends, even when an assertion fails.
			release.countDown();
		}
	}

	/** The dump holds one line per running request: thread id, start, elapsed, URL and user. */
	@Test
	void writeDataToFileListsRunningRequestsOnly(@TempDir File dir) throws Exception {
		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		req.setURL("/running");
		req.setUserid(7);
		// The dump line begins with thread id and start time, each followed by "$".
		String prefix = req.getThreadID() + "$" + req.getStartTime() + "$";
		File file = new File(dir, "requests.txt");
		RequestHolder.writeDataToFile(file.getPath());
		InstrumentManager.finishInstrumentation();
		String line = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
		// \Q and \E quote the prefix literally; then come the elapsed digits, the URL and the user
		// id 7.
		assertTrue(line.matches("\\Q" + prefix + "\\E\\d+\\$/running\\$7"), line);

		// After finishInstrumentation the request is no longer running, so the second dump leaves
		// it out.
		RequestHolder.writeDataToFile(file.getPath());
		assertFalse(Files.readString(file.toPath()).contains(prefix));
	}
}

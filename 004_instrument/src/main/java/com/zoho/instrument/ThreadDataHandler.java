/*
 * Hung requests sit in a concurrent map shared by two threads: RequestHolder's checks add them
 * through addThreadInfo, and this class's daemon timer reads them. The timer starts when the class
 * is first loaded and runs every 60 seconds. Each run builds one row per request that is past the
 * threshold and not yet flagged, then flags it. An entry leaves the map through removeRequest,
 * when its request completes, or when its thread is gone.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the requests RequestHolder judged hung. Every minute the ones still running longer
 * than HANGED_THREAD_THRESHOLD (300000 ms when unset) are reported once, with their thread
 * details, as a HANGED_THREADS event.
 */
class ThreadDataHandler {

	/**
	 * Value: whether the request was already reported.
	 */
	private static ConcurrentHashMap<Request, Boolean> hangedRequests = new ConcurrentHashMap<Request, Boolean>();
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	private static Logger logger = Logger.getLogger(ThreadDataHandler.class.getName());

	static {
		// Built once and put at index 0 of every report. The count in the event leaves it out: two
		// hung threads give three rows and "No. of Hanged Threads:2".
		final ArrayList<String> headings = new ArrayList<String>();
		headings.add("Thread");
		headings.add("State");
		headings.add("URL");
		headings.add("SAS ID");
		headings.add("Started At");
		headings.add("Executing for");
		headings.add("Cpu Time(ms)");
		headings.add("Stack Trace");
		new Timer("Hanged-Thread-Reporter", true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					ArrayList<ArrayList<String>> rows = collectHangedThreads();
					if (rows.size() > 0) {
						rows.add(0, headings);
						Event.createEvent("HANGED_THREADS", "No. of Hanged Threads:" + (rows.size() - 1), "JVM", null, rows, "HANGED_THREADS_DETAILS", (long) (rows.size() - 1));
					}
				} catch (Throwable t) {
					// Catching Throwable keeps the timer running, since a java.util.Timer thread
					// stops for good when a task throws.
					logger.log(Level.SEVERE, "Exception while sending hanged threads to MI", t);
				}
			}
		}, 60000, 60000);
	}

	/**
	 * Called on every check while the request stays hung; only the first call registers it.
	 */
	static void addThreadInfo(Request req) {
		hangedRequests.putIfAbsent(req, Boolean.FALSE);
	}

	static void removeRequest(Request req) {
		hangedRequests.remove(req);
	}

	static ArrayList<ArrayList<String>> collectHangedThreads() {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		int threshold = Configuration.getFromConstantMap(Configuration.Constants.HANGED_THREAD_THRESHOLD);
		threshold = threshold == 0 ? 300000 : threshold;
		long currentTime = System.currentTimeMillis();
		for (Map.Entry<Request, Boolean> entry : hangedRequests.entrySet()) {
			Request req = entry.getKey();
			// Completed requests are not removed by RequestHolder, so they are dropped here.
			if (req.getISCompleted() == 0) {
				hangedRequests.remove(req);
				continue;
			}
			long executingFor = currentTime - req.getStartTime();
			// Entries below the threshold stay in the map for a later run. For example, a request
			// started 240000 ms ago is skipped, still skipped at exactly 300000, and reported at
			// 360000.
			if (entry.getValue() || executingFor <= threshold) {
				continue;
			}
			// ThreadMXBean returns null for a thread that is no longer alive, so its entry is
			// dropped.
			ThreadInfo info = mxBean.getThreadInfo(req.getThreadID());
			if (info == null) {
				hangedRequests.remove(req);
				continue;
			}
			ArrayList<String> row = new ArrayList<String>();
			row.add(info.getThreadName());
			row.add(info.getThreadState().name());
			row.add(req.getURL());
			row.add(req.getUserid() + "");
			row.add(new Date(req.getStartTime()) + "");
			row.add(TEHandler.getDuration(executingFor));
			row.add((TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getInitialCpuTime()) + "");
			row.add(Request.convertArrayToString(req.currentThread.getStackTrace()));
			rows.add(row);
			// Writes through to the map, so later runs skip this request.
			entry.setValue(Boolean.TRUE);
		}
		return rows;
	}
}

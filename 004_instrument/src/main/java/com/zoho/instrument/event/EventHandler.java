package com.zoho.instrument.event;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.RequestHolder;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends events on the PACKETLOSS (JVM) socket. An event needs a configuration; the same name and
 * source is not sent again within the configured repeat frequency. The clear time and the
 * clear-on-restart flag go with the event, and the server clears it when it does not repeat.
 * Called from GC notifications and timers: quick, never throws.
 */
public class EventHandler {

	private static Logger logger = Logger.getLogger(EventHandler.class.getName());

	/**
	 * name + source to the time it was last sent.
	 */
	private static ConcurrentHashMap<String, Long> lastSentTime = new ConcurrentHashMap<String, Long>();

	public static void add(Event event) {
		try {
			String eventName = event.getName();
			if (!Configuration.hasEventConfig(eventName)) {
				logger.log(Level.INFO, "No configuration for event " + eventName + ", so it is dropped");
				return;
			}
			Long repeatFreq = Configuration.getEventRepeatFreq(eventName);
			String key = eventName + "$" + event.getSource();
			long now = event.getTime();
			Long lastSent = lastSentTime.get(key);
			if (lastSent != null && repeatFreq != null && now - lastSent < repeatFreq) {
				return;
			}
			lastSentTime.put(key, now);
			if (event.isMemMapNeeded()) {
				writeMemMap(event);
			}
			MetricHolder holder = MetricHolder.getHolder(MetricHolder.MetricHolderType.PACKETLOSS);
			if (holder != null) {
				holder.addMetrics(event);
			}
		} catch (Throwable t) {
			logger.log(Level.INFO, "Exception while adding event", t);
		}
	}

	/**
	 * With ENABLE_MEM_MAP on, the requests running when the event happened are written to
	 * <java.io.tmpdir>/mi_event_<name>_<time>.txt.
	 */
	private static void writeMemMap(Event event) throws Exception {
		if (Configuration.getFromConstantMap(Configuration.Constants.ENABLE_MEM_MAP) != 1) {
			return;
		}
		String fileName = System.getProperty("java.io.tmpdir") + File.separator + "mi_event_" + event.getName() + "_" + event.getTime() + ".txt";
		RequestHolder.writeDataToFile(fileName);
	}

	public static class EventConfig {
		private String eventName;
		private Long clearEventTime;
		private Long repeatFreq;
		private boolean clearOnRestart;

		public EventConfig(String eventName, Long clearEventTime, Long repeatFreq, boolean clearOnRestart) {
			this.eventName = eventName;
			this.clearEventTime = clearEventTime;
			this.repeatFreq = repeatFreq;
			this.clearOnRestart = clearOnRestart;
		}

		public Long getClearEventTime() {
			return clearEventTime;
		}

		public Long getRepeatFreq() {
			return repeatFreq;
		}

		public boolean getClearOnRestart() {
			return clearOnRestart;
		}
	}
}

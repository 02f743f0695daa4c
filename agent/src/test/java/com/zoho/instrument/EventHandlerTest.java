/*
 * Checks that an event added to EventHandler reaches the PACKETLOSS client, and that it is sent
 * once per source. Raising the same name twice from port 18080 yields one delivery, and port 18443
 * yields its own. The capturing client is set before TSHandler.initialize and before any event is
 * raised.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventHandlerTest {

	/**
	 * Static, because the client is called on the sender thread; only Event objects are kept.
	 */
	static final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

	/** Takes the events the PACKETLOSS holder's sender thread hands to its client. */
	static class EventClient implements StatsClient {
		public void initialize(String remoteIp, int port) {}
		public void sendDataToServer(Object metrics) { if (metrics instanceof Event) events.add((Event) metrics); }
		public void send() {}
		public ByteBuffer getByteBuffer() { return null; }
	}

	/** Raised as the Tomcat pool check raises it: sent once per repeat period and source. */
	@Test
	void configuredEventReachesTheClientOncePerSourceWithinItsRepeatPeriod() throws Exception {
		MonitoringClient.setClient(MetricHolder.MetricHolderType.PACKETLOSS, new EventClient());
		TSHandler.initialize();
		Event first = raise("TOMCAT_THREADS_EXHAUSTED", "18080");
		raise("TOMCAT_THREADS_EXHAUSTED", "18080");
		Event other = raise("TOMCAT_THREADS_EXHAUSTED", "18443");
		// assertSame shows the object raised first is the one delivered. The next item delivered
		// is the 18443 event, so the repeat from 18080 was not sent.
		assertSame(first, events.poll(20, TimeUnit.SECONDS));
		assertSame(other, events.poll(5, TimeUnit.SECONDS));
		// The value set in raise arrives unchanged.
		assertEquals(95L, other.getEventVal());
	}

	private static Event raise(String name, String port) {
		// The port appears both in the message text and in the next argument, so the two ports
		// differ in each.
		Event event = Event.getEvent(name, "Connector Port:" + port, port, "JVM_EVENT");
		event.setEventVal(95L);
		event.setThreshold(90L);
		event.setMemMapNeeded(true);
		EventHandler.add(event);
		return event;
	}
}

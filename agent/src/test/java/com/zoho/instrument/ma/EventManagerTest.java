/*
 * Starts the MI server with two "mics" handshake headers and initiates instrumentation against it,
 * which fills MICSConf. It then sends one Event through each MICSEventManager instance and waits
 * up to 15 s for each on its own socket. The data helper takes the map under key -4 of a message.
 * The int user id comes back as Long 5. Property values arrive as strings, with their types in a
 * second map.
 */
package com.zoho.instrument.ma;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zoho.instrument.InstrumentInitiator;

import stubs.mi.MIServer;

/**
 * Events from both managers reach the MI server stand-in on the sockets the "mics" handshake named;
 * the handshake's answer also fills MICSConf.
 */
class EventManagerTest
{
	@Test
	void anEventSentThroughEachManagerArrivesDecodedOnItsSocket() throws Exception
	{
		MIServer mi = new MIServer();
		mi.addHeader("mics", "mics.serviceid", "42");
		mi.addHeader("mics", "inproduct.domain", "inproduct.test");
		mi.start(0);
		try
		{
			// The handshake happens inside initiate, so MICSConf is already filled when it
			// returns.
			InstrumentInitiator.initiate("http", mi.getDomain(), "127.0.0.1", "8080");
			assertEquals("42", MICSConf.getServiceID());
			assertEquals("inproduct.test", MICSConf.getInproductDomain());

			Event used = new Event();
			used.setName("export");
			used.setPath("/api/export");
			used.setUserID(5);
			used.setProperty("rows", 12L);
			MICSEventManager.getZMICSInstance().sendEvent(used);
			Event invited = new Event();
			invited.setName("invite");
			invited.setGroupID(99);
			invited.setProperty("admin", true);
			MICSEventManager.getMICSEInstance().sendEvent(invited);

			// The holders' senders start 5 s after the first event.
			Map<?, ?> service = data(mi.awaitMessage(m -> m.socketName.equals("FEATURE_TRACKER"), 15000));
			assertEquals("export", service.get(3));
			assertEquals("/api/export", service.get(4));
			assertEquals(5L, service.get(2));
			// The service-wide event carries the SERVICE ordinal; the group event below carries
			// ENTERPRISE.
			assertEquals(Scope.SERVICE.ordinal(), service.get(10));
			// 12L arrives as the string "12", and its type appears separately as "NUMBER".
			assertEquals(Map.of("rows", "12"), service.get(11));
			assertEquals(Map.of("rows", "NUMBER"), service.get(12));

			Map<?, ?> group = data(mi.awaitMessage(m -> m.socketName.equals("MICSE_EVENT"), 15000));
			assertEquals("invite", group.get(3));
			assertEquals(99L, group.get(1));
			assertEquals(Scope.ENTERPRISE.ordinal(), group.get(10));
			assertEquals(Map.of("admin", "true"), group.get(11));
		}
		finally
		{
			mi.stop();
		}
	}

	static Map<?, ?> data(MIServer.Message message)
	{
		// Null means awaitMessage ran out its 15 s without a matching message.
		assertNotNull(message, "no message came");
		return (Map<?, ?>) message.data.get(-4);
	}
}

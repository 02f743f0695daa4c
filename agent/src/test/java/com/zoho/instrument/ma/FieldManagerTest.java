/*
 * Runs field-manager calls over HTTPS against a loopback servlet. The servlet is started once for
 * the class with the trust store named by system properties, and service id 42 is given to
 * MICSInitializer. Field changes are checked by reading the fields back per scope and group.
 * Stored data is checked by asking the servlet directly with service id, scope ordinal, group,
 * field name and 5. setData on an unknown field must fail in the caller. A burst over the
 * per-second limit must be refused.
 */
package com.zoho.instrument.ma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.fieldmanager.FieldManagerServlet;

/**
 * Field-manager calls over HTTPS to the loopback stand-in, whose certificate the run trusts through
 * javax.net.ssl.trustStore (the stand-in makes that file when it is missing).
 */
class FieldManagerTest
{
	/**
	 * Shared by all tests, which is why each test works on its own group id: 99, 98, 7, 8 or 9.
	 */
	static FieldManagerServlet servlet;

	@BeforeAll
	static void start() throws Exception
	{
		servlet = FieldManagerServlet.start(new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"));
		MICSInitializer.initialize("42", "127.0.0.1:" + servlet.getPort());
	}

	@AfterAll
	static void stop()
	{
		servlet.stop();
	}

	/**
	 * Maps field name to type; if two fields share a name, the last one visited wins.
	 */
	static Map<String, DataType> types(Set<Field> fields)
	{
		Map<String, DataType> types = new HashMap<>();
		fields.forEach(f -> types.put(f.getName(), f.getType()));
		return types;
	}

	@Test
	void fieldsAddedUpdatedAndDeletedComeBackPerScopeAndGroup() throws Exception
	{
		IFieldManager service = MICSFieldManager.getZMICSInstance();
		service.addFields(Set.of(new Field("plan", DataType.STRING), new Field("seats", DataType.NUMBER)));
		service.addField(new Field("trial", DataType.BOOLEAN));
		service.updateField(new Field("plan", DataType.NUMBER));
		// plan goes from STRING to NUMBER and trial is removed, leaving plan and seats, both
		// NUMBER.
		service.deleteField(new Field("trial", DataType.BOOLEAN));

		IFieldManager group = MICSFieldManager.getMICSEInstance(99);
		group.addFields(Set.of(new Field("region", DataType.STRING), new Field("since", DataType.NUMBER)));
		group.updateFields(Set.of(new Field("since", DataType.DATETIME)));
		// since becomes DATETIME and region is removed, so only since remains in group 99.
		group.deleteFields(Set.of(new Field("region", DataType.STRING)));

		assertEquals(Map.of("plan", DataType.NUMBER, "seats", DataType.NUMBER), types(service.getFields()));
		assertEquals(Map.of("since", DataType.DATETIME), types(group.getFields()));
		// Group 98 was never touched, so it has no fields and does not share group 99's.
		assertEquals(Map.of(), types(MICSFieldManager.getMICSEInstance(98).getFields()));
	}

	@Test
	void dataOfEachTypeIsStored() throws Exception
	{
		IFieldManager fm = MICSFieldManager.getMICSEInstance(7);
		fm.addFields(Set.of(new Field("seats", DataType.NUMBER), new Field("ratio", DataType.DECIMAL), new Field("plan", DataType.STRING),
				new Field("paid", DataType.BOOLEAN), new Field("renewal", DataType.DATETIME)));
		// Each value is stored under the same 5 and read back from the servlet with it.
		fm.setData("seats", 5, 10L);
		fm.setData("ratio", 5, 0.5);
		fm.setData("plan", 5, "gold");
		fm.setData("paid", 5, true);
		fm.setData("renewal", 5, new Date(86400000L));

		int scope = Scope.ENTERPRISE.ordinal();
		assertEquals(10L, servlet.getData(42, scope, 7, "seats", 5));
		assertEquals(0.5, servlet.getData(42, scope, 7, "ratio", 5));
		assertEquals("gold", servlet.getData(42, scope, 7, "plan", 5));
		assertEquals(true, servlet.getData(42, scope, 7, "paid", 5));
		// A Date of 86400000 ms must come back equal, so the stored instant survives the round
		// trip.
		assertEquals(new Date(86400000L), servlet.getData(42, scope, 7, "renewal", 5));
	}

	@Test
	void dataForAFieldThatIsNotThereIsRefusedAtTheCaller()
	{
		// The message names the missing field.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> MICSFieldManager.getMICSEInstance(8).setData("nosuch", 5, 1L));
		assertEquals("no such field: nosuch", e.getMessage());
	}

	@Test
	void aBurstOverTheLimitIsRefused() throws Exception
	{
		// Call 250 is refused when call 1 was less than a second before it; on a slow machine a
		// later call, once 250 fall within one second. Four threads keep the pace up on a busy machine.
		IFieldManager fm = MICSFieldManager.getMICSEInstance(9);
		// Shared by the four threads; each loop stops at the first refusal or once 1000 calls have
		// succeeded.
		AtomicInteger sent = new AtomicInteger();
		AtomicReference<RuntimeException> refused = new AtomicReference<>();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread(() -> {
				while (refused.get() == null && sent.get() < 1000)
				{
					try
					{
						fm.getFields();
						sent.incrementAndGet();
					}
					catch (RuntimeException e)
					{
						// compareAndSet keeps only the first refusal; later ones are dropped.
						refused.compareAndSet(null, e);
					}
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads)
		{
			thread.join();
		}
		assertNotNull(refused.get(), "no call refused");
		assertTrue(refused.get().getMessage().startsWith("MICSRequest Limit reached"), refused.get().getMessage());
		// sent counts successes only, so a refusal at call 250 leaves at least 249.
		assertTrue(sent.get() >= 249, "refused after " + sent);
	}
}

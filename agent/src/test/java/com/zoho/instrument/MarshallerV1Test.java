package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.MIIOAnalytics;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class MarshallerV1Test {

    /** Sets and enums would otherwise arrive as their toString text. */
    @Test
    void payLoadGoesOverTheWireWithTheEnvelopeAndConvertedCollections() throws Exception {
        Map<Object, Object> callMap = new ConcurrentHashMap<>();
        callMap.put(101, new LinkedHashSet<>(Arrays.asList("a", "b")));
        callMap.put(102, StatsVO.Space.FRAMEWORK);
        Map<Issue, PayLoadValue> issues = new HashMap<>();
        issues.put(new Issue((short) 3, (short) 13), new PayLoadValue(42L, true));

        Map sent = Marshaller.marshall(new CallPayLoad(callMap, null, issues));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Marshaller.writeDataToOutputStream(sent, new DataOutputStream(bytes));
        Map got = SimpleBinaryMarshaller.unpackMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(3, got.get(Marshaller.VERSION));
        assertEquals((int) MarshallerV1.CALL_PAYLOAD, got.get(MarshallerV1.DATA_TYPE));
        Map data = (Map) got.get(MarshallerV1.DATA);
        Map call = (Map) data.get(1);
        assertEquals(Map.of(0, "a", 1, "b"), call.get(101));
        assertEquals(StatsVO.Space.FRAMEWORK.ordinal(), call.get(102));
        Map issue = (Map) ((Map) data.get(3)).get(0);
        assertEquals(13, IssueMarshaller.getIssue(issue).getIssueId());
        assertEquals(42L, IssueMarshaller.getValue(issue));
    }

    /** Counters are {rx, tx}; each run takes what was counted since the last one. */
    @Test
    void compressMapTakesTheCountedBytes() {
        ConcurrentHashMap<MIIOAnalytics.IPPort, AtomicLong[]> map = new ConcurrentHashMap<>();
        map.put(new MIIOAnalytics.IPPort("10.1.2.3", 443), new AtomicLong[] { new AtomicLong(100), new AtomicLong(7) });

        Set<Map<Integer, Object>> set = MarshallerV1.compressMap(map);

        Map<Integer, Object> io = set.iterator().next();
        assertEquals("10.1.2.3", IOBytesMarshaller.getDestination(io));
        assertEquals(443, IOBytesMarshaller.getPort(io));
        assertEquals(100L, IOBytesMarshaller.getRx(io));
        assertEquals(7L, IOBytesMarshaller.getTx(io));
        assertTrue(map.isEmpty());
    }
}

package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MIIOAnalytics;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class MarshallerV1Test {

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

package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.http.HTTPCall;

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

    /** A call whose URL was never set loads back from its own map, URL and all that follows it. */
    @Test
    void httpCallWithoutUrlLoadsBackFromItsMap() {
        HTTPCall call = new HTTPCall();
        call.setStatus(503);
        call.setReadTimeout(2000);
        HTTPCall loaded = new HTTPCall();
        loaded.loadValues(call.asMap());
        assertEquals(503, loaded.getStatus());
        assertEquals(2000, loaded.getReadTimeout());
    }
}

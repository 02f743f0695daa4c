package com.zoho.instrument.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.MICallInterface;
import java.net.MIIOAnalytics;
import java.net.MIIOAnalytics.IPPort;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class MIIOAnalyticsTest
{
    /** Records what the bridge hands to the thread's call. */
    static class RecordingCall implements MICallInterface
    {
        final Map<String, Long> bytes = new HashMap<>();
        public void complete() { }
        public void complete(Throwable t) { }
        public void addRx(IPPort p, long n) { bytes.merge("rx " + p, n, Long::sum); }
        public void addTx(IPPort p, long n) { bytes.merge("tx " + p, n, Long::sum); }
        /**
         * The ssl overloads record nothing; the bridge's add calls only the two-argument forms.
         */
        public void addRx(IPPort p, long n, boolean ssl) { }
        public void addTx(IPPort p, long n, boolean ssl) { }
    }

    @Test
    void countsBytesPerIpPortAndHandsThemToTheThreadsCall() throws Exception
    {
        InetAddress addr = InetAddress.getByAddress(new byte[] { 127, 0, 0, 7 });
        // Both maps are static and live for the whole JVM, so reading them first starts this test
        // from empty maps.
        MIIOAnalytics.getMap();
        MIIOAnalytics.getSocketMap();

        MIIOAnalytics.addTX(addr, 8080, 10);        // no call bound: traffic map only
        RecordingCall call = new RecordingCall();
        MIIOAnalytics.setThreadLocal(call);
        MIIOAnalytics.addRX(addr, 8080, 100);
        MIIOAnalytics.addRX(addr, 8080, -1);        // EOF is not a byte count
        MIIOAnalytics.addTX(addr, 8080, 5L);
        MIIOAnalytics.removeThreadLocal();
        MIIOAnalytics.addRX(addr, 8080, 1);

        assertEquals(Map.of("rx 127.0.0.7:8080", 100L, "tx 127.0.0.7:8080", 5L), call.bytes);
        IPPort key = new IPPort("127.0.0.7", 8080);
        ConcurrentHashMap traffic = (ConcurrentHashMap) MIIOAnalytics.getMap();
        AtomicLong[] rxTx = (AtomicLong[]) traffic.get(key);
        assertEquals(101, rxTx[0].get());
        assertEquals(15, rxTx[1].get());
        AtomicLong[] inCall = (AtomicLong[]) MIIOAnalytics.getSocketMap().get(key);
        assertEquals(100, inCall[0].get());
        assertEquals(5, inCall[1].get());
        // The earlier getMap swapped in a fresh map, and nothing has been counted since, so this
        // read is empty.
        assertTrue(MIIOAnalytics.getMap().isEmpty(), "what was handed over is not counted again");
    }
}

/*
 * Runs the agent in a child JVM against MIServer and waits until every metric socket has completed
 * a handshake. It then waits for one message of each kind and checks that MIServer recorded no
 * errors. The child runs App with the server's domain as its argument. The parent passes on its
 * --patch-module options and class path so the child loads the same classes. The child process and
 * the server are stopped in finally, however the test ends.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import stubs.mi.MIServer;

/**
 * The agent started against the MI stand-in in a JVM of its own (clients are kept per JVM): every
 * metric type connects, then request payloads, time series, histograms, GC figures and the
 * per-minute server metrics arrive decoded. Server metrics are due 65 s after their minute.
 */
class MIServerEndToEndTest {

    @Test
    void everyMetricTypeConnectsAndItsDataArrivesDecoded() throws Exception {
        MIServer mi = new MIServer();
        mi.start(0);
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (int i = 0; i < jvmArgs.size(); i++) {
            // Only --patch-module options are copied. The form "--patch-module=..." is one
            // argument, while a bare "--patch-module" takes the next argument as its value, hence
            // the extra ++i.
            if (jvmArgs.get(i).startsWith("--patch-module")) {
                command.add(jvmArgs.get(i));
                if (jvmArgs.get(i).equals("--patch-module")) {
                    command.add(jvmArgs.get(++i));
                }
            }
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), App.class.getName(), mi.getDomain()));
        // The child's output goes to a temp log file, so an unread pipe cannot fill up and block
        // the child.
        Process app = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(File.createTempFile("mi-e2e-app", ".log")).start();
        try {
            // The socket names expected in the handshakes, one for each metric type.
            Set<String> types = Set.of("REQUEST", "LINE", "HISTOGRAM", "QUERY", "PACKETLOSS", "SERVERMETRICS", "PAYLOAD");
            Set<String> connected = new HashSet<>();
            // Rereads the handshakes every 200 ms for up to 60 s; the set absorbs repeats. On
            // failure, the assertion message prints the names that did connect.
            for (long end = System.currentTimeMillis() + 60000; !connected.containsAll(types) && System.currentTimeMillis() < end; Thread.sleep(200)) {
                for (Properties handshake : mi.getHandshakes()) {
                    connected.add(handshake.getProperty("socketname"));
                }
            }
            assertTrue(connected.containsAll(types), connected.toString());

            // Each wait lasts up to 180 s, enough to cover the next minute boundary (up to 60 s)
            // plus the 65 s delay of server metrics.
            long wait = 180000;
            assertNotNull(mi.awaitMessage(type("REQUEST", MarshallerV1.REQUEST_PAYLOAD), wait));
            assertNotNull(mi.awaitMessage(type("LINE", MarshallerV1.TIMESERIES), wait));
            assertNotNull(mi.awaitMessage(type("HISTOGRAM", MarshallerV1.HISTOGRAM).and(m -> m.toString().contains("URL, 3=Response")), wait));
            // Matched by the text of the decoded map; the System.gc in App gives the child GC
            // figures to report.
            assertNotNull(mi.awaitMessage(type("PACKETLOSS", MarshallerV1.TIMESERIES).and(m -> m.toString().contains("=jvmgc")), wait));
            MIServer.Message server = mi.awaitMessage(m -> m.socketName.equals("SERVERMETRICS"), wait);
            assertNotNull(server);
            // App's requests use the URLs /e2e/0, /e2e/1 and /e2e/2.
            assertTrue(server.data.get("urls").toString().contains("url=/e2e/"));
            assertEquals(Set.of(), new HashSet<>(mi.getErrors()));
        } finally {
            app.destroyForcibly();
            mi.stop();
        }
    }

    private static Predicate<MIServer.Message> type(String socket, short dataType) {
        // Widening the short to an Integer lets it equal a decoded Integer; a Short would never be
        // equal.
        return m -> m.socketName.equals(socket) && Integer.valueOf(dataType).equals(((Map) m.data).get(MarshallerV1.DATA_TYPE));
    }

    /** The application: starts the agent's clients, serves three requests with an issue, runs a GC. */
    static class App {
        public static void main(String[] args) throws Exception {
            System.setProperty("com.zoho.instrument.req.chain", "true");
            // initialize blocks until every client is connected, so it runs aside.
            Thread init = new Thread(() -> {
                try {
                    InstrumentInitiator.initialize(args[0], "8080", "no-such-instrument-configuration.xml", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // As a daemon it never keeps the child JVM alive on its own; the child ends when the
            // parent destroys it.
            init.setDaemon(true);
            init.start();
            // No request starts until initialization is reported complete.
            while (!InstrumentManager.isInitComplete()) {
                Thread.sleep(100);
            }
            for (int i = 0; i < 3; i++) {
                InstrumentManager.startInstrumentation();
                Request req = InstrumentManager.getCurrentRequest();
                req.setURL("/e2e/" + i);
                req.addIssue(new Issue((short) 1, (short) 13), new PayLoadValue(5L, true));
                InstrumentManager.finishInstrumentation();
            }
            System.gc();
            // Keeps the child alive so its senders keep running until destroyForcibly.
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}

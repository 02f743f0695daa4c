/*
 * Launches a second JVM carrying the agent jar and a patched java.base, runs App in it, and checks
 * that the MI server receives the APP, DNS and HTTP calls and the per-ip:port byte counts that
 * App's work produced. App gets the byte-code XML, the MI domain and the configuration as
 * arguments. It does its work inside one instrumented request, prints its server port, then blocks
 * on stdin. A reader thread gathers the child's output and completes a future with that port. Once
 * every metric is found, the test writes a newline so main returns, and it expects the JVM to end
 * within 30 s.
 */
package com.zoho.instrument.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.mi.MIServer;

/** Runs a JVM with the built agent and checks what reaches the MI server stand-in. */
class AgentJvmIT
{
    /** The method the program's own byte-code XML wraps in an APPCall. */
    public static class Work
    {
        public String run(String name) { return name; }
    }

    /** The program: args = own byte-code XML, MI domain, instrument-configuration.xml. */
    public static class App
    {
        public static void main(String[] args) throws Exception
        {
            // The rules are loaded before anything touches Work, so the rule for Work.run is in
            // place by the time new Work() runs.
            new BCIXmlParser().loadFromFile(args[0]);
            // On failure the child exits with status 2 and never prints the port line, so the test
            // fails on its 120 s wait and prints the child's output.
            if (!InstrumentInitiator.initialize("http", args[1], "8080", args[2], true, true))
            {
                System.exit(2);
            }
            // Port 0 lets the system pick a free loopback port, which is read back below and
            // reported to the test.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Every request gets a 200 reply with the 5-byte body, which is the status the HTTP
            // check looks for.
            server.createContext("/", e -> { byte[] b = "hello".getBytes(); e.sendResponseHeaders(200, b.length); e.getResponseBody().write(b); e.close(); });
            server.start();
            int port = server.getAddress().getPort();
            // The work, the lookup and the HTTP exchange all run between start and finish, so they
            // belong to one instrumented request.
            InstrumentManager.startInstrumentation();
            InstrumentManager.getCurrentRequest().setCrossedSecurityFilter();
            new Work().run("it-work");
            // This lookup of "localhost" is the one the DNS check matches by name.
            InetAddress.getByName("localhost");
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
            Thread.sleep(20);
            InstrumentManager.finishInstrumentation();
            // The line is printed only after the request is finished; the reader thread parses the
            // port from it.
            System.out.println("app-port " + port);
            // main returns once the test has seen the metrics: the agent's threads must let the JVM end
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            // Reached only after the test has written a line to stdin.
            server.stop(0);
        }
    }

    /** True when some map inside the value (at any depth) satisfies the test. */
    static boolean anyMap(Object value, Predicate<Map<?, ?>> test)
    {
        // Only map values are descended into, depth first, so a map held inside a list or an array
        // is never reached.
        if (value instanceof Map)
        {
            Map<?, ?> map = (Map<?, ?>) value;
            if (test.test(map))
            {
                return true;
            }
            for (Object v : map.values())
            {
                if (anyMap(v, test))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @TempDir
    Path dir;

    @Test
    void agentReportsWrappedMethodDnsHttpAndBytesPerIpPortThenLetsTheJvmExit() throws Exception
    {
        MIServer mi = new MIServer();
        mi.start(0);
        Path byteCode = dir.resolve("byte-code.xml");
        // setAppCall($1) at method entry hands the call the argument "it-work", which the APP
        // check expects under key 1.
        Files.writeString(byteCode, "<classes><class name='com/zoho/instrument/agent/AgentJvmIT$Work' call='com.zoho.instrument.APPCall'>"
            + "<method name='run' operation='instrument_method' params='java.lang.String' setters-at-method-entry='setAppCall($1)'/>"
            + "</class></classes>");
        Path conf = dir.resolve("instrument-configuration.xml");
        Files.writeString(conf, "<instrumentation><Constants io-data-interval='1000'/>"
            + "<Request type='WEB_REQUEST' duration='0' no-of-remote-calls='0'>"
            + "<APP duration='-1'/><DNS duration='-1'/><HTTP duration='-1'/></Request></instrumentation>");
        // The test classes' own location becomes the child's classpath, so App and Work load from
        // the same build output.
        Path testClasses = Path.of(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The boot jar is patched into java.base because the bridge classes live in package
        // java.net; redirectErrorStream merges stderr so the one reader sees everything.
        Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--patch-module", "java.base=" + System.getProperty("boot.jar"), "-javaagent:" + System.getProperty("agent.jar"),
            "-cp", testClasses.toString(), App.class.getName(),
            byteCode.toString(), mi.getDomain(), conf.toString()).redirectErrorStream(true).start();
        CompletableFuture<Integer> appPort = new CompletableFuture<>();
        StringBuilder output = new StringBuilder();
        // output is guarded because this thread appends to it while the test thread may print it
        // on failure.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream())))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    synchronized (output) { output.append(line).append('\n'); }
                    if (line.startsWith("app-port "))
                    {
                        // substring(9) skips the 9 characters of "app-port ".
                        appPort.complete(Integer.valueOf(line.substring(9)));
                    }
                }
            }
            catch (Exception e)
            {
                // Failing the future makes the wait below throw at once instead of running out its
                // 120 s.
                appPort.completeExceptionally(e);
            }
        });
        // A daemon, so a read that never ends cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        try
        {
            // The long timeout covers starting a JVM with the agent and transforming classes.
            int port = appPort.get(120, java.util.concurrent.TimeUnit.SECONDS);
            // Each check scans every nested map of each message until one holds "APP" under 105
            // and the work's argument under 1; messages that don't match are skipped for up to 30
            // s.
            assertNotNull(mi.awaitMessage(m -> anyMap(m.data, c -> "APP".equals(c.get(105)) && "it-work".equals(c.get(1))), 30000), "APP call");
            assertNotNull(mi.awaitMessage(m -> anyMap(m.data, c -> "DNS".equals(c.get(105)) && "localhost".equals(c.get(1))), 30000), "DNS call");
            assertNotNull(mi.awaitMessage(m -> anyMap(m.data, c -> "HTTP".equals(c.get(105)) && Integer.valueOf(200).equals(c.get(3))), 30000), "HTTP call");
            // each traffic message holds one interval's bytes, so the request's and the response's may come apart
            assertNotNull(mi.awaitMessage(m -> anyMap(m.data, c -> "127.0.0.1".equals(c.get(1)) && Integer.valueOf(port).equals(c.get(2))
                && ((Number) c.get(3)).longValue() > 0), 30000), "bytes sent to 127.0.0.1:" + port);
            // Received bytes are checked under key 4 as a separate message; matching on the
            // server's port keeps other traffic out.
            assertNotNull(mi.awaitMessage(m -> anyMap(m.data, c -> "127.0.0.1".equals(c.get(1)) && Integer.valueOf(port).equals(c.get(2))
                && ((Number) c.get(4)).longValue() > 0), 30000), "bytes received from 127.0.0.1:" + port);
            // The newline ends the readLine in App.main, letting main return.
            app.getOutputStream().write('\n');
            app.getOutputStream().flush();
            // waitFor returns false only if the JVM is still up after 30 s.
            assertTrue(app.waitFor(30, java.util.concurrent.TimeUnit.SECONDS), "JVM still running after main returned");
        }
        catch (Throwable t)
        {
            // The child's merged output is printed on any failure, including an assertion failure.
            synchronized (output) { System.out.println(output); }
            throw t;
        }
        finally
        {
            // Runs in every case, so a child still running is killed and the MI server's port is
            // released.
            app.destroyForcibly();
            mi.stop();
        }
    }
}

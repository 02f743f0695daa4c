/*
 * Wraps a real HttpURLConnection to a loopback server that waits 100 ms before replying. The
 * status and then the body are read through ExtendedURLConnection. The test then checks that the
 * HTTPCall metric's duration covers the server's delay.
 */
package com.zoho.instrument.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import org.junit.jupiter.api.Test;

class ExtendedURLConnectionTest
{
    /** The usual order, status first and then the body: the call covers the server's 100 ms. */
    @Test
    void callTimedFromConnectWhenStatusIsReadFirst() throws Exception
    {
        // Loopback only, and port 0 picks a free port that the URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", e -> {
            // The sleep sets the lower bound for the duration asserted at the end.
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
            byte[] b = "ok".getBytes();
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        server.start();
        try
        {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The metric is made before the connection exists; openConnection does not connect, so
            // the connection happens inside the wrapper.
            HTTPCall metric = HTTPCall.newInstance(url);
            ExtendedURLConnection connection = new ExtendedURLConnection(url, (HttpURLConnection) url.openConnection(), metric);
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream())
            {
                assertEquals("ok", new String(in.readAllBytes()));
            }
            assertEquals(0, metric.getISCompleted());
            // The duration reaches 100 ms only if timing began before the server's sleep ended,
            // that is, no later than the connect that getResponseCode makes.
            assertTrue(metric.getDuration() >= 100, "duration " + metric.getDuration());
        }
        finally
        {
            server.stop(0);
        }
    }
}

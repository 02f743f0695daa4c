/*
 * Drives CallManagerImpl the way the JDK hooks would. A lookup inside an open HTTP call starts no
 * DNS call, and its completeCall leaves the HTTP call open for completeHTTPCall to finish with
 * status 200. An HTTP call ended through its own complete(Throwable) must leave the thread free,
 * so a later DNS call and HTTP call each start.
 */
package com.zoho.instrument.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.CallManagerImpl;
import com.zoho.instrument.http.HTTPCall;

import java.io.IOException;
import java.net.MICallInterface;
import java.net.URL;
import org.junit.jupiter.api.Test;

class CallManagerImplTest
{
    @Test
    void lookupInsideAnHttpCallLeavesItOpenAndAFailedCallFreesTheThread() throws Exception
    {
        CallManagerImpl manager = new CallManagerImpl();
        URL url = new URL("http://localhost:8080/x");
        HTTPCall http = (HTTPCall) manager.createAndStartHTTPCall(url);
        // HttpClient resolves the host on the calling thread inside the hooked sendAsync
        assertNull(manager.createAndStartDNSCall("localhost"));
        manager.completeCall();
        // Connect timeout 3000, request timeout 5000, status 200, content length 11, not chunked,
        // 5 bytes sent and 70 received.
        manager.completeHTTPCall(3000, 5000, 200, 11, false, 5, 70);
        assertEquals(200, http.getStatus());
        assertEquals(0, http.getISCompleted());

        // a failed HttpClient future: the hook completes the call itself, never completeHTTPCall
        MICallInterface failed = manager.createAndStartHTTPCall(url);
        failed.complete(new IOException("refused"));
        assertNotNull(manager.createAndStartDNSCall("localhost"));
        manager.completeCall();
        assertNotNull(manager.createAndStartHTTPCall(url));
    }
}

package java.net;

/**
 * Starts and completes the DNS and HTTP calls for the code injected into JDK classes.
 * Implemented by com.zoho.instrument.CallManagerImpl; a call may be null when none is started.
 */
public interface MICallManager
{
    MICallInterface createAndStartDNSCall(String host) throws Exception;

    MICallInterface createAndStartDNSCall(byte[] addr) throws Exception;

    MICallInterface createAndStartHTTPCall(URL url);

    void completeHTTPCall(int connectTimeout, int requestTimeout, int status, int contentLength, boolean chunked, long tx, long rx);

    void completeCall() throws Exception;

    void completeCall(Exception e) throws Exception;
}

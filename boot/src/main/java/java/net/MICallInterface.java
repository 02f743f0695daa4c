package java.net;

/**
 * A call that the agent tracks, as seen from the code injected into JDK classes.
 * Implemented by com.zoho.instrument.Call.
 */
public interface MICallInterface
{
    void complete();

    void complete(Throwable t);

    void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead);

    void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten);

    void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead, boolean isSSL);

    void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten, boolean isSSL);
}

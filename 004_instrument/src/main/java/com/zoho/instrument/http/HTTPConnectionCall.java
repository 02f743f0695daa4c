package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;

/**
 * Times the connect of one HttpURLConnection, reported under host:port. Like the other connection
 * calls it is added to the current request only when it failed or lasted at least the connection
 * call duration.
 */
public class HTTPConnectionCall extends Call {

    private String host;
    private int port;

    public HTTPConnectionCall() {
        setCallType(ObjectMapper.getCodeForClass(HTTPConnectionCall.class));
    }

    /**
     * A URL naming no port is reported under its protocol's default port.
     */
    public static HTTPConnectionCall newInstance(URL url) {
        HTTPConnectionCall connCall = new HTTPConnectionCall();
        connCall.host = url.getHost();
        connCall.port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return connCall;
    }

    /**
     * Records the start time; the offset from the request start is stored only when a current
     * request exists. The call is not added to the request here.
     */
    @Override
    public void start() {
        Request req = InstrumentManager.getCurrentRequest();
        startTime = System.currentTimeMillis();
        if (req != null) {
            setStartTime(startTime - req.getStartTime());
        }
    }

    @Override
    protected String getDestination() {
        return host + ":" + port;
    }

    @Override
    public void complete() {
        super.complete();
        Integer thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
        checkAndInstrument(thresholdDuration == null ? 0 : thresholdDuration);
    }
}

/*
 * Records one outgoing HTTP call for instrumentation: URL without its query, host and port, byte
 * counts, status, timeouts, chunking and content length. Instances are built through newInstance
 * or the setters, and setURL also charges the URL length to the current Request's data size. On
 * completion, failure reporting is skipped for calls that Configuration says to ignore. Values
 * leave as numeric-keyed maps through asMap and payLoadAsMap, are read back by loadValues, and
 * feed aggregate slots through updateValuesInArray and getCallStats.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class HTTPCall extends Call {

    /**
     * Entry keys reported as compressible payload: a copy of payLoadEntries plus the URL key added
     * in the static block.
     */
    private static Set<Integer> payLoadParams = new HashSet<Integer>(payLoadEntries);
    private static Logger logger = Logger.getLogger(HTTPCall.class.getName());
    /**
     * contentLength starts at -1, so an unknown length can be told apart from a zero length.
     */
    int rx, tx, status, readTimeout, connectionTimeout, contentLength = -1, chunkSize;
    String url, hostName;
    boolean isChunked;
    int port;
    protected URL urlObject;
    long connectTime;

    static {
        payLoadParams.add(HTTPMarshallerUtil.URL);
    }

    public HTTPCall() {
        this.setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
    }

    public static HTTPCall newInstance(URL url) {
        String urlString = url.toString();
        HTTPCall call = new HTTPCall();
        call.urlObject = url;
        call.setURL(urlString);
        call.hostName = url.getHost();
        // java.net.URL.getPort returns -1 when the URL names no explicit port, so port is -1 for
        // default-port URLs.
        call.port = url.getPort();
        return call;
    }

    public int getRX() {
        return this.rx;
    }

    public URL getURLObject() {
        return this.urlObject;
    }

    /**
     * Adds to the count rather than replacing it, so repeated reads accumulate; loadValues relies
     * on this as well.
     */
    public void addRX(int rx) {
        int oldRx = this.getRX();
        this.rx = oldRx + rx;
    }

    public int getTX() {
        return this.tx;
    }

    public void addTX(int tx) {
        int oldTx = this.getTX();
        this.tx = oldTx + tx;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    public String getURL() {
        return this.url;
    }

    /**
     * setURL keeps only the part before '?', while setHost parses the full string. A malformed URL
     * throws from setHost after the URL has already been stored.
     */
    public void setURLAndHost(String url) throws Exception {
        this.setURL(url);
        this.setHost(url);
    }

    public void setHost(String hostName, int port) throws Exception {
        this.hostName = hostName;
        this.port = port;
    }

    public void setHost(String url) throws Exception {
        URL urlObject = new URL(url);
        this.hostName = urlObject.getHost();
        this.port = urlObject.getPort();
    }

    public void setURL(String url) {
        this.url = url.split("[?]", 2)[0];
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null) {
            return;
        }
        req.currentDataSize += this.url.length();
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChunked() {
        return this.isChunked;
    }

    public void setChunked(boolean isChunked) {
        this.isChunked = isChunked;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    public void setConnectTime(long time) {
        this.connectTime = time;
    }

    public long getConnectTime() {
        return this.connectTime;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public boolean isCompressable(Object entryID) {
        return payLoadParams.contains(entryID);
    }

    public String toString() {
        return "URL : " + this.getURL() + " Transferred: " + this.getTX() + " bytes" + " Received: " + this.getRX() + " bytes Completed: " + this.getISCompleted() + " status : " + this.getStatus();
    }

    /**
     * Builds a grouping label in four cases. It returns null without a URL or host, and host:port
     * for an IP literal. It returns the bare host for hosts that are not internal, or when nothing
     * follows the host in the URL. Otherwise it returns the host plus the leading path segments
     * from getURLPattern.
     */
    protected String getDestination() {
        if(this.url == null || this.hostName == null) {
            return null;
        }
        String destination = this.hostName;
        if(InstrumentUtil.checkIsIP(destination)) {
            destination += ":" + this.port;
            return destination;
        }
        boolean isInternalCall = Handler.isInternalCall(hostName);
        String[] urlSplit = this.url.split(this.hostName);
        if(!isInternalCall || urlSplit.length <= 1) {
            return destination;
        }
        destination += HTTPCall.getURLPattern(urlSplit[1]);
        return destination;
    }

    /**
     * Drops the query and keeps everything up to and including the second '/' found after the
     * first character. For /api/v1/users/5?x=1 the loop finds '/' at 4 and then at 7, giving
     * /api/v1/. The input /api yields /, and an empty remainder yields an empty string.
     */
    static String getURLPattern(String urlPattern) {
        urlPattern = urlPattern.split("[?]")[0];
        if(urlPattern.length() == 0) {
            return "";
        }
        int endIndex = 0;
        for(int i=0; i<2; i++) {
            int index = urlPattern.indexOf("/", endIndex+1);
            if(index == -1) {
                break;
            }
            endIndex = index;
        }
        return urlPattern.substring(0, endIndex+1);
    }

    @Override
    public void complete(Throwable th) {
        // When Configuration marks this status, URL and host as ignorable, the throwable is
        // dropped and the no-argument complete() runs instead of super.complete(th).
        boolean ignoreFailure = Configuration.shouldUrlBeIgnored(this.status, this.getURL(), this.hostName);
        if(ignoreFailure) {
            this.complete();
            return;
        }
        super.complete(th);
    }
    
    public void checkForIAMCall(String header, String value) {
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null) {
            return;
        }
        // Only the header mi.invoke.domain with a value containing accounts counts as an IAM call
        // on the current request.
        if(header.equals("mi.invoke.domain") && value != null && value.contains("accounts")) {
            req.incrementNoOfIAMCalls();
        }
    }
    
    /**
     * Slots 0 to 2 keep the largest getRx, getTx and getDuration values seen, and slots 3 to 5 sum
     * them. Slot 6 counts calls, slot 7 failures and slot 8 successes.
     */
    protected void updateValuesInArray(ArrayWrapper stats) {
        stats.setMax(0, this.getRx());
        stats.setMax(1, this.getTx());
        stats.setMax(2, this.getDuration());
        
        stats.add(3, this.getRx());
        stats.add(4, this.getTx());
        stats.add(5, this.getDuration());
        stats.add(6, 1L);
        stats.add(7, this.getISFailed());
        stats.add(8, this.getISFailed() == 1 ? 0L : 1L);
        
        // Slot 9 counts only calls with neither a positive chunk size nor a known content length
        // (still -1).
        if(this.chunkSize > 0 || this.contentLength > -1) {
            return;
        }
        stats.add(9, 1L);
    }
    
    /**
     * Per-call counterpart of updateValuesInArray that uses the same slot numbers as keys. Key 9
     * here holds the tx byte count rather than 1 when no length information exists.
     */
    protected Map<Integer,Long> getCallStats() {
        Map<Integer,Long> map = new HashMap<Integer,Long>();
        map.put(0, this.getRx());
        map.put(1, this.getTx());
        map.put(2, this.getDuration());
        map.put(7, (long) this.getISFailed());
        if(this.chunkSize > 0 || this.contentLength > -1) {
            return map;
        }
        map.put(9, this.getTx());
        return map;
    }

    /**
     * Integer keys for the HTTP fields; loadValues reads back under the same keys that asMap
     * writes.
     */
    static class HTTPMarshallerUtil {

        static final Integer RX = 1;
        static final Integer TX = 2;
        static final Integer STATUS = 3;
        static final Integer URL = 4;
        static final Integer READ_TIME_OUT = 5;
        static final Integer CONNECTION_TIME_OUT = 6;
        static final Integer IS_CHUNKED = 7;
        static final Integer CONTENT_LENGTH = 8;
        static final Integer CHUNK_SIZE = 9;
        static final Integer CONNECT_TIME = 10;
    }

    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(HTTPMarshallerUtil.RX, this.getRX());
        map.put(HTTPMarshallerUtil.TX, this.getTX());
        map.put(HTTPMarshallerUtil.STATUS, this.getStatus());
        map.put(HTTPMarshallerUtil.URL, this.getURL());
        map.put(HTTPMarshallerUtil.READ_TIME_OUT, this.getReadTimeout());
        map.put(HTTPMarshallerUtil.CONNECTION_TIME_OUT, this.getConnectionTimeout());
        map.put(HTTPMarshallerUtil.IS_CHUNKED, this.isChunked());
        map.put(HTTPMarshallerUtil.CONTENT_LENGTH, this.getContentLength());
        map.put(HTTPMarshallerUtil.CHUNK_SIZE, this.getChunkSize());
        map.put(HTTPMarshallerUtil.CONNECT_TIME, this.getConnectTime());
        return map;
    }

    public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> map = super.payLoadAsMap();
        map.put(HTTPMarshallerUtil.URL, this.getURL());
        return map;
    }

    /**
     * Missing entries fall back to 0 for rx and tx and to -1 for the other numbers. TX and RX go
     * through addTX and addRX, so loading onto a call that already has counts adds to them. The
     * URL passes through setURL, which strips the query again and charges the current request.
     */
    public void loadValues(Map map) {
        super.loadValues(map);
        this.addTX(this.getAsInt(map, HTTPMarshallerUtil.TX, 0));
        this.addRX(this.getAsInt(map, HTTPMarshallerUtil.RX, 0));
        this.setStatus(this.getAsInt(map, HTTPMarshallerUtil.STATUS, -1));
        this.setURL((String) map.get(HTTPMarshallerUtil.URL));
        this.setReadTimeout(this.getAsInt(map, HTTPMarshallerUtil.READ_TIME_OUT, -1));
        this.setConnectionTimeout(this.getAsInt(map, HTTPMarshallerUtil.CONNECTION_TIME_OUT, -1));
        this.setChunked(this.getAsBoolean(map, HTTPMarshallerUtil.IS_CHUNKED, false));
        this.setContentLength(this.getAsInt(map, HTTPMarshallerUtil.CONTENT_LENGTH, -1));
        this.setChunkSize(this.getAsInt(map, HTTPMarshallerUtil.CHUNK_SIZE, -1));
        this.setConnectTime(this.getAsLong(map, HTTPMarshallerUtil.CONNECT_TIME, -1l));
    }
}

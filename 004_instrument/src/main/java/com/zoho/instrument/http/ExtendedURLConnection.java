/*
 * Stands in for an HttpURLConnection, forwarding nearly every call to a wrapped connection while
 * filling an HTTPCall metric. connect times the real connect in a separate HTTPConnectionCall. On
 * the first success it starts the metric and stores that connect time. Input, output and error
 * streams come back wrapped together with the metric and this connection. IOExceptions from
 * content and stream access complete the metric with the exception before being rethrown. Timeout,
 * streaming-mode and Content-Length settings are copied into the metric.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public class ExtendedURLConnection extends HttpURLConnection {

    private HttpURLConnection connection;
    private HTTPCall metric;
    /**
     * This flag hides URLConnection's inherited connected field. It is the one every method here
     * reads and writes.
     */
    boolean connected = false;

    public ExtendedURLConnection(URL url, HttpURLConnection connection, HTTPCall metric) {
        super(url);
        this.connection = connection;
        this.metric = metric;
    }

    /**
     * Content-Length is parsed into the metric before the header is forwarded. Each header pair is
     * then shown to the metric after the wrapped connection accepts it.
     */
    @Override
    public void addRequestProperty(String key, String value) {
        checkAndSetContentLength(key, value);
        connection.addRequestProperty(key, value);
        metric.checkForZohoCalls(key, value);
    }

    /**
     * Only the first successful connect is timed. Later calls go straight to the wrapped connect,
     * which is why getInputStream, getOutputStream and getResponseCode can all call this freely.
     * The metric is started in finally only after success, so its start follows the connect. If
     * connect throws IOException, the connection call is completed with it while the metric is
     * neither started nor completed here.
     */
    @Override
    public void connect() throws IOException {
        if (connected) {
            connection.connect();
            return;
        }
        HTTPConnectionCall call = HTTPConnectionCall.newInstance(metric.getURLObject());
        try {
            call.start();
            connection.connect();
            call.complete();
            connected = true;
        } catch (IOException exc) {
            connected = false;
            call.complete(exc);
            throw exc;
        } finally {
            if (connected) {
                metric.start();
                metric.setConnectTime(call.getDuration());
            }
        }
    }

    /**
     * Clearing the flag means a later connect is timed again and starts the metric again.
     */
    @Override
    public void disconnect() {
        connection.disconnect();
        connected = false;
    }

    /**
     * Equality and hash code follow the wrapped connection, not this wrapper.
     */
    @Override
    public boolean equals(Object obj) {
        return connection.equals(obj);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    /**
     * Completes the metric on any IOException, with no connected check, unlike the stream getters.
     */
    @Override
    public Object getContent() throws IOException {
        try {
            return connection.getContent();
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        try {
            return connection.getContent(classes);
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    /**
     * Null when the wrapped connection has no error stream. Otherwise it is wrapped like the input
     * stream, so reads of an error body also reach the metric.
     */
    @Override
    public InputStream getErrorStream() {
        InputStream in = connection.getErrorStream();
        if (in != null) {
            in = new InputStreamWrapper(in, metric, this);
        }
        return in;
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public long getHeaderFieldDate(String name, long Default) {
        return connection.getHeaderFieldDate(name, Default);
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        return connection.getHeaderFieldInt(name, Default);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    /**
     * Failures fall into two cases. An IOException thrown by connect itself leaves connected
     * false, so the metric is not touched. A failure after connecting first records the response
     * status, then completes the metric with the exception.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        try {
            connect();
            InputStream in = connection.getInputStream();
            return new InputStreamWrapper(in, metric, this);
        } catch (IOException excp) {
            if (connected) {
                checkAndSetResponse();
                metric.complete(excp);
            }
            throw excp;
        }
    }

    /**
     * Best effort: an IOException from getResponseCode is swallowed and the metric's status stays
     * as it was.
     */
    private void checkAndSetResponse() {
        try {
            if (connection == null) {
                return;
            }
            int status = connection.getResponseCode();
            metric.setStatus(status);
        } catch (IOException excp) {
        }
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    /**
     * Same pattern as getInputStream: a connect failure skips the metric, while a later failure
     * records the status and completes it.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            connect();
            OutputStream out = connection.getOutputStream();
            return new OutputStreamWrapper(out, metric, this);
        } catch (IOException excp) {
            if (connected) {
                checkAndSetResponse();
                metric.complete(excp);
            }
            throw excp;
        }
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public int getResponseCode() throws IOException {
        // Reading the status connects, so it goes through the timed connect first.
        connect();
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public int hashCode() {
        return connection.hashCode();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        connection.setAllowUserInteraction(allowuserinteraction);
    }

    /**
     * Records both the chunked flag and the chunk length given, whatever the wrapped connection
     * does with it.
     */
    @Override
    public void setChunkedStreamingMode(int chunklen) {
        connection.setChunkedStreamingMode(chunklen);
        metric.setChunked(true);
        metric.setChunkSize(chunklen);
    }

    /**
     * The metric gets the value first, so a negative timeout that HttpURLConnection rejects with
     * IllegalArgumentException is still recorded.
     */
    @Override
    public void setConnectTimeout(int timeout) {
        metric.setConnectionTimeout(timeout);
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        connection.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void setDoInput(boolean doinput) {
        connection.setDoInput(doinput);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        connection.setDoOutput(dooutput);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
        metric.setContentLength(contentLength);
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        connection.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeout) {
        metric.setReadTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    /**
     * Content-Length is captured here as in addRequestProperty, but headers set this way are not
     * passed to checkForZohoCalls.
     */
    @Override
    public void setRequestProperty(String key, String value) {
        checkAndSetContentLength(key, value);
        connection.setRequestProperty(key, value);
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        connection.setUseCaches(usecaches);
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    /**
     * The key match ignores case, so "Content-Length" and "CONTENT-LENGTH" both set the metric.
     */
    private void checkAndSetContentLength(String key, String value) {
        if (key.toLowerCase().equals("content-length")) {
            metric.setContentLength(convertToInt(value));
        }
    }

    /**
     * "512" gives 512. A non-numeric or null value makes Integer.valueOf throw, and the catch
     * turns that into -1.
     */
    private int convertToInt(String value) {
        int returnValue = 0;
        try {
            returnValue = Integer.valueOf(value);
        } catch (Throwable th) {
            returnValue = -1;
        }
        return returnValue;
    }
}

package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response body of an instrumented HttpURLConnection. Bytes read are added to the HTTPCall;
 * at the end of the body or on close the response status is recorded and the call completed. A
 * failing read completes the call with the exception.
 */
public class InputStreamWrapper extends InputStream {

    private InputStream in;
    private HTTPCall metric;
    private HttpURLConnection connection;

    public InputStreamWrapper(InputStream in, HTTPCall metric, HttpURLConnection connection) {
        this.in = in;
        this.metric = metric;
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        try {
            int b = in.read();
            if (b == -1) {
                completeMetric();
            } else {
                metric.addRX(1);
            }
            return b;
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int n = in.read(b, off, len);
            if (n == -1) {
                completeMetric();
            } else {
                metric.addRX(n);
            }
            return n;
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            completeMetric();
        }
    }

    /**
     * Call.complete returns at once for a call already completed, so reaching the end of the body
     * and closing the stream count the call once.
     */
    private void completeMetric() {
        try {
            metric.setStatus(connection.getResponseCode());
        } catch (IOException exc) {
        }
        metric.complete();
    }
}

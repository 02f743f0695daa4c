package com.zoho.instrument.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The request body of an instrumented HttpURLConnection or HttpsURLConnection. Bytes written are
 * added to the HTTPCall; a failing write completes the call with the exception.
 */
public class OutputStreamWrapper extends OutputStream {

    private OutputStream out;
    private HTTPCall metric;

    public OutputStreamWrapper(OutputStream out, HTTPCall metric) {
        this.out = out;
        this.metric = metric;
    }

    public OutputStreamWrapper(OutputStream out, HTTPCall metric, HttpURLConnection connection) {
        this(out, metric);
    }

    @Override
    public void write(int b) throws IOException {
        try {
            out.write(b);
            metric.addTX(1);
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            out.write(b, off, len);
            metric.addTX(len);
        } catch (IOException exc) {
            metric.complete(exc);
            throw exc;
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}

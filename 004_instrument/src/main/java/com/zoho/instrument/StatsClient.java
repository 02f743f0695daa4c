package com.zoho.instrument;

import java.nio.ByteBuffer;

/**
 * A sink for metrics of one MetricHolder type. The holder's sender thread passes each queued
 * metric object to sendDataToServer.
 */
public interface StatsClient {

    public void initialize(String remoteIp, int port) throws Exception;

    public void sendDataToServer(Object metrics);

    public void send() throws Exception;

    public ByteBuffer getByteBuffer();
}

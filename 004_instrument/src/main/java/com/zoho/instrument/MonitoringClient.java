package com.zoho.instrument;

import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.TCPClient;

import java.util.HashMap;
import java.util.Map;

public class MonitoringClient {

    /**
     * One client per metric type. The first client registered for a type is kept.
     */
    private static Map<MetricHolder.MetricHolderType, StatsClient> clients = new HashMap<MetricHolder.MetricHolderType, StatsClient>();
    private static boolean isInitialized = false;

    public static synchronized void initialize() throws Exception {
        // Makes initialize run once. If InstrumentManager.initialize throws, the flag stays false
        // and a later call tries again.
        if(!isInitialized) {
            InstrumentManager.initialize();
            isInitialized = true;
        }
    }

    /**
     * initialize the TCP client
     * @param handShake handshake used by the TCP client
     * @param metricType metric type the client is registered for
     */
    public static synchronized void initializeTCPClient(HandShake handShake, MetricHolder.MetricHolderType metricType) throws Exception {
        // Defaults to the old format.
        initializeTCPClient(handShake, metricType, false);
    }

    /**
     * initialize the TCP client
     * @param handShake handshake used by the TCP client
     * @param metricType metric type the client is registered for
     * @param isNewFormat whether the client uses the new format
     */
    public static synchronized void initializeTCPClient(HandShake handShake, MetricHolder.MetricHolderType metricType, boolean isNewFormat) throws Exception {
        TCPClient tcpClient = new TCPClient();
        tcpClient.setHandShake(handShake);
        tcpClient.setMetricType(metricType);
        tcpClient.setIsNewFormat(isNewFormat);
        // Initialization happens before registration, so if initialize throws, no client is stored
        // for the type.
        tcpClient.initialize();

        setClient(metricType ,tcpClient);
    }

    /**
     * A type that already has a client keeps it. A later statsClient for that type is not stored,
     * even one just built by initializeTCPClient.
     */
    public static synchronized void setClient(MetricHolder.MetricHolderType metricType,StatsClient statsClient) {
        StatsClient client = clients.get(metricType);
        if(client == null) {
            clients.put(metricType,statsClient);
        }
    }

    /**
     * Returns null when no client is registered for the type.
     */
    public static synchronized StatsClient getClient(MetricHolder.MetricHolderType metricType) {
        return clients.get(metricType);
    }


    public static boolean isInitialized() {
        return isInitialized;
    }
}

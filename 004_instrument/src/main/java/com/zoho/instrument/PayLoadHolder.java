package com.zoho.instrument;

import java.util.logging.Logger;

public class PayLoadHolder {
    
    private static MetricHolder holder;
    private static Logger logger = Logger.getLogger(PayLoadHolder.class.getName());
    private static boolean hasInitialized = false;

    public static synchronized void initialize() {
        // Only the first call builds the holder, so later calls cannot change the queue size.
        if(!hasInitialized) {
            // Payload queue size is read from the configuration, defaulting to 1500
            holder = new MetricHolder(MetricHolder.MetricHolderType.PAYLOAD, Configuration.getFromConstantMap(Configuration.Constants.PAYLOAD_QUEUE_SIZE, Integer.valueOf(1500)).intValue());
            hasInitialized = true;
        }
    }

    static void addToPayLoadHolder(CallPayLoad callPayLoad) {
        // Before initialize runs, payloads are dropped without error.
        if(holder != null) {
            holder.addMetrics(callPayLoad);
        }
    }

    /**
     * No longer has any effect; the payload queue size is taken from the configuration.
     * @param size ignored
     */
    @Deprecated
    public static void setPayLoadQueueSize(Integer size) {
    }
}

package com.zoho.instrument;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the PACKETLOSS holder and one timer that polls the Tomcat thread pools (ManagementMetrics)
 * every TOMCAT_METRIC_POLL_INTERVAL ms (60000 when unset) and, once a minute, reports packet loss
 * and flushes the closed minutes of TimeSeries.
 */
public class TSHandler {

    private static Logger logger = Logger.getLogger(TSHandler.class.getName());

    private static Timer timer;

    static synchronized void initialize() {
        if (timer != null) {
            return;
        }
        if (MetricHolder.getHolder(MetricHolder.MetricHolderType.PACKETLOSS) == null) {
            new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);
        }
        timer = new Timer("TSHandler", true);
        long pollInterval = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL) == 0 ? 60000
                : Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL);
        timer.schedule(new ManagementMetrics(), pollInterval, pollInterval);
        long now = System.currentTimeMillis();
        // One second after each minute boundary, so the minute just ended goes out.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    long currentTime = System.currentTimeMillis();
                    PacketLossIdentifier.reportPacketLoss(currentTime);
                    TimeSeries.flush(currentTime);
                } catch (Throwable t) {
                    logger.log(Level.INFO, "Exception while sending time series data", t);
                }
            }
        }, 60000 - (now % 60000) + 1000, 60000);
        logger.info("TSHandler is initialized");
    }
}

/*
 * Runs forever, moving each expired ServerMetrics returned by MetricsHandler into a SERVERMETRICS
 * holder; any exception is logged and the loop continues.
 */
package com.zoho.instrument;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerMetricsDispatcher extends Thread {
   private static Logger logger = Logger.getLogger(ServerMetricsDispatcher.class.getName());
   private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.SERVERMETRICS, 10);

   @Override
    public void run() {
        while( true ) {
            try {
                ServerMetrics serverMetrics = MetricsHandler.getExpiredObject();
                holder.addMetrics(serverMetrics);
            } catch(Exception e) {
                logger.log(Level.SEVERE,"Exception while sending data",e);
            }
        }
    }
}

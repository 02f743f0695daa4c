/*
 * Runs a background timer that regularly takes network IO statistics from MIIOAnalytics and feeds
 * them into the metric pipeline. On each tick, the traffic map and the socket map are compressed
 * with MarshallerV1 and added to the metric holder that RequestHolder returns; socket data is
 * wrapped in SocketData first. An optional handler class, named by a system property, also
 * receives the raw traffic map. Each call to initialize creates and schedules a new timer.
 */
package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOAnalyticsHandler {
    private static Logger                           logger  = Logger.getLogger(IOAnalyticsHandler.class.getName());

    /**
     * Fully qualified name of an optional handler class; when the property is unset, no handler is
     * loaded.
     */
    private static String                           className = System.getProperty("com.zoho.instrument.ioanalytics.Handler");

    /**
     * Fetched again from RequestHolder on every tick that has data, instead of being cached once.
     */
    private static MetricHolder                      holder;

    private static Timer                            timer;

    private static Object                           listener;

    static void initialize() {
        try {
            if (className != null) {
                // The class needs a public no-argument constructor. An instance that does not
                // implement IOHandlerInterface is discarded and the timer still starts. If the
                // class is missing or its constructor fails, the outer Throwable handler catches
                // the error, and the timer is never created.
                Class handlerClass = Class.forName(className);
                listener = handlerClass.newInstance();
                if(!(listener instanceof IOHandlerInterface)){
                	listener = null;
                }else{
                	logger.info("IOHandler is configured. Class Name:"+className);
                }
            }
            logger.info("IOAnalytics is enabled");
            // A daemon thread, so it does not keep the JVM running.
            timer = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        ConcurrentHashMap map = (ConcurrentHashMap) MIIOAnalytics.getMap();
                        // A null or empty map is skipped, so no empty metric set is queued.
                        if (map != null && map.size()>0) {
                            Set<Map<Integer, Object>> set = MarshallerV1.compressMap(map);
                            holder = RequestHolder.getMetricHolder();
                            holder.addMetrics(set);
                            // The handler gets the same raw map, after the compressed copy has
                            // been queued.
                            if (listener != null) {
                            	((IOHandlerInterface) listener).handleTrafficStats(map);	
                            }
                        }
                        map = (ConcurrentHashMap) MIIOAnalytics.getSocketMap();
                        if (map != null  && map.size()>0) {
                            holder = RequestHolder.getMetricHolder();
                            Set<Map<Integer, Object>> set = MarshallerV1.compressMap(map);
                            holder.addMetrics(new SocketData(set));
                        }
                    } catch (Exception e) {
                        // Catching here keeps the timer running, because an exception that escapes
                        // a TimerTask cancels the Timer thread and stops every later tick.
                        logger.log(Level.SEVERE, "Exception while adding IO data to queue", e);
                    }
                }
            };
            // Interval in milliseconds, where 0 means unset and defaults to 5000. The first run
            // happens immediately (delay 0), and later runs are scheduled with a fixed delay
            // between them.
            long timeInterval = Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL)==0 ? 5 * 1000 :  Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL);
            timer.schedule(task, 0, timeInterval);
        } catch (Throwable e) {
            logger.log(Level.INFO, "Exception while initializing IOAnalytics", e);
        }
    }

    /**
     * Pairs a data set with a port; the port stays 0 until setPort is called.
     */
    public static class AnalyticsData {
        Set set;
        int port;

        public AnalyticsData(Set set) {
            this.set = set;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return this.port;
        }

        public Set getSet() {
            return this.set;
        }
    }

    /**
     * Same shape as AnalyticsData. The timer wraps the compressed socket map in it without setting
     * a port, so getPort returns 0 for those instances.
     */
    public static class SocketData {
        Set set;
        int port;

        public SocketData(Set set) {
            this.set = set;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return this.port;
        }

        public Set getSet() {
            return this.set;
        }
    }
}

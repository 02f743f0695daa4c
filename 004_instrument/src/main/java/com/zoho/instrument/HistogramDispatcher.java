package com.zoho.instrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts values per (module, entity, param) in buckets of bucketWidth (bucket = value /
 * bucketWidth). Every interval the counts of the interval are sent on the HISTOGRAM socket. One
 * instance per (interval, bucket width, devDiff); devDiff marks the per-request-type "DevURLDiff"
 * histograms.
 */
public class HistogramDispatcher {

    private static Logger logger = Logger.getLogger(HistogramDispatcher.class.getName());

    private static Map<String, HistogramDispatcher> instances = new HashMap<String, HistogramDispatcher>();

    private static MetricHolder holder;

    private static Timer timer;

    private long interval;
    private long bucketWidth;
    private boolean devDiff;
    private ConcurrentHashMap<HistKey, ConcurrentHashMap<Long, AtomicLong>> histograms = new ConcurrentHashMap<HistKey, ConcurrentHashMap<Long, AtomicLong>>();

    private HistogramDispatcher(long interval, long bucketWidth, boolean devDiff) {
        this.interval = interval;
        this.bucketWidth = bucketWidth;
        this.devDiff = devDiff;
    }

    public static synchronized HistogramDispatcher getInstance(long interval, long bucketWidth, boolean devDiff) {
        String name = interval + "_" + bucketWidth + "_" + devDiff;
        HistogramDispatcher dispatcher = instances.get(name);
        if (dispatcher != null) {
            return dispatcher;
        }
        if (holder == null) {
            holder = new MetricHolder(MetricHolder.MetricHolderType.HISTOGRAM);
        }
        if (timer == null) {
            timer = new Timer("HistogramDispatcher", true);
        }
        final HistogramDispatcher newDispatcher = new HistogramDispatcher(interval, bucketWidth, devDiff);
        instances.put(name, newDispatcher);
        long now = System.currentTimeMillis();
        // Aligned to the interval, so each run sends the interval just ended.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    newDispatcher.flush(System.currentTimeMillis());
                } catch (Throwable t) {
                    logger.log(Level.INFO, "Exception while sending histogram", t);
                }
            }
        }, interval - (now % interval), interval);
        return newDispatcher;
    }

    /**
     * Off when ENABLE_HISTOGRAM is -1. Negative values count in bucket 0.
     */
    public void add(String module, String entity, String param, long value, Request req) {
        if (Configuration.getFromConstantMap(Configuration.Constants.ENABLE_HISTOGRAM) == -1) {
            return;
        }
        HistKey key = new HistKey(module, entity, param);
        ConcurrentHashMap<Long, AtomicLong> buckets = histograms.get(key);
        if (buckets == null) {
            histograms.putIfAbsent(key, new ConcurrentHashMap<Long, AtomicLong>());
            buckets = histograms.get(key);
        }
        Long bucket = value < 0 ? 0L : value / bucketWidth;
        AtomicLong count = buckets.get(bucket);
        if (count == null) {
            buckets.putIfAbsent(bucket, new AtomicLong());
            count = buckets.get(bucket);
        }
        count.incrementAndGet();
    }

    /**
     * Each count is taken and reset in one step, so no value is lost or sent twice.
     */
    void flush(long now) {
        HistogramData data = new HistogramData();
        data.time = now - (now % interval) - interval;
        data.interval = interval;
        data.bucketWidth = bucketWidth;
        data.devDiff = devDiff;
        for (Map.Entry<HistKey, ConcurrentHashMap<Long, AtomicLong>> entry : histograms.entrySet()) {
            Map<Long, Long> counts = new HashMap<Long, Long>();
            for (Map.Entry<Long, AtomicLong> bucket : entry.getValue().entrySet()) {
                long count = bucket.getValue().getAndSet(0);
                if (count > 0) {
                    counts.put(bucket.getKey(), count);
                }
            }
            if (!counts.isEmpty()) {
                HistKey key = entry.getKey();
                data.histograms.add(new Histogram(key.module, key.entity, key.param, counts));
            }
        }
        if (!data.histograms.isEmpty()) {
            holder.addMetrics(data);
        }
    }

    /**
     * The histograms of one dispatcher for one interval starting at time.
     */
    public static class HistogramData {
        long time;
        long interval;
        long bucketWidth;
        boolean devDiff;
        List<Histogram> histograms = new ArrayList<Histogram>();
    }

    public static class Histogram {
        String module;
        String entity;
        String param;
        /**
         * Bucket number to count.
         */
        Map<Long, Long> buckets;

        Histogram(String module, String entity, String param, Map<Long, Long> buckets) {
            this.module = module;
            this.entity = entity;
            this.param = param;
            this.buckets = buckets;
        }
    }

    static class HistKey {
        String module;
        String entity;
        String param;

        HistKey(String module, String entity, String param) {
            this.module = module;
            this.entity = entity;
            this.param = param;
        }

        @Override
        public int hashCode() {
            return (module + "\u0000" + entity + "\u0000" + param).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HistKey)) {
                return false;
            }
            HistKey other = (HistKey) obj;
            return String.valueOf(module).equals(String.valueOf(other.module)) && String.valueOf(entity).equals(String.valueOf(other.entity))
                    && String.valueOf(param).equals(String.valueOf(other.param));
        }
    }
}

package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the framework statistics and the LINE holder. A timer sends every closed minute to the LINE
 * socket once a minute.
 */
public class TimeSeriesDispatcher {

    private static Logger logger = Logger.getLogger(TimeSeriesDispatcher.class.getName());

    private static StatsHolder<String> statsHolder = new StatsHolder<String>();

    private static MetricHolder holder;

    private static Timer timer;

    public static synchronized void initialize() {
        getMetricHolder();
        if (timer == null) {
            timer = new Timer("TimeSeriesDispatcher", true);
            long now = System.currentTimeMillis();
            // Runs one second after each minute boundary, so the minute just ended goes out.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        flush(System.currentTimeMillis());
                    } catch (Throwable t) {
                        logger.log(Level.INFO, "Exception while sending time series data", t);
                    }
                }
            }, 60000 - (now % 60000) + 1000, 60000);
            logger.info("TimeSeriesDispatcher is initialized");
        }
    }

    /**
     * Created once, by initialize or by the first caller before it.
     */
    public static synchronized MetricHolder getMetricHolder() {
        if (holder == null) {
            holder = new MetricHolder(MetricHolder.MetricHolderType.LINE);
        }
        return holder;
    }

    public static StatsHolder<String> getStatsHolder() {
        return statsHolder;
    }

    public static void add(String param, long time, double value, StatsVO.AggregationPolicy policy, Stats.Scope scope, StatsVO.Space space) {
        statsHolder.add(param, time, value, policy.ordinal(), scope, space);
    }

    static void flush(long now) {
        Stats stats = new Stats();
        for (Map.Entry<StatsHolder.Key<String>, StatsHolder.Value> e : takeClosedMinutes(statsHolder, now)) {
            stats.add(new StatsVO(e.getKey().param, e.getKey(), e.getValue()));
        }
        send(MetricHolder.MetricHolderType.LINE, stats);
    }

    /**
     * Removes and returns the points whose minute closed before now; points without aggregation
     * go at once.
     */
    static <K> List<Map.Entry<StatsHolder.Key<K>, StatsHolder.Value>> takeClosedMinutes(StatsHolder<K> holder, long now) {
        List<Map.Entry<StatsHolder.Key<K>, StatsHolder.Value>> closed = new ArrayList<Map.Entry<StatsHolder.Key<K>, StatsHolder.Value>>();
        Iterator<Map.Entry<StatsHolder.Key<K>, StatsHolder.Value>> itr = holder.map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<StatsHolder.Key<K>, StatsHolder.Value> e = itr.next();
            if (e.getValue().aggr_type == StatsVO.AggregationPolicy.NONE.ordinal() || e.getKey().roundedTime + 60000 <= now) {
                itr.remove();
                closed.add(e);
            }
        }
        return closed;
    }

    /**
     * Queues the points on the target holder, in packets of at most MAX_PARAMS_PER_PACKET points
     * when that is set. Dropped when the target has no holder.
     */
    static void send(MetricHolder.MetricHolderType target, Stats stats) {
        if (stats.size() == 0) {
            return;
        }
        MetricHolder metricHolder = MetricHolder.getHolder(target);
        if (metricHolder == null) {
            return;
        }
        int max = Configuration.getFromConstantMap(Configuration.Constants.MAX_PARAMS_PER_PACKET);
        if (max <= 0 || stats.size() <= max) {
            metricHolder.addMetrics(stats);
            return;
        }
        List<StatsVO> list = stats.getStatsList();
        for (int i = 0; i < list.size(); i += max) {
            Stats packet = new Stats();
            for (StatsVO vo : list.subList(i, Math.min(i + max, list.size()))) {
                packet.add(vo);
            }
            metricHolder.addMetrics(packet);
        }
    }
}

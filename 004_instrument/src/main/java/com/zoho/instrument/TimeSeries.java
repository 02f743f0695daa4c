package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aggregates ParamVO samples per minute and per (module, param, entity, category), with the policy
 * the method name gives, in one StatsHolder per target holder type. TSHandler's timer flushes the
 * closed minutes into the target MetricHolder. Callable before anything is initialized; samples
 * of a target without a holder are dropped at flush. Never throws into the caller.
 */
public class TimeSeries {

    private static Logger logger = Logger.getLogger(TimeSeries.class.getName());

    private static final Long UNKNOWN_SERVICE_ID = 0L;

    private static ConcurrentHashMap<MetricHolder.MetricHolderType, StatsHolder<TSKey>> holders = new ConcurrentHashMap<MetricHolder.MetricHolderType, StatsHolder<TSKey>>();

    /**
     * Without a target the samples go to the LINE holder, the default time-series socket.
     */
    public static void sum(ParamVO vo) {
        add(vo, MetricHolder.MetricHolderType.LINE, StatsVO.AggregationPolicy.SUM);
    }

    /**
     * The value is the number of hits and the count is the denominator.
     */
    public static void percentage(ParamVO vo) {
        add(vo, MetricHolder.MetricHolderType.LINE, StatsVO.AggregationPolicy.PERCENTAGE);
    }

    public static void sum(ParamVO vo, MetricHolder.MetricHolderType target) {
        add(vo, target, StatsVO.AggregationPolicy.SUM);
    }

    public static void avg(ParamVO vo, MetricHolder.MetricHolderType target) {
        add(vo, target, StatsVO.AggregationPolicy.AVG);
    }

    public static void max(ParamVO vo, MetricHolder.MetricHolderType target) {
        add(vo, target, StatsVO.AggregationPolicy.MAX);
    }

    private static void add(ParamVO vo, MetricHolder.MetricHolderType target, StatsVO.AggregationPolicy policy) {
        try {
            StatsHolder<TSKey> holder = holders.get(target);
            if (holder == null) {
                holders.putIfAbsent(target, new StatsHolder<TSKey>());
                holder = holders.get(target);
            }
            TSKey key = new TSKey(vo.getModule(), vo.getParam(), vo.getEntity(), vo.getCategory());
            // Service-scoped samples carry their own count (the denominator of a percentage).
            if (vo.getScope() == ParamVO.Scope.SERVICE.ordinal()) {
                holder.add(key, vo.getTime(), vo.getValue(), policy.ordinal(), vo.getCount(), UNKNOWN_SERVICE_ID);
            } else {
                holder.add(key, vo.getTime(), vo.getValue(), policy.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
            }
        } catch (Throwable t) {
            logger.log(Level.FINE, "Exception while adding time series data", t);
        }
    }

    /**
     * Moves every minute that closed before now into its target holder.
     */
    static void flush(long now) {
        for (Map.Entry<MetricHolder.MetricHolderType, StatsHolder<TSKey>> entry : holders.entrySet()) {
            Stats stats = new Stats();
            for (Map.Entry<StatsHolder.Key<TSKey>, StatsHolder.Value> e : TimeSeriesDispatcher.takeClosedMinutes(entry.getValue(), now)) {
                TSKey k = e.getKey().param;
                StatsVO vo = new StatsVO(k.module, k.param, k.entity, k.category, e.getKey(), e.getValue());
                if (vo.scope == null) {
                    vo.scope = Stats.Scope.SERVICE;
                }
                stats.add(vo);
            }
            TimeSeriesDispatcher.send(entry.getKey(), stats);
        }
    }

    static class TSKey {
        String module;
        String param;
        String entity;
        String category;

        TSKey(String module, String param, String entity, String category) {
            this.module = module;
            this.param = param;
            this.entity = entity;
            this.category = category;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + (module == null ? 0 : module.hashCode());
            result = 31 * result + (param == null ? 0 : param.hashCode());
            result = 31 * result + (entity == null ? 0 : entity.hashCode());
            result = 31 * result + (category == null ? 0 : category.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TSKey)) {
                return false;
            }
            TSKey other = (TSKey) obj;
            return eq(module, other.module) && eq(param, other.param) && eq(entity, other.entity) && eq(category, other.category);
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}

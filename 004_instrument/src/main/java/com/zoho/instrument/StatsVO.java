package com.zoho.instrument;

/**
 * One flushed data point: a StatsHolder key and value, plus module, entity and category when the
 * point came from a ParamVO.
 */
public class StatsVO {

    public enum Space {
        SERVICE, FRAMEWORK
    }

    /**
     * The ordinal is stored as StatsHolder.Value.aggr_type and sent as is. NONE keeps the exact
     * time, MAX and MIN keep an extreme, the rest sum value and count (AVG and PERCENTAGE are
     * value/count on the server).
     */
    public enum AggregationPolicy {
        NONE, SUM, MAX, MIN, AVG, PERCENTAGE
    }

    String module;
    String param;
    String entity;
    String category;
    long time;
    double value;
    int count;
    int aggrType;
    Stats.Scope scope;
    Space space;
    Long serviceID;

    StatsVO(String param, StatsHolder.Key key, StatsHolder.Value value) {
        this.param = param;
        this.time = key.roundedTime;
        this.serviceID = key.serviceID;
        synchronized (value) {
            this.value = value.value;
            this.count = value.count;
        }
        this.aggrType = value.aggr_type;
        this.scope = value.scope;
        this.space = value.space;
    }

    StatsVO(String module, String param, String entity, String category, StatsHolder.Key key, StatsHolder.Value value) {
        this(param, key, value);
        this.module = module;
        this.entity = entity;
        this.category = category;
    }
}

/*
 * Aggregates metric samples into a concurrent map keyed by parameter, minute bucket, service ID
 * and space ordinal. Both public add overloads lead into the private add. It rounds the timestamp,
 * builds a Key and a fresh Value, then inserts the Value or merges it into the stored one. The
 * merge takes the max, the min or the sum, depending on the aggregation policy ordinal.
 */
package com.zoho.instrument;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StatsHolder<K> {

    
    /**
     * Service ID given to every sample recorded through the scope-based overload, so those samples
     * share one serviceID in their keys.
     */
    private static final Long UNKNOWN_SERVICE_ID = new Long(0);

    public ConcurrentHashMap<Key<K>, Value> map = new ConcurrentHashMap<Key<K>, Value>();

    /**
     * Records a sample in the SERVICE space with an explicit count, leaving the scope null.
     */
    public void add(K param, long time, double amount, int aggr_type, int count, Long serviceID) {
        add(param, time, amount, aggr_type, null, count, StatsVO.Space.SERVICE, serviceID); 
    }

    /**
     * Records a single sample (count 1) in the given space under UNKNOWN_SERVICE_ID.
     */
    public void add(K param, long time, double amount, int aggr_type, Stats.Scope scope, StatsVO.Space space) {
        add(param, time, amount, aggr_type, scope, 1, space, UNKNOWN_SERVICE_ID);
    }

    private void add(K param, long time, double amount, int aggr_type, Stats.Scope scope, int count, StatsVO.Space space, Long serviceID) {
        // Rounding works in local minutes of the default time zone: shift by the current offset,
        // floor to 60000 ms, then shift back. With offset 0, time 90500 becomes 60000. Policy NONE
        // keeps the exact timestamp.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        if(aggr_type != StatsVO.AggregationPolicy.NONE.ordinal()) {
            time = ((time + offset) / (60 * 1000))*60*1000 - offset;
        }
        Key<K> key = new Key<K>(param, time, serviceID, space.ordinal());

        Value newValue = new Value(aggr_type);
        newValue.scope = scope;
        newValue.space = space;
        newValue.value = amount;
        newValue.count = count;

        // putIfAbsent makes insertion atomic: the first sample for a key is stored as it is, and a
        // later or concurrent one gets the stored Value back to merge into.
        Value prevValue = map.putIfAbsent(key, newValue);

        if(prevValue != null) {
            //These values need to be merged .. 
            if(aggr_type == StatsVO.AggregationPolicy.MAX.ordinal()) {
                // MAX and MIN keep only the extreme value and leave count unchanged; every other
                // policy sums both value and count.
                prevValue.maxOfValue(newValue.value);
            } else if (aggr_type == StatsVO.AggregationPolicy.MIN.ordinal()){
                prevValue.minOfValue(newValue.value);
            } else {
                prevValue.addValue(newValue.value, newValue.count);
            }
        } 
    }

    public static class Key<K> {
        public K param;
        /**
         * Timestamp after minute rounding, or the raw time under policy NONE.
         */
        public long roundedTime;
        public Long serviceID;
        public int space;

        public Key(K param, long time, Long serviceID, int space) {
            this.param = param;
            this.roundedTime = time;
            this.serviceID = serviceID;
            this.space = space;
        }

        @Override
        public String toString() {
            return "Key [param=" + param + ", roundedTime=" + roundedTime + "]";
        }

        @Override
        public int hashCode() {
            return (int) (this.param.hashCode() + this.roundedTime + space);
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null) return false;
            if(getClass() != obj.getClass()) return false;
            Key other = (Key) obj;
            if(this.param == null ) {
                if(other.param != null) return false;
            } else if(!this.param.equals(other.param) || !serviceID.equals(other.serviceID)) return false;
            if(this.roundedTime != other.roundedTime) return false;
            if(this.space != other.space) return false;
            return true;
        } 
    }

    public static class Value {

        public double value;
        public int count;
        public int aggr_type;
        public Stats.Scope scope;
        public StatsVO.Space space;

        public Value(int aggr_type) {
            this.aggr_type = aggr_type;
        }

        @Override
        public String toString() {
            return "Value [value=" + this.value + ", count=" + this.count + "]";
        }

        /**
         * The merge methods are synchronized because several threads can merge into the same
         * stored Value.
         */
        public synchronized void addValue(double amount, int count) {
            this.count = this.count + count;
            this.value = this.value + amount;
        }

        public synchronized void maxOfValue(double amount) {
            this.value = this.value > amount ? this.value : amount;
        }

        public synchronized void minOfValue(double amount) {
            this.value = this.value < amount ? this.value : amount;
        }
    }
}

/*
 * Keeps metric samples in a concurrent map, one entry per parameter, minute bucket, service id and
 * space, and merges samples that fall into the same entry. Every public entry point goes through
 * addToMap, which rounds the time, builds a fresh Key and Value and inserts them with putIfAbsent.
 * If an entry already exists, the caller merges the new sample into it by sum, max or min. Value's
 * merge methods are synchronized, so concurrent merges into one entry run one at a time.
 */
package com.zoho.instrument;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class StatsHolder<K> {
	/**
	 * The first sample for a key is stored as the Value itself, with its own count. Only later
	 * samples are merged into it.
	 */
	public ConcurrentHashMap<Key<K>, Value> map = new ConcurrentHashMap<Key<K>, Value>();

	/**
	 * Service id given to entries recorded through the scope/space overload, which takes no
	 * service id of its own.
	 */
	private static final Long UNKNOWN_SERVICE_ID = new Long(0);
	
	
	/**
	 * Service-scoped entry. An existing entry is merged according to aggrType, so the MAX and
	 * MIN policies keep an extreme instead of a sum.
	 */
	public void add(K key, long roundedTime, double value, int aggrType, int count, Long serviceID) {
		add(key, roundedTime, value, aggrType, null, count, StatsVO.Space.SERVICE, serviceID);
	}
	
	/**
	 * The merge is always max, whatever aggrType says. aggrType only decides time rounding
	 * and the stored aggr_type.
	 */
	public void max(K key, long roundedTime, double value, int aggrType, int count, Long serviceID) {
		max(key, roundedTime, value, aggrType, null, count, StatsVO.Space.SERVICE, serviceID);
	}
	
	/**
	 * The merge is always min, whatever aggrType says. aggrType only decides time rounding
	 * and the stored aggr_type.
	 */
	public void min(K key, long roundedTime, double value, int aggrType, int count, Long serviceID) {
		min(key, roundedTime, value, aggrType, null, count, StatsVO.Space.SERVICE, serviceID);	
	}
	
	/**
	 * Records a single sample (count 1) under service id 0 in the given space, and keeps the scope
	 * on a newly created Value.
	 */
	public void add(K key, long roundedTime, double value, int aggrType, Stats.Scope scope, StatsVO.Space space) {
		add(key, roundedTime, value, aggrType, scope, 1, space, UNKNOWN_SERVICE_ID);
	}
	
	/**
	 * A null result from addToMap means the new Value, already holding this sample and count, was
	 * stored. Otherwise the sample is merged into the existing Value. MAX and MIN merges leave the
	 * count unchanged; only the summing branch adds count.
	 */
	private void add(K key, long roundedTime, double value, int aggrType, Stats.Scope scope, int count, 
			StatsVO.Space space, Long serviceID) {
		StatsHolder.Value prevValue = addToMap(key, roundedTime, value, aggrType, scope, count, space, serviceID);
		
		if (prevValue != null) {
			if(aggrType == StatsVO.AggregationPolicy.MAX.ordinal()) {
				prevValue.maxOfValue(value);
			} else if(aggrType == StatsVO.AggregationPolicy.MIN.ordinal()) {
				prevValue.minOfValue(value);
			} else {
				prevValue.addValue(value, count);
			}	
		}
	}
	
	/**
	 * As with min, later samples change only the stored value and never the count.
	 */
	private void max(K key, long roundedTime, double value, int aggrType, Stats.Scope scope, int count, 
			StatsVO.Space space, Long serviceID) {
		StatsHolder.Value prevValue = addToMap(key, roundedTime, value, aggrType, scope, count, space, serviceID);
		
		if (prevValue != null) {
			prevValue.maxOfValue(value);
		}
	}
	
	private void min(K key, long roundedTime, double value, int aggrType, Stats.Scope scope, int count, 
			StatsVO.Space space, Long serviceID) {
		StatsHolder.Value prevValue = addToMap(key, roundedTime, value, aggrType, scope, count, space, serviceID);
		
		if (prevValue != null) {
			prevValue.minOfValue(value);
		}
	}
	private Value addToMap(K key, long roundedTime, double value, int aggrType, Stats.Scope scope, int count, 
			StatsVO.Space space, Long serviceID) {
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// NONE entries keep the time exactly as given, so they share an entry only when the times
		// are equal.
		if (aggrType != StatsVO.AggregationPolicy.NONE.ordinal()) {
			// Example: time 1000125000 with offset 19800000 gives 1019925000/60000 = 16998, then
			// 1019880000 − 19800000 = 1000080000, which is the start of that minute.
			roundedTime = ((roundedTime+offset)/(60*1000))*60*1000-offset;  // any value saved in Statsholder should be LOCAL_ROUNDED_TIME
		}
		StatsHolder.Key<K> newKey = new StatsHolder.Key<K>(key, roundedTime, serviceID, space.ordinal());
		StatsHolder.Value newValue = new StatsHolder.Value(aggrType);
		
		newValue.scope = scope;
		newValue.space = space;
		newValue.value = value;
		newValue.count = count;

		// putIfAbsent returns the existing Value, or null if newValue was stored. When an entry
		// exists, newValue is discarded.
		return map.putIfAbsent(newKey, newValue);
	}

	
	/**
	 * equals compares param, roundedTime and space, and also serviceID when param is non-null.
	 * hashCode leaves out serviceID, so keys that differ only by service hash alike and are told
	 * apart by equals.
	 */
	public static class Key<K> {
		public K param;
		public long roundedTime;
		public Long serviceID;
		public int space;

		public Key(K param, long roundedTime, Long serviceID, int space) {
			this.param = param;
			this.roundedTime = roundedTime;
			this.serviceID = serviceID;
			this.space = space;
		}
		
		public String toString() {
			return "Key [param=" + this.param + ", roundedTime=" + this.roundedTime +"]";
		}

		public int hashCode() {
			return (int)(this.param.hashCode()+roundedTime+space);
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key)obj;

			if (this.param == null) {
				if (other.param != null) {
					return false;
				}
			} else if ((!this.param.equals(other.param))||!this.serviceID.equals(other.serviceID)) {
				return false;
			}
			
			if (this.roundedTime != other.roundedTime) {
				return false;
			}


			if (this.space != other.space) {
				return false;
			}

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
			return "Value [value=" + this.value + ", count=" + this.count +"]";
		}

		/**
		 * Adds both the sample and its count, so value/count gives a mean for summed entries.
		 */
		public synchronized void addValue(double addvalue, int count) {
			this.count += count;
			this.value += addvalue;
		}
		
		public synchronized void maxOfValue(double value1) {
			this.value = this.value>value1?this.value:value1;
		}
		
		public synchronized void minOfValue(double value1) {
			this.value = this.value<value1?this.value:value1;	//Note: on a tie the existing value is kept
		}
	}
}

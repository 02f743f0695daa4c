/*
 * Records a Redis connection step as a Call carrying cluster address, pool name and database
 * index, with the cluster address as its destination. start records its own timing instead of the
 * base class's, and complete passes the configured connection-call duration threshold to
 * checkAndInstrument. asMap writes all three values, while payLoadAsMap adds only the cluster
 * address.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class RedisConnectionCall extends Call{

    private String  clusterIp;
    private String poolName;
    private int dbName;
    public RedisConnectionCall() {
    	setCallType(ObjectMapper.getCodeForClass(RedisConnectionCall.class));
    }

	@Override
	public void start() {
		// Does not call super.start; it keeps the absolute time in startTime and, when a request
		// is active, stores the offset from the request's start, so a request started at 1000 and
		// a call at 1250 give 250.
		Request req = InstrumentManager.getCurrentRequest();
		startTime = System.currentTimeMillis();
		if (req != null) {
			setStartTime(startTime - req.getStartTime());
		}
	}

    public static RedisConnectionCall newInstance(String clusterIP, String poolName, int dbName){
        RedisConnectionCall connCall = new RedisConnectionCall();
        connCall.setClusterIP(clusterIP);
        connCall.setPoolName(poolName);
        connCall.setDBName(dbName);
        return connCall;
    }
    
    public static RedisConnectionCall newInstance(String clusterIP, String poolName, int dbName, String callDisplayname){
        RedisConnectionCall connCall = new RedisConnectionCall();
        connCall.setClusterIP(clusterIP);
        connCall.setPoolName(poolName);
        connCall.setDBName(dbName);
        // As in RedisCall, the class's call type is replaced only when the display name maps to a
        // code.
        if (callDisplayname != null) {
			String callCode = ObjectMapper.getCodeForName(callDisplayname);
			if (callCode != null) {
				connCall.setCallType(callCode);
			}
		}
        return connCall;
    }

    public void setClusterIP(String clusterIP){
        this.clusterIp = clusterIP;
    }
    public void setPoolName(String poolName){
        this.poolName = poolName;
    }
    public String getPoolName(){
        return this.poolName;
    }
    
    public Integer getDBName() {
		return dbName;
	}

	/**
	 * The value is unboxed into an int field, so a null argument throws.
	 */
	public void setDBName(Integer dbName) {
		this.dbName = dbName;
	}


    public String getClusterIP(){
        return this.clusterIp;
    }

    @Override
    protected String getDestination() {
        return getClusterIP();
    }
    
    @Override
    public void complete() {
    	super.complete();
    	// A missing threshold constant counts as 0.
    	int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
    	checkAndInstrument(thresholdDuration);
    }
    
    /**
     * These keys are what loadValues reads back from the maps asMap writes, so both must keep the
     * same values.
     */
    static class RedisConnectionCallMarshallerUtil {
    	public static final Integer CLUSTER_IP = 1;
    	public static final Integer POOL_NAME = 2;
    	public static final Integer DB_NAME = 3;
    }
    
    @Override
    public void loadValues(Map map) {
    	super.loadValues(map);
    	setClusterIP((String) map.get(RedisConnectionCallMarshallerUtil.CLUSTER_IP));
    	setPoolName((String) map.get(RedisConnectionCallMarshallerUtil.POOL_NAME));
    	// The database index defaults to 0 when absent from the map.
    	setDBName(getAsInt(map, RedisConnectionCallMarshallerUtil.DB_NAME, 0));
    }
    
    @Override
    public Map<Object, Object> asMap() {
    	Map<Object, Object> requestMap = super.asMap();
		requestMap.put(RedisConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());
		requestMap.put(RedisConnectionCallMarshallerUtil.POOL_NAME, getPoolName());
		requestMap.put(RedisConnectionCallMarshallerUtil.DB_NAME, getDBName());
		return requestMap;
	}
    
    @Override
    public Map<Object, Object> payLoadAsMap() {
    	Map<Object, Object> requestMap = super.payLoadAsMap();
		requestMap.put(RedisConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());
		return requestMap;
	}
}

/*
 * Extends ConnectionInfo with a connection pool name that moves through the same map form: asMap
 * adds it under key 101, and loadValues reads it back.
 */
package com.zoho.instrument;

import java.util.Map;

public class RedisConnectionInfo extends ConnectionInfo {
    String poolName;
    /**
     * ObjectMapper.createConnectionInfo builds this class by reflection, so this no-argument
     * constructor must stay.
     */
    public RedisConnectionInfo() {}
    public RedisConnectionInfo(Integer connectionCall, String destination,String poolName) {
        super(connectionCall,destination);
        this.poolName = poolName;
    }

    /**
     * Get the name of the connection pool.
     * @return
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * Sets the name of the connection pool.
     * @param poolName
     */
    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    static class RedisConnectionInfoMarshallerUtil {

        /**
         * Must differ from every key that ConnectionInfo.asMap writes, or the put in asMap would
         * overwrite that entry.
         */
        public static final Integer POOL_NAME = 101;

    }

    @Override
    public Map<Object, Object> asMap() {
        // Builds on the parent's map, so the base fields come first and the pool name is added on
        // top.
        Map<Object, Object> conMap = super.asMap();
        conMap.put(RedisConnectionInfoMarshallerUtil.POOL_NAME,getPoolName());
        return conMap;
    }

    @Override
    public void loadValues(Map<Object, Object> map) {
        super.loadValues(map);
        // A missing or null entry leaves poolName null; any other value is stored as its toString
        // form.
        this.setPoolName(map.get(RedisConnectionInfoMarshallerUtil.POOL_NAME) == null ? null : map.get(RedisConnectionInfoMarshallerUtil.POOL_NAME).toString());
    }
}

/*
 * Public entry points for registering custom request types and their call thresholds in the
 * agent's Configuration.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 *  Use this class for configuring using instrument agent. 
 *
 */

public class RuntimeConfiguration{
    /**
     * Use this method for adding custom request dashboard
     * @param requestType
     * @param map
     */
    public static void addConfiguration(int requestType,Map<Integer,Long> map) throws Exception {
        // A new request type inherits the web-request default call thresholds, whatever type
        // number it uses.
        Configuration.addInConfigurationMap(requestType, map);
        CallThresholds[] defaultCallThresholds =  Configuration.getDefaultThresholdsByRequestType(Request.requestType.WEB_REQUEST.ordinal());
        Configuration.addInDefaultCallThresholds(requestType, defaultCallThresholds);
    }
    /**
     * Builds the threshold map that addConfiguration accepts, from plain per-request limits.
     */
    public static Map<Integer,Long> getConfigMapForRequest(long duration, long noOfRemoteCalls, long memoryAllocated, long bytesIn,long bytesOut) throws Exception {
        // Keys are the marshaller ids Configuration reads for each threshold.
        Map<Integer, Long> requestMap = new HashMap<Integer, Long>();
        requestMap.put(Call.CallMarshallerUtil.CALL_DURATION,duration);
        requestMap.put(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, noOfRemoteCalls);  
        requestMap.put(Request.RequestMarshallerUtil.MEMORY_ALLOCATED, memoryAllocated);
        requestMap.put(Call.CallMarshallerUtil.RX, bytesIn);
        requestMap.put(Call.CallMarshallerUtil.TX, bytesOut);
        return requestMap;
    }
    public static void addCustomCallThresholds(int requestType, short callType, String paramName,double threshold)  {
        CallConf callConf = ObjectMapper.getCallConfByCallId(callType);
        // The caller's threshold is in user units and is scaled by the parameter's multiplier
        // before storage; the cast truncates, so 1.5 with a multiplier of 1000 is stored as 1500.
        Long multiplier = ConfigurationScanner.getMultiplierForParam(paramName);
        Configuration.addCustomThresholdForCustomReqType(requestType, callType,  callConf.getParamConf(paramName).getParamId(), (long)(threshold * multiplier));
    }
}

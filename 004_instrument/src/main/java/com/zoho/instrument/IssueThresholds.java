/*
 * Holds defaults keyed by request type: a set of configuration entries and an array of per-call
 * thresholds, plus default trace thresholds keyed by request and call type together. Every add
 * method replaces the whole entry for its key rather than merging.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class IssueThresholds {
    private Map<Integer, Set<Configuration.ConfVO>> requestTypeVsRequestThresholds = new HashMap<>();
    Map<Integer, CallThresholds[]> requestTypeVsCallThresholds = new HashMap<>();

    private Map<Configuration.ReqCallType,Map<Integer,Long>> defaultTraceThresholds = new HashMap<>();


    private static Logger logger = Logger.getLogger(IssueThresholds.class.getName());

    public CallThresholds[] getThresholdsByRequestType(int requestType) {
        return requestTypeVsCallThresholds.get(requestType);
    }

    /**
     * A request element without a type attribute is filed under 10, and its enum is null.
     */
    CallThresholds[] getThresholdsByRequestType(Request.requestType requestType) {
        return getThresholdsByRequestType(requestType == null ? 10 : requestType.ordinal());
    }

    /**
     * A non-null request type is keyed by its enum ordinal, so reordering the enum constants
     * changes which stored entries it reaches.
     */
    void addInRequestThresholdsMap(Request.requestType requestType, CallThresholds[] callThresholds) {
        addInRequestThresholdsMap(requestType == null ? 10 : requestType.ordinal(), callThresholds);
    }

    void addInRequestThresholdsMap(int request_type, CallThresholds[] callThresholds) {
        requestTypeVsCallThresholds.put(request_type, callThresholds);
    }

    void addInConfigurationMap(int request_type , Set<Configuration.ConfVO> reqSet){
        requestTypeVsRequestThresholds.put(request_type,reqSet);
    }

    /**
     * Returns the map's live key set, so later additions appear in it.
     */
    Set<Integer> fetchRequestTypesConfigured(){
        return requestTypeVsRequestThresholds.keySet();
    }

    Set<Configuration.ConfVO> getConfigurationForRequest(int request_type){
        return requestTypeVsRequestThresholds.get(request_type);
    }

    Long getDefaultTraceThreshold(int reqType, short callType, Integer paramID){
        // A fresh key is built for each lookup, so matching depends on ReqCallType comparing by
        // its field values.
        Map<Integer, Long> paramIDVsThreshold = defaultTraceThresholds.get(new Configuration.ReqCallType(reqType, callType));
        if(paramIDVsThreshold == null){
            return null;
        }
        // Null when this param has no trace threshold for the request and call type.
        return paramIDVsThreshold.get(paramID);
    }

    void addDefaultTraceThreshold(Configuration.ReqCallType reqCallType, Map<Integer, Long> traceParamsVsThreshold){
        defaultTraceThresholds.put(reqCallType, traceParamsVsThreshold);
    }

}

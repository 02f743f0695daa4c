/*
 * Keeps per-parameter threshold overrides, keyed by request type and call type, in two parallel
 * tables: one for regular thresholds and one for trace thresholds. Whole maps are installed with
 * add or addTraceThreshold, and single entries with the addCustom...ForCustomReqType methods. Each
 * pair of methods forwards to one shared helper that takes the table to use, so both tables follow
 * the same rules. Lookups fall back to a default supplied by the caller.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CustomThresholds {

    //HashMap<reqtype+calltype, HashMap<paramid, threshold>>
    private Map<Configuration.ReqCallType, Map<Integer,Long>> customThresholds = new HashMap<>();
    
    /**
     * Same shape as customThresholds, but only the trace variants read or write it.
     */
    private Map<Configuration.ReqCallType, Map<Integer,Long>> customTraceThresholds = new HashMap<>();
    private static Logger logger = Logger.getLogger(CustomThresholds.class.getName());
    
    void add(Configuration.ReqCallType reqCallType, Map<Integer,Long> paramIDVsThreshold){
    	// Replaces any map already stored for this type. The caller's map object itself is kept,
    	// so later changes the caller makes to it show up here.
    	customThresholds.put(reqCallType, paramIDVsThreshold);
    }
    
    void addTraceThreshold(Configuration.ReqCallType reqCallType, Map<Integer,Long> paramIDVsThreshold){
    	customTraceThresholds.put(reqCallType, paramIDVsThreshold);
    }
    
    Long getCustomThreshold(int reqType,short callType,Integer paramID,long defaultThreshold){
    	return getCustomThreshold(reqType, callType, paramID, defaultThreshold, this.customThresholds);
    }
    
    Long getCustomTraceThreshold(int reqType,short callType,Integer paramID,long defaultThreshold){
    	return getCustomThreshold(reqType, callType, paramID, defaultThreshold, this.customTraceThresholds);
    }
	Long getCustomThreshold(int reqType, short callType,
			Integer paramID, long defaultThreshold, Map<Configuration.ReqCallType, Map<Integer,Long>> customThresholdMap) {
		// A new ReqCallType key is built for each lookup, so a match requires ReqCallType to
		// compare equal by its two values.
		Map<Integer,Long> paramIDVsThreshold = customThresholdMap.get(new Configuration.ReqCallType(reqType, callType));
    	if(paramIDVsThreshold == null){
    		return defaultThreshold;
    	}
    	Long customThreshold = paramIDVsThreshold.get(paramID); 
    	if(customThreshold == null){
    		return defaultThreshold;
    	}
    	// A custom value can only raise the threshold. With a default of 500, a stored 300 gives
    	// 500 and a stored 800 gives 800.
    	return customThreshold < defaultThreshold ? defaultThreshold : customThreshold;
	}

    void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType,Integer paramID,Long threshold){
    	addCustomThresholdForCustomReqType(reqCallType, paramID, threshold, this.customThresholds);
    }
    
    void addCustomTraceThresholdForCustomReqType(Configuration.ReqCallType reqCallType,Integer paramID,Long threshold){
    	addCustomThresholdForCustomReqType(reqCallType, paramID, threshold, this.customTraceThresholds);
    }
    
	void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType,
			Integer paramID, Long threshold, Map<Configuration.ReqCallType, Map<Integer,Long>> customThresholdMap) {
    	// Creates the inner map on first use so that entries for the same type build up together.
    	// A repeated paramID overwrites the earlier value.
    	Map<Integer,Long> paramIDVsThreshold = customThresholdMap.get(reqCallType);
    	if(paramIDVsThreshold == null){
    		paramIDVsThreshold = new HashMap<>();
    		customThresholdMap.put(reqCallType, paramIDVsThreshold);
    	}
    	paramIDVsThreshold.put(paramID, threshold);
	}    
	
}

/*
 * Acts as a static registry for issue thresholds, with three tables: default thresholds per
 * request type in an IssueThresholds object, custom overrides per request and call type, and
 * overrides per URL, each URL having its own CustomThresholds. The add methods fill these tables.
 * getFinalThreshold and getFinalTraceThreshold resolve a value by checking the URL table first and
 * then the request/call type table, and never return less than the default. Every table is static,
 * so all instances share the same data.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class InstrumentThresholds {

    private static IssueThresholds defaultIssueThresholds = new IssueThresholds(); 
    private static CustomThresholds customThresholds = new CustomThresholds(); 
    
    /**
     * Keyed by the exact URL string. Each value holds its entries under request type -1, never
     * under a real request type.
     */
    private static Map<String,CustomThresholds> urlThresholds = new HashMap<>();
	private static Logger logger  = Logger.getLogger(InstrumentThresholds.class.getName());
	
    CallThresholds[] getDefaultThresholdsByRequestType(int requestType){
         return defaultIssueThresholds.getThresholdsByRequestType(requestType);
    }
	CallThresholds getDefaultCallThresholds(int requestType, CallConf callConf) {
		CallThresholds[] callThresholdsArray = getDefaultThresholdsByRequestType(requestType);
		int idxInCallThresArray = callConf.getIndexInCallThresholdsArray();
		// The index taken from callConf must fall within the array registered for this request
		// type, and an array must already be registered for that type.
		return callThresholdsArray[idxInCallThresArray];
	}
    
    Long getFinalThreshold(int reqType,short callType, String url ,Integer paramID,long defaultThreshold){
    	// Without a parameter there is nothing to override, so the default is returned unchanged.
    	if(paramID == null){
    		return defaultThreshold;
    	}
    	return getCustomThreshold(reqType, callType,url,paramID, defaultThreshold, false);
    }
    
	Long getFinalTraceThreshold(int reqType, short callType, String url, Integer paramID) {
		if (paramID == null) {
			// A null result means no trace threshold applies: either there is no parameter, or
			// there is no default trace threshold for this request type, call type and parameter.
			return null;
		}
		Long defaultThreshold = defaultIssueThresholds.getDefaultTraceThreshold(reqType, callType, paramID);
		if(defaultThreshold == null){
			return null;
		}		
		return getCustomThreshold(reqType, callType, url ,paramID, defaultThreshold, true);
	}

    /**
     * A URL-specific value wins only when it is strictly greater than the default. Otherwise the
     * request/call type custom value is used, and that value never drops below the default. URL
     * entries are stored under request type -1, so -1 is the type used for their lookup. trace
     * picks the trace thresholds, else the regular ones.
     */
    Long getCustomThreshold(int reqType, short callType, String url , Integer paramID,long defaultThreshold, boolean trace) {
        Long urlThreshold = null;
        if(url != null){
        	// This local variable shadows the static field of the same name. The static type-level
        	// table is only used in the return expression below.
        	CustomThresholds customThresholds = urlThresholds.get(url);
        	if(customThresholds != null){
        		urlThreshold = trace ? customThresholds.getCustomTraceThreshold(-1, callType, paramID, defaultThreshold)
        				: customThresholds.getCustomThreshold(-1, callType, paramID, defaultThreshold);
        	}
        }        
    	// Worked example with default 100: a URL value of 150 gives 150. A URL value of 50 comes
    	// back as 100, which is not strictly greater than the default, so the type lookup runs. If
    	// that lookup finds 80, the result is again 100.
    	return (urlThreshold != null && urlThreshold > defaultThreshold ) ? urlThreshold :
    			trace ? customThresholds.getCustomTraceThreshold(reqType, callType, paramID, defaultThreshold)
    					: customThresholds.getCustomThreshold(reqType, callType, paramID, defaultThreshold);
    }
    
    IssueThresholds getDefaultIssueThresholdsObj(){
    	return defaultIssueThresholds;
    }

    void addInDefaultConfigurationMap(int request_type,Set<Configuration.ConfVO> reqSet) {
        defaultIssueThresholds.addInConfigurationMap(request_type, reqSet);
    }
    
    void addInDefaultCallThresholdsMap(int request_type,CallThresholds[] callThresholds) {
        defaultIssueThresholds.addInRequestThresholdsMap(request_type, callThresholds);
    }
    
    void addInDefaultTraceThresholds(Configuration.ReqCallType reqCallType,Map<Integer,Long> traceParamsVsThreshold) {
        defaultIssueThresholds.addDefaultTraceThreshold(reqCallType, traceParamsVsThreshold);
    }
    
    void addToCustomThresholds(Configuration.ReqCallType reqCallType, Map<Integer,Long> paramIDVsThreshold){
    	customThresholds.add(reqCallType, paramIDVsThreshold);
    }

    void addToCustomTraceThresholds(Configuration.ReqCallType reqCallType, Map<Integer,Long> traceParamsVsThreshold){
    	customThresholds.addTraceThreshold(reqCallType, traceParamsVsThreshold);
    }

    void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, Integer paramID,Long threshold){
    	customThresholds.addCustomThresholdForCustomReqType(reqCallType, paramID, threshold);
    }    
    void addToURLThresholds(String url, short callType,Map<Integer,Long> paramIDVsThreshold){
    	
    	CustomThresholds urlThreshold = urlThresholds.get(url);
    	// Creates the URL's holder on first use, so the regular and trace entries for one URL
    	// share a single object.
    	if(urlThreshold == null){
    		urlThreshold = new CustomThresholds();
    		urlThresholds.put(url, urlThreshold);
    	}
    	// Replaces any map already registered for this URL and call type.
    	urlThreshold.add(new Configuration.ReqCallType(-1, callType), paramIDVsThreshold);
    }
    
    void addToURLTraceThresholds(String url, short callType,Map<Integer,Long> traceParamsVsThreshold){
    	
    	CustomThresholds urlThreshold = urlThresholds.get(url);
    	if(urlThreshold == null){
    		urlThreshold = new CustomThresholds();
    		urlThresholds.put(url, urlThreshold);
    	}
    	urlThreshold.addTraceThreshold(new Configuration.ReqCallType(-1, callType), traceParamsVsThreshold);
    } 
}

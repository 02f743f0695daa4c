/*
 * Resolves numeric issue thresholds from three layers: defaults per request type held in an
 * IssueThresholds, custom overrides keyed by request and call type, and URL-specific overrides.
 * All tables are static, so every instance reads and writes the same data. Lookup tries the URL
 * table first and then the custom table, passing the default down as the fallback. Trace
 * thresholds follow the same path but start from a configured default trace value, and return null
 * when none exists. A separate call-summary table is read only through its own getter.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class InstrumentThresholds {
    private static IssueThresholds defaultIssueThresholds = new IssueThresholds(); //requestTypeVsCallThresholds //requestTypeVsRequestThresholds
    private static CustomThresholds customThresholds = new CustomThresholds();
    /**
     * URL tables file every entry under request type -1, so a URL override applies whatever the
     * request type.
     */
    private static Map<String, CustomThresholds> urlThresholds = new HashMap<>();

    /**
     * Read only by getCallSummIssueThreshold; getCustomThreshold never consults it.
     */
    private static CustomThresholds callSummThresholds = new CustomThresholds();

    private static Logger logger = Logger.getLogger(InstrumentThresholds.class.getName());

    CallThresholds[] getDefaultThresholdsByRequestType(int requestType) {
        return defaultIssueThresholds.getThresholdsByRequestType(requestType);
    }

    /**
     * The request type must already be registered through addInDefaultCallThresholdsMap, and the
     * callConf index must fall inside that array.
     */
    CallThresholds getDefaultCallThresholds(int requestType,CallConf callConf){
        CallThresholds[] callThresholdsArray = getDefaultThresholdsByRequestType(requestType);
        int idxInCallThresArray = callConf.getIndexInCallThresholdsArray();
        return callThresholdsArray[idxInCallThresArray];
    }

    /**
     * A null paramID skips the custom lookup and returns the default unchanged.
     */
    Long getFinalThreshold(int reqType, short callType, String url, Integer paramID, long defaultThreshold) {
        if(paramID == null){
            return defaultThreshold;
        }
        return getCustomThreshold(reqType, callType, url, paramID, defaultThreshold);//threshold from 3 thresholds
    }

    /**
     * Returns null when paramID is null or when no default trace threshold is configured for that
     * request type, call type and param, so callers must handle null, unlike with
     * getFinalThreshold.
     */
    Long getFinalTraceThreshold(int reqType, short callType, String url, Integer paramID){
        if(paramID == null){
            return null;
        }
        Long defaultThreshold = defaultIssueThresholds.getDefaultTraceThreshold(reqType, callType, paramID);
        if(defaultThreshold == null){
            return null;
        }
        return getCustomThreshold(reqType, callType, url, paramID, defaultThreshold);
    }

    Long getCustomThreshold(int reqType, short callType, String url, Integer paramID, long defaultThreshold) {
        Long urlThreshold = null;
        if(url != null) {
            // This local shadows the static field only inside this block; the return below uses
            // the static field.
            CustomThresholds customThresholds = urlThresholds.get(url);
            if (customThresholds != null) {
                // The -1 matches how the addToURL methods file URL entries.
                urlThreshold = customThresholds.getCustomThreshold(-1, callType, paramID, defaultThreshold);
            }
        }
        // A URL override wins when one is found; otherwise the per-request-type custom lookup
        // runs, and it is also given defaultThreshold.
        return urlThreshold == null ? customThresholds.getCustomThreshold(reqType, callType, paramID, defaultThreshold) : urlThreshold;
    }

    IssueThresholds getDefaultIssueThresholdsObj(){
        return defaultIssueThresholds;
    }

    void addInDefaultConfigurationMap(int request_type , Set<Configuration.ConfVO> reqSet){
        defaultIssueThresholds.addInConfigurationMap(request_type, reqSet);
    }

    void addInDefaultCallThresholdsMap(int request_type , CallThresholds[] callThresholds){
        defaultIssueThresholds.addInRequestThresholdsMap(request_type, callThresholds);
    }

    void addInDefaultTraceThresholds(Configuration.ReqCallType reqCallType, Map<Integer, Long> traceParamsVsThreshold){
        defaultIssueThresholds.addDefaultTraceThreshold(reqCallType, traceParamsVsThreshold);
    }

    void addToCustomThresholds(Configuration.ReqCallType reqCallType, Map<Integer, Long> paramIDVsThreshold){
        customThresholds.add(reqCallType, paramIDVsThreshold);
    }

    void addToCustomTraceThresholds(Configuration.ReqCallType reqCallType, Map<Integer, Long> traceParamsVsThreshold){
        customThresholds.addTraceThreshold(reqCallType, traceParamsVsThreshold);
    }

    void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, Integer paramID, Long threshold){
        customThresholds.addCustomThresholdForCustomReqType(reqCallType, paramID, threshold);
    }

    /**
     * Creates the URL's table on first use; later calls for the same URL add to that table.
     */
    void addToURLThresholds(String url, short callType, Map<Integer, Long> paramIDVsThreshold){
        CustomThresholds urlThreshold = urlThresholds.get(url);
        if(urlThreshold == null){
            urlThreshold = new CustomThresholds();
            urlThresholds.put(url, urlThreshold);
        }
        urlThreshold.add(new Configuration.ReqCallType(-1, callType), paramIDVsThreshold);
    }

    void addToURLThresholds(String url, short callType, Integer paramID, Long threshold){
        CustomThresholds urlThreshold = urlThresholds.get(url);
        if(urlThreshold == null){
            urlThreshold = new CustomThresholds();
            urlThresholds.put(url, urlThreshold);
        }
        urlThreshold.addCustomThresholdForCustomReqType(new Configuration.ReqCallType(-1, callType), paramID, threshold);
    }

    /**
     * Trace values go through the same add call as ordinary URL thresholds, so
     * getCustomThreshold's URL lookup reads them back.
     */
    void addToURLTraceThresholds(String url, short callType, Map<Integer, Long> traceParamsVsThreshold){
        CustomThresholds urlThreshold = urlThresholds.get(url);
        if(urlThreshold == null){
            urlThreshold = new CustomThresholds();
            urlThresholds.put(url, urlThreshold);
        }
        urlThreshold.add(new Configuration.ReqCallType(-1, callType), traceParamsVsThreshold);
    }

    /**
     * With a URL, only the call type is kept and the request type is dropped, because URL entries
     * are filed under -1.
     */
    void overrideCustomThresholds(Configuration.ReqCallType reqCallType, String url, Integer issueID, Long threshold){
        if(url == null){
            addCustomThresholdForCustomReqType(reqCallType, issueID, threshold);
            return;
        }
        addToURLThresholds(url, reqCallType.callType, issueID, threshold);
    }

    /**
     * Here the request type is kept as given, unlike in the URL entries.
     */
    void addInCallSummIssueThresholds(int reqType, short callType, Map<Integer, Long> paramIDVsThreshold){
        callSummThresholds.add(new Configuration.ReqCallType(reqType, callType), paramIDVsThreshold);
    }

    Long getCallSummIssueThreshold(int reqType, short callType, int paramID, Long defaultThreshold){
        return callSummThresholds.getCustomThreshold(reqType, callType, paramID, defaultThreshold);
    }
}

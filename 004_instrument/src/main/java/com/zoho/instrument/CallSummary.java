/*
 * Accumulates call statistics as arrays of long counters, one array per CallConf and one per
 * Destination, with destinations capped at 2000. It also keeps read and written byte totals per IP
 * and port. asMap and getDestinationSummary convert the counter arrays into maps keyed by call id
 * and param id. Each result is cached on first build, or replaced through its setter, so counter
 * updates made after that point no longer show in it.
 */
package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class CallSummary {

  /**
   * Keys are compared by reference, so callers must pass the same CallConf instance each time or a
   * second array will be created.
   */
  private Map<CallConf,ArrayWrapper> callVsSummary = new IdentityHashMap<CallConf,ArrayWrapper>();
  private Map<Destination, ArrayWrapper> destinationVsSummary = new HashMap<Destination, ArrayWrapper>();
  
  private Map<Integer, Map<Integer, Long>> callTypeVsStats = null; 
  private Map<MIIOAnalytics.IPPort, IOBytesVO> ipVsIOBytes = new HashMap<MIIOAnalytics.IPPort, IOBytesVO>();
  private Map<Integer, Map<String, Map<Integer, Long>>> callTypeVsDestStats = null;

  
  public Map<CallConf,ArrayWrapper> getCallVsSummary(){
	return callVsSummary;
  }

  public ArrayWrapper getCallStats(CallConf callConf) {
	ArrayWrapper callStats = callVsSummary.get(callConf);
	if(callStats == null) {
	  // The array gets one slot per param; each ParamConf's summary index selects its slot.
	  callStats = new ArrayWrapper(new long[callConf.getNoOfParams()]);
	  callVsSummary.put(callConf,callStats);
	}
	return callStats;
  }
  
  public ArrayWrapper getCallStatsIfExists(CallConf callConf) {
    return callVsSummary.get(callConf);
  }

  public ArrayWrapper getDestinationStats(Destination destination, CallConf callConf) {
    ArrayWrapper destStats = destinationVsSummary.get(destination);
    // Once 2000 destinations are held, a destination not yet present gets null, so callers must
    // handle null; destinations already present still get their array.
    if(destStats == null && destinationVsSummary.size() < 2000) {
      destStats = new ArrayWrapper(new long[callConf.getNoOfParams()]);
      destinationVsSummary.put(destination,destStats);
    }
    return destStats;
  }
  
  public void addIOBytesStats(MIIOAnalytics.IPPort ipPort, long bytesWritten, long bytesRead, boolean isRUMEnabled) {		
	  IOBytesVO ioBytesVO = ipVsIOBytes.get(ipPort);
	  // Creates a zeroed entry the first time an IP and port is seen, then adds to it.
	  if(ioBytesVO == null) {
		  ioBytesVO = new IOBytesVO(0L, 0L);
		  ipVsIOBytes.put(ipPort, ioBytesVO);
	  }
	  ioBytesVO.addTx(bytesWritten);
	  ioBytesVO.addRx(bytesRead);
	  ioBytesVO.checkAndSetRUMEnabled(isRUMEnabled);
  }

  public Map<Integer, Map<Integer, Long>> asMap() {
    // Returns the cached map when one exists, which also covers a map supplied through setSummary.
    if(callTypeVsStats != null) {
      return callTypeVsStats;
    }
    callTypeVsStats = new HashMap<Integer, Map<Integer, Long>>();

    for (Map.Entry<CallConf, ArrayWrapper> entrySet : callVsSummary.entrySet())
    {
      CallConf callConf = entrySet.getKey();
      // the request call type (7) is left out of the summary
      if(callConf.getCallId()==ObjectMapper.REQ_CALL_TYPE) {
        continue;
      }
      ArrayWrapper stats = entrySet.getValue();
      Map<Integer, Long> paramVsValue = new HashMap<Integer, Long>();
      callTypeVsStats.put((int)callConf.getCallId(), paramVsValue);
      long[] paramValues = stats.getArray();
      for(ParamConf paramConf : callConf.getParamConfs())
      {
        // For example, a param with summary index 2 and id 5 puts an entry mapping 5 to
        // paramValues[2].
        int index = paramConf.getIndexInSummary();
        int paramId = paramConf.getParamId();
        paramVsValue.put(paramId, paramValues[index]);
      }
    }

    return callTypeVsStats;
  }

  public void setSummary(Map<Integer, Map<Integer, Long>> map) {
    this.callTypeVsStats = map;
  }

  void setDestinationSummary(Map<Integer, Map<String, Map<Integer, Long>>> map) {
    this.callTypeVsDestStats = map;
  }

  public Map<Integer, Map<String, Map<Integer, Long>>> getDestinationSummary() {
    if(callTypeVsDestStats != null){
      return callTypeVsDestStats;
    }
    callTypeVsDestStats = new HashMap<Integer, Map<String, Map<Integer, Long>>>();

    for (Map.Entry<Destination, ArrayWrapper> entrySet : destinationVsSummary.entrySet())
    {
      Destination destination = entrySet.getKey();
      int callType = destination.getCallType();
      String ip = destination.getIp();
      ArrayWrapper stats = entrySet.getValue();
      // The CallConf comes from ObjectMapper by the destination's call type, so the param layout
      // matches the one used to size the array.
      CallConf callConf = ObjectMapper.getCallConfByCallId(callType);

      Map<String, Map<Integer, Long>> destVsStats = callTypeVsDestStats.get(callType);
      if(destVsStats == null) {
          destVsStats = new HashMap<String,  Map<Integer, Long>>();
          callTypeVsDestStats.put(callType, destVsStats);
      }

      Map<Integer, Long> paramVsValue = new HashMap<Integer, Long>();
      // Results are grouped by call type and then by IP; if two destinations share both, the one
      // iterated later replaces the other.
      destVsStats.put(ip, paramVsValue);
      long[] paramValues = stats.getArray();

      for(ParamConf paramConf : callConf.getParamConfs())
      {
        int index = paramConf.getIndexInSummary();
        int paramId = paramConf.getParamId();
        paramVsValue.put(paramId, paramValues[index]);
      }
    }

    return callTypeVsDestStats;
  }

  public Map<MIIOAnalytics.IPPort, IOBytesVO> getIpVsIOBytes() {
    return ipVsIOBytes;
  }

  public void setIpVsIOBytes(Map<MIIOAnalytics.IPPort, IOBytesVO> ipVsIOBytes) {
    this.ipVsIOBytes = ipVsIOBytes;
  }
  
  public boolean containsDestination(Destination destination) {
    return destinationVsSummary.containsKey(destination);
  }

  Map<Destination, ArrayWrapper> getDestinationVsSummary() {
    return destinationVsSummary;
  }
  
}

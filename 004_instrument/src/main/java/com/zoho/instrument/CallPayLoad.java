/*
 * Bundles one call's raw map, its request details and its issue-to-value map. getCallObj rebuilds
 * a fresh Call from the raw map on every invocation, first through ObjectMapper.createCall and
 * then through loadValues. The processPayLoad flag starts false and is only changed by its setter.
 */
package com.zoho.instrument;

import java.util.Map;

public class CallPayLoad {

  Map<Object,Object> callMap;
  Map<Object,Object> requestDetails;
  Map<Issue,PayLoadValue> issueVsValue;
  boolean processPayLoad = false;

  public CallPayLoad(Map<Object,Object> callMap, Map<Object,Object> requestDetails, Map<Issue,PayLoadValue> issueVsValue) {
	this.callMap = callMap;
	this.requestDetails = requestDetails;
	this.issueVsValue = issueVsValue;
  }
  
  public Map<Issue,PayLoadValue> getIssueVsValue() { 
	return issueVsValue;
  }
  
  public Map<Object,Object> getCallMap() {
	return callMap;
  }

  public Map<Object,Object> getRequestDetails() {
	return requestDetails;
  }
  
  public Call getCallObj() throws Exception { 
	Call callObj = ObjectMapper.createCall(callMap);
	callObj.loadValues(callMap);
	return callObj;
  }
  
  public void setProcessPayLoad(boolean processPayLoad) {
	this.processPayLoad = processPayLoad;
  }

  public boolean processPayLoad() { 
	return processPayLoad;
  }
}

package com.zoho.instrument;

import java.util.Map;

/**
 * What the REQUEST holder sends for one request: its issues, and either the request map
 * (unsampled) or the request itself (sampled or dev view).
 */
public class RequestPayLoad {
	private Request request;
	private Map<Object, Object> reqMap;
	private Map<Issue, PayLoadValue> issueDetails;
	private boolean isSampled;

	public RequestPayLoad() {
	}

	public RequestPayLoad(Request request, Map<Object, Object> reqMap, Map<Issue, PayLoadValue> issueDetails) {
		this.request = request;
		this.reqMap = reqMap;
		this.issueDetails = issueDetails;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Map<Object, Object> getReqMap() {
		return reqMap;
	}

	public void setReqMap(Map<Object, Object> reqMap) {
		this.reqMap = reqMap;
	}

	public Map<Issue, PayLoadValue> getIssueDetails() {
		return issueDetails;
	}

	public void setIssueDetails(Map<Issue, PayLoadValue> issueDetails) {
		this.issueDetails = issueDetails;
	}

	public boolean getisSampled() {
		return isSampled;
	}

	public void setisSampled(boolean isSampled) {
		this.isSampled = isSampled;
	}
}

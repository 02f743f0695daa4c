package com.zoho.instrument.sql;

import com.zoho.instrument.Call;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds an executed SQL query together with its call and the details of the request it ran in
 *
 */
public class SQLObject {
	
	private Long threadID;
	private String query,url;
	/**
	 * Null for a call the request did not number.
	 */
	private Integer callNo;
	private Long reqStartTime;
	
	private SQLCall sqlCall ;
	private int portNo,reqType;
	private static Logger logger = Logger.getLogger(SQLObject.class.getName());
	public SQLObject(Long reqStartTime,Long threadID, Integer callNo, SQLCall call,String query) {
		this.reqStartTime = reqStartTime;
		this.threadID = threadID;
		this.callNo = callNo;
		this.sqlCall = call;
		// Kept apart from the call, so this text survives after the call's own query is replaced
		// by "-".
		this.query = query;
	}

	/**
	 * method to get a requestType Information
	 * @return
	 */
	public Integer getReqType() {
		return reqType;
	}
	
	/**
	 * To set the corresponding category of the request URI you are tracking. Like Login, Http, Action
	 * @param reqType
	 */
	public void setReqType(Integer reqType) {
		this.reqType = reqType;
	}
	
	/**
	 * To get the corresponding URI under which the request is received
	 * @return
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * To set the corresponding URI linked with the request
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * To get the sql call corresponded to the query
	 * @return
	 */
	public SQLCall getSqlCall() {
		return sqlCall;
	}
	
	/**
	 * To Set the sql call corresponded to the query
	 * @param sqlCall
	 */
	public void setSqlCall(SQLCall sqlCall) {
		this.sqlCall = sqlCall;
	}
	
	/**
	 * To get the corresponding Request start time to which the call is linked
	 * @return
	 */
	public Long getRequestStartTime() {
		return reqStartTime;
	}
	
	/**
	 * To set the corresponding Request start time to which the call is linked
	 * @param reqStartTime
	 */
	public void setRequestStartTime(Long reqStartTime) {
		this.reqStartTime = reqStartTime;
	}
	
	/**
	 * TO get the thread on which the query is executed
	 * @return
	 */
	public Long getThreadID() {
		return threadID;
	}
	
	/**
	 * To set The thread on which the query is executed
	 * @param threadID
	 */
	public void setThreadID(Long threadID) {
		this.threadID = threadID;
	}
	
	/**
	 * To get the query executed
	 * @return
	 */
	public String getQuery() {
		return query;
	}
	
	/**
	 * To set the query executed
	 * @param query
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * To get the invocation number of the corresponding query call
	 * @return
	 */
	public Integer getCallNo() {
		return callNo;
	}
	
	/**
	 * To set the invocation number of the corresponding query call
	 * @param callNo
	 */
	public void setCallNo(Integer callNo) {
		this.callNo = callNo;
	}
	
	/**
	 * To set the port to which the query is connected.
	 * @param portNo
	 */
	public void setPort(Integer portNo) {
		this.portNo = portNo;
	}
	
	/**
	 * To get the port to which the query is connected.
	 * @return
	 */
	public Integer getPort() {
		return this.portNo;
	}
	
	/**
	 * Tags 11-17 write this object's fields into the same map as its call's fields and sit above
	 * SQLCall's 1-9. Tags 1-6 belong to the old layout and overlap SQLCall's tags, so old maps are
	 * never passed to loadValues.
	 */
	static class SQLObjectMarshallerUtil {
		//These integers are used for new data set
		public static final Integer REQ_START_TIME = 11;
		public static final Integer THREAD_ID = 12;
		public static final Integer CALL_NO = 13;
		public static final Integer QUERY = 14;
		public static final Integer IS_PROBLEMATIC = 15;
		public static final Integer URL = 16;
		public static final Integer REQ_TYPE = 17;
				
		//These integers are used for old data set 
		
		public static final Integer V_REQ_START_TIME = 1;
		public static final Integer V_CALL_START_TIME = 2;
		public static final Integer V_QUERY = 3;
		public static final Integer V_THREAD_ID = 4;
		public static final Integer V_CALL_NO = 5;
		public static final Integer V_CLUSTERIP = 6;
	}
	
	public static SQLObject getObject(Map map) {
		SQLCall call = new SQLCall();
		// No request start time marks the old layout. The call returned is empty, and url and
		// reqType keep their defaults.
		if(map.get(SQLObjectMarshallerUtil.REQ_START_TIME)==null) {
			return new SQLObject(call.getAsLong(map, SQLObjectMarshallerUtil.V_REQ_START_TIME, 0l),
					call.getAsLong(map, SQLObjectMarshallerUtil.V_THREAD_ID, 0L),
					call.getAsInt(map,SQLObjectMarshallerUtil.V_CALL_NO, 0),call,
					(String)map.get(SQLObjectMarshallerUtil.V_QUERY));
		}
		// In the new layout the same map also holds the call's own fields.
		call.loadValues(map);
		SQLObject sqlObject = new SQLObject(call.getAsLong(map, SQLObjectMarshallerUtil.REQ_START_TIME, 0l),
				call.getAsLong(map, SQLObjectMarshallerUtil.THREAD_ID, 0L),
				call.getAsInt(map,SQLObjectMarshallerUtil.CALL_NO, 0),call,
				(String)map.get(SQLObjectMarshallerUtil.QUERY));	            
		sqlObject.setUrl((String)map.get(SQLObjectMarshallerUtil.URL));
		sqlObject.setReqType(call.getAsInt(map,SQLObjectMarshallerUtil.REQ_TYPE, 0));
		return sqlObject;
	}
	
	public Map<Object, Object> asMap() {
	    // sqlCall must be non-null. If reqStartTime is null, the map has a null start time and
	    // getObject will read it back as the old layout.
	    Map<Object, Object> map = this.sqlCall.asMap();
	    map.put(SQLObjectMarshallerUtil.REQ_START_TIME, getRequestStartTime());
	    map.put(SQLObjectMarshallerUtil.QUERY, getQuery());
	    map.put(SQLObjectMarshallerUtil.THREAD_ID, getThreadID());
	    map.put(SQLObjectMarshallerUtil.CALL_NO, getCallNo());
	    map.put(SQLObjectMarshallerUtil.URL, getUrl());
	    map.put(SQLObjectMarshallerUtil.REQ_TYPE, getReqType());
	    return map;
	}
	
	/**
	 * Returns the data of this Object in a string format for Logging purpose
	 */
	@Override
	public String toString() {
		return "[CallNo:"+this.getCallNo()+",ReqStartTime:"+getRequestStartTime()+",ThreadID:"+this.getThreadID()+",URL:"+this.getUrl()+",ReqType:"+this.getReqType()+"]"; //No I18N
	}
}

/*
 * Follows one transaction of a request and the SQL traffic inside it. start stamps the time and
 * ACTIVE status, updateTxnStats adds the bytes and call counts of each SQLCall, and finish stores
 * the duration and end status. If the transaction did not succeed, or succeeded but ran past a
 * threshold, finish raises an issue on the Request and may capture a stack trace. Status is held
 * as a transactionStatus ordinal, and statusVsIssueId maps the problem statuses to issue ids.
 * asMap and loadValues convert to and from a map keyed by the integer codes in
 * TxnVOMarshallerUtil, and equality depends only on txnId.
 */
package com.zoho.instrument;

import com.zoho.instrument.sql.SQLCall;

import java.util.HashMap;
import java.util.Map;

public class TxnVO {
	private Long txnId;
	private long startTime;
	private int duration;
	private int callNo;
	private int status;
	private String exceptionTrace;
	private String errMsg;
	/**
	 * status holds these ordinals. SUCCESSFULL has no entry in statusVsIssueId.
	 */
	public enum transactionStatus {ACTIVE,SUCCESSFULL,TIMEDOUT,ROLLBACK,LONG_LIVED};
	
	private long rx = 0;
	private long tx = 0;
	private int noOfSqlCalls = 0;
	private int noOfFailedSqlCalls = 0;
	/**
	 * Set when finish raises an issue. It is not carried by asMap or loadValues.
	 */
	private boolean isProblematicTxn = false;
	
	/**
	 * Number of leading frames convertArrayToString drops from each captured trace.
	 */
	private static int noOfLinesToSkipInTrace = 4;
	private static Map<Integer, Short> statusVsIssueId = new HashMap<Integer, Short>();
	
	static {
		statusVsIssueId.put(transactionStatus.ACTIVE.ordinal(),(short)16);
		statusVsIssueId.put(transactionStatus.TIMEDOUT.ordinal(),(short)17);
		statusVsIssueId.put(transactionStatus.ROLLBACK.ordinal(),(short)18);
		statusVsIssueId.put(transactionStatus.LONG_LIVED.ordinal(),(short)19);
	}
	
	/**
	 * Leaves txnId null. Status defaults to 0, which is the ACTIVE ordinal.
	 */
	TxnVO() { }
	
	public TxnVO(Long txnId) {
		this.txnId = txnId;
	}
	
	/**
	 * Sets the start time that finish measures the duration from.
	 */
	void start() {
		setStartTime(System.currentTimeMillis());
		setStatus(transactionStatus.ACTIVE.ordinal());
	}
	
	public void setTxnId(Long txnId) {
		this.txnId = txnId;
	}
	
	public Long getTxnId() {
		return txnId;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	private void setCallNo(int callNo) {
		this.callNo = callNo;
	}
	
	public int getcallNo() {
		return callNo;
	}
	
	public String getExceptionTrace() {
		return exceptionTrace;
	}

	public void setExceptionTrace(String exceptionTrace) {
		this.exceptionTrace = exceptionTrace;
	}

	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public long getRx() {
		return rx;
	}

	public void setRx(long rx) {
		this.rx = rx;
	}

	public long getTx() {
		return tx;
	}

	public void setTx(long tx) {
		this.tx = tx;
	}

	public int getNoOfSqlCalls() {
		return noOfSqlCalls;
	}

	public void setNoOfSqlCalls(int noOfSqlCalls) {
		this.noOfSqlCalls = noOfSqlCalls;
	}

	public int getNoOfFailedSqlCalls() {
		return noOfFailedSqlCalls;
	}

	public void setNoOfFailedSqlCalls(int noOfFailedSqlCalls) {
		this.noOfFailedSqlCalls = noOfFailedSqlCalls;
	}
	
	public static Map<Integer, Short> getStatusVsIssueId() {
		return statusVsIssueId;
	}

	/**
	 * These add helpers go through the setters, so the new amount is added to whatever value the
	 * field already holds.
	 */
	public void addRx(long rx) {
		setRx(this.getRx() + rx);
	}
	
	public void addTx(long tx) {
		setTx(this.getTx() + tx);
	}
	
	public void addNoOfSqlCalls(int noOfCalls) {
		setNoOfSqlCalls(this.getNoOfSqlCalls() + noOfCalls);
	}
	
	public void addNoOfFailedSqlCalls(int noOfFailedCalls) {
		setNoOfFailedSqlCalls(this.getNoOfFailedSqlCalls() + noOfFailedCalls);
	}
	
	/**
	 * Acts only while status is ACTIVE, so only the first finish records the duration, call number
	 * and end status. eventType is stored as the status directly and must be a transactionStatus
	 * ordinal. A later finish on a TIMEDOUT transaction only captures where it ended.
	 */
	void finish(int eventType, int callNo, Request request) {
		if(this.status == TxnVO.transactionStatus.ACTIVE.ordinal()) {
			// Elapsed milliseconds, cast to int.
			setDuration((int)(System.currentTimeMillis() - getStartTime()));
			setStatus(eventType);
			setCallNo(callNo);
			request.removeFromActiveTxn();
			raiseTxnIssues(request);
		} else if(this.status == TxnVO.transactionStatus.TIMEDOUT.ordinal()) {		//Collecting stack trace to know when this transaction ended
			collectStackTrace(request);
		}
	}
	
	/**
	 * Any end status other than SUCCESSFULL raises the issue mapped to that status, with payload
	 * 1. The problem count is raised before collectStackTrace, so the trace cap counts this
	 * transaction.
	 */
	private void raiseTxnIssues(Request request) {
		if(getStatus() == TxnVO.transactionStatus.SUCCESSFULL.ordinal()) {
			checkForLongLivedTxn(request);
			return;
		}
		isProblematicTxn = true;
		request.addIssue(new Issue(request.getCallConf().getCallId(),statusVsIssueId.get(getStatus())), new PayLoadValue(1L));
		request.noOfProblematicTxns++;
		
		collectStackTrace(request);
	}

	boolean isProblematicTransaction() {
		return isProblematicTxn;
	}
	
	public boolean hasTxnTimedOut() {
		return (getStatus() == TxnVO.transactionStatus.TIMEDOUT.ordinal());
	}
	
	/**
	 * getISFailed is added directly to the failed count.
	 */
	void updateTxnStats(SQLCall call) {
		addRx(call.getRx());
		addTx(call.getTx());
		addNoOfSqlCalls(1);
		addNoOfFailedSqlCalls(call.getISFailed());	
	}
	
	/**
	 * The threshold for issue id 19 defaults to 5000 ms from the call-summary config, then may be
	 * overridden per URL. Example: duration 7000 against 5000 turns the status into LONG_LIVED
	 * with payload 7000, unless the request already holds 9000 for that issue, in which case 9000
	 * is kept.
	 */
	private void checkForLongLivedTxn(Request request) {		
		Long defaultThreshold = Configuration.getCallSummIssueThreshold(request.getRequestType(), request.getCallConf().getCallId(), 19, 5000L);
		Long finalThreshold = Configuration.getCustomThreshold(request.getRequestType(), request.getCallConf().getCallId(), request.getURL(), 19, defaultThreshold);
		
		long value = getDuration();
		if(value > finalThreshold) {
			status = TxnVO.transactionStatus.LONG_LIVED.ordinal();
			Issue issue = new Issue(request.getCallConf().getCallId(),statusVsIssueId.get(status));
			PayLoadValue oldPayLoadValue = request.getIssueVsValue().get(issue);
			if(oldPayLoadValue != null) {
				long oldValue = oldPayLoadValue.getValue();
				value = (value>oldValue?value:oldValue);
			}
			isProblematicTxn = true;
			request.addIssue(issue, new PayLoadValue(value));
			request.noOfProblematicTxns++;
			collectStackTrace(request);
			}
	}
	
	private void collectStackTrace(Request request) {
		// Since the count was raised just before this check, the first 500 problem transactions
		// (the default limit) get traces and later ones do not.
		if(request.noOfProblematicTxns > Configuration.getFromConstantMap(Configuration.Constants.NO_OF_TRACES_FOR_TXN, 500)) {
			return;				
		}
		
		boolean collectTrace = Configuration.getFromConstantMap(Configuration.Constants.CALL_TRACE_ENABLED) == 1; 
		// The dev flag only counts when a listener is registered.
		boolean collectTraceForDev = (RequestSubscriber.getISListenerRegistered() && (Configuration.getFromConstantMap(Configuration.Constants.CALL_TRACE_FOR_DEV) == 1));
							
		if(collectTrace || collectTraceForDev) {
			// The Throwable is created only to capture the current stack and is never thrown.
			// errMsg becomes its toString.
			Throwable exception = new Throwable("Collecting StackTrace");
			String trace = convertArrayToString(exception.getStackTrace(), noOfLinesToSkipInTrace);
			setExceptionTrace(trace);
			setErrMsg(exception.toString());
		}
	}

	/**
	 * The end index is exclusive and never exceeds length − 1. Example: 30 frames, skip 4,
	 * configured 10 gives min(14, 29) = 14, so frames 4 to 13 are kept. With no configured length,
	 * frames 4 to 28 are kept. An array no longer than the skip yields "".
	 */
	private String convertArrayToString(Object[] objectArray, int noOfLinesToSkip) {
		
		StringBuilder builder = new StringBuilder();
		Integer configuredLength = Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH, null);
		int stackTraceLength = (configuredLength != null && ((objectArray.length-1) >= configuredLength)?
								(((configuredLength + noOfLinesToSkip) < (objectArray.length -1))?
								 (configuredLength + noOfLinesToSkip):(objectArray.length -1)):(objectArray.length -1));
		
		for (int i = noOfLinesToSkip; i < stackTraceLength ; i++) {
	        builder.append(objectArray[i]).append("\n");
		}
	    return builder.toString();
	}
	
	/**
	 * Map keys shared by asMap and loadValues, so both sides must use the same codes.
	 */
	static class TxnVOMarshallerUtil {
		static final Integer TXN_ID = 1;
		static final Integer START_TIME = 2;
		static final Integer DURATION = 3;
		static final Integer CALL_NO = 4;
		static final Integer STATUS = 5;
		static final Integer CALL_ERR_MSG = 6;
		static final Integer CALL_EXCEPTION_TRACE = 7;
		static final Integer RX = 8;
		static final Integer TX = 9;
		static final Integer NO_OF_CALLS = 10;
		static final Integer NO_OF_FAILED_CALLS = 11;
	}
	
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put(TxnVOMarshallerUtil.TXN_ID, getTxnId());
		map.put(TxnVOMarshallerUtil.START_TIME, getStartTime());
		map.put(TxnVOMarshallerUtil.DURATION, getDuration());
		map.put(TxnVOMarshallerUtil.CALL_NO, getcallNo());
		map.put(TxnVOMarshallerUtil.STATUS, getStatus());
		map.put(TxnVOMarshallerUtil.CALL_ERR_MSG, getErrMsg());
		map.put(TxnVOMarshallerUtil.CALL_EXCEPTION_TRACE, getExceptionTrace());
		map.put(TxnVOMarshallerUtil.RX, getRx());
		map.put(TxnVOMarshallerUtil.TX, getTx());
		map.put(TxnVOMarshallerUtil.NO_OF_CALLS, getNoOfSqlCalls());
		map.put(TxnVOMarshallerUtil.NO_OF_FAILED_CALLS, getNoOfFailedSqlCalls());
		return map;
	}
	
	/**
	 * Numeric fields fall back to the default 0 passed in, so a missing status reads as ACTIVE.
	 * The strings are cast, and are null when absent.
	 */
	public void loadValues(java.util.Map map) {
		setTxnId(Call.getAsLong(map, TxnVOMarshallerUtil.TXN_ID, 0L));
		setStartTime(Call.getAsLong(map, TxnVOMarshallerUtil.START_TIME, 0L));
		setDuration(Call.getAsInt(map, TxnVOMarshallerUtil.DURATION, 0));
		setCallNo(Call.getAsInt(map, TxnVOMarshallerUtil.CALL_NO, 0));
		setStatus(Call.getAsInt(map, TxnVOMarshallerUtil.STATUS, 0));
		setErrMsg((String)map.get(TxnVOMarshallerUtil.CALL_ERR_MSG));
		setExceptionTrace((String)map.get(TxnVOMarshallerUtil.CALL_EXCEPTION_TRACE));
		setRx(Call.getAsLong(map, TxnVOMarshallerUtil.RX, 0L));
		setTx(Call.getAsLong(map, TxnVOMarshallerUtil.TX, 0L));
		setNoOfSqlCalls(Call.getAsInt(map, TxnVOMarshallerUtil.NO_OF_CALLS, 0));
		setNoOfFailedSqlCalls(Call.getAsInt(map, TxnVOMarshallerUtil.NO_OF_FAILED_CALLS, 0));
	}
	
	/**
	 * Only txnId contributes. A null id hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((txnId == null) ? 0 : txnId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TxnVO other = (TxnVO) obj;
		if (txnId == null) {
			if (other.txnId != null)
				return false;
		} else if (!txnId.equals(other.txnId))
			return false;
		return true;
	}
}

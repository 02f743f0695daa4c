/*
 * Times a connection call made to a cluster IP within the current request. On completion it
 * records the request's current transaction id and marks the call skipped when SQLCall reports
 * that transaction as timed out. A skipped call leaves destination summaries, the completion
 * callback and issue generation untouched. It then checks the call against the configured
 * connection-duration threshold. The cluster IP is written under key 1 in both map forms and read
 * back in loadValues.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.Destination;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Issue;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.PayLoadValue;
import com.zoho.instrument.Request;

import java.util.Map;
import java.util.logging.Logger;

public class ConnectionCall extends Call {

	private String clusterIP;
	private Long transactionId;
	private boolean skipCall=false;

	private static Logger logger = Logger.getLogger(ConnectionCall.class.getName());

	public ConnectionCall() {
		setCallType(ObjectMapper.getCodeForClass(ConnectionCall.class));
	}

	@Override
	public void start() {
		Request req = InstrumentManager.getCurrentRequest();
		startTime = System.currentTimeMillis();
		if(req!=null) {
			// The stored start time is an offset from the request start when a request exists: a
			// request started at 1000 and a call at 1250 give 250.
			setStartTime(startTime - req.getStartTime() );
		}
	}
	
	public static ConnectionCall newInstance(String clusterIP) {
		final ConnectionCall connCall = new ConnectionCall();
		connCall.setClusterIP(clusterIP);

		return connCall;
	}

	/**
	 * A display name such as "X" is looked up as "X_CONNECTION". If no code is found, the
	 * class-based type set in the constructor stays.
	 */
	public static ConnectionCall newInstance(String clusterIP, String callDisplayName) {
		final ConnectionCall connCall = new ConnectionCall();

		if(callDisplayName != null) {
			final String callCode = ObjectMapper.getCodeForName(callDisplayName + "_CONNECTION");

			if(callCode != null) {
				connCall.setCallType(callCode);
			}
		}

		connCall.setClusterIP(clusterIP);

		return connCall;
	}
	
	public void setClusterIP(String clusterIP) {
		this.clusterIP = clusterIP;
	}
	
	public String getClusterIP() {
		return clusterIP;
	}

	@Override
	protected String getDestination() {
		return getClusterIP();
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(final Long transactionId) {
		this.transactionId = transactionId;
	}

	public boolean skipCall() {
		return skipCall;
	}

	public void setSkipCall(final boolean skipCall) {
		this.skipCall = skipCall;
	}

	private void addReqFields() {
		final Request request = InstrumentManager.getCurrentRequest();

		// Without a request, the transaction id and skip flag keep their earlier values, false by
		// default for the flag.
		if (request == null) {
			return;
		}

		setTransactionId(request.getCurrentTxnId());

		//Timed out Txn ID
		setSkipCall(SQLCall.hasTxnTimedOut(getTransactionId()));
	}

	@Override
	protected void updateValuesInDestSummArray(final ArrayWrapper stats) {
		if (skipCall()) {
			return;
		}

		updateValuesInArray(stats);
	}

	@Override
	protected void uponCallComplete(final Call call, final Request req, final Destination destination, boolean isNewDest) {
		if (skipCall()) {
			return;
		}

		super.uponCallComplete(call, req, destination, isNewDest);
	}

	@Override
	protected Map<Issue, PayLoadValue> generateIssuesAndAddToQueue(final Request req) {
		if (skipCall()) {
			return null;
		}

		return super.generateIssuesAndAddToQueue(req);
	}

	@Override
	public void complete() {
		// This sets the transaction id and skip flag before super.complete() runs, so the skip
		// checks in the overridden hooks see them.
		addReqFields();

		super.complete();

		// A missing configured value gives a threshold of 0.
		int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();

		checkAndInstrument(thresholdDuration); 
	}

	@Override
	public Map<Object, Object> asMap() {
		final Map map = super.asMap();
		map.put(ConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());

		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		final Map map = super.payLoadAsMap();
		map.put(ConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());

		return map;
	}

	static class ConnectionCallMarshallerUtil {
		/**
		 * The map key that holds the cluster IP in asMap, payLoadAsMap and loadValues.
		 */
		private static final Integer CLUSTER_IP = 1;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// A missing key leaves the cluster IP null. Any other stored value is converted with
		// toString.
		setClusterIP(map.get(ConnectionCallMarshallerUtil.CLUSTER_IP) == null ? null : map.get(ConnectionCallMarshallerUtil.CLUSTER_IP).toString());
	}
}
